package com.welmevio.util.compress;

public class LZ4Util {
}
