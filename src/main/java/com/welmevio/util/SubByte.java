package com.welmevio.util;

public class SubByte {
}
