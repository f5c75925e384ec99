package com.welmevio.util;

public class LimitedTsMap {
}
