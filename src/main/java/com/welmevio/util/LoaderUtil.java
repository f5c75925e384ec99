package com.welmevio.util;

public class LoaderUtil {
}
