package com.welmevio.util;

public class ADRDUtil {
}
