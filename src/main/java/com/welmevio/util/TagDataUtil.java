package com.welmevio.util;

public class TagDataUtil {
}
