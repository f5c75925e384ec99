package com.welmevio.util;

public class ReflectionUtil {
}
