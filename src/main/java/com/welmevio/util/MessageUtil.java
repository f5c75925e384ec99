package com.welmevio.util;

public class MessageUtil {
}
