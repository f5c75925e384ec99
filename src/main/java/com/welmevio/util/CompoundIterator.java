package com.welmevio.util;

public class CompoundIterator<T> {
}
