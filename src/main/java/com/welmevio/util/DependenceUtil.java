package com.welmevio.util;

public class DependenceUtil {
}
