package com.welmevio.util;

public class BooleanUtil {
}
