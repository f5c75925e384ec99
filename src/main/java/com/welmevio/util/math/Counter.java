package com.welmevio.util.math;

/**
 * Mutable long holder; the field is public and starts at zero.
 */
public class Counter {
    public long value = 0;
}
