package com.welmevio.util;

public class RegexpUtil {
}
