package com.welmevio.util;

public class OIDUtil {
}
