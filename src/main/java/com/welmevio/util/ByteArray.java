package com.welmevio.util;

public class ByteArray {
}
