package com.welmevio.util;

public class ArrayUtil {
}
