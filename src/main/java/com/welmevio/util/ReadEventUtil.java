package com.welmevio.util;

public class ReadEventUtil {
}
