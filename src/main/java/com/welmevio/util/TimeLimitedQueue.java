package com.welmevio.util;

public class TimeLimitedQueue<T> {
}
