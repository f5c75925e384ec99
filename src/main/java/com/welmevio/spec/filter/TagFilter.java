package com.welmevio.spec.filter;

/** Selects the tags a reader operation (write, kill...) acts on. */
public interface TagFilter {
}
