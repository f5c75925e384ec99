package com.welmevio.util;

public class TagDataTimeComparator {
}
