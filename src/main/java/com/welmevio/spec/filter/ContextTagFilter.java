package com.welmevio.spec.filter;

/** A configured filter that processors hand to their output. */
public interface ContextTagFilter {
}
