package com.welmevio.util;

public class TagUtil {
}
