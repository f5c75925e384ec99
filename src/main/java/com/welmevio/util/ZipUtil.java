package com.welmevio.util;

public class ZipUtil {
}
