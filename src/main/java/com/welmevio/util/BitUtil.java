package com.welmevio.util;

public class BitUtil {
}
