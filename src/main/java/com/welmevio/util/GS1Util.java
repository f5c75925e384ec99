package com.welmevio.util;

public class GS1Util {
}
