package com.welmevio.spec.filter;

import com.welmevio.spec.model.TagDataX;

/** Accepts or rejects single reads. */
public interface TagXFilter {

	boolean accepts(TagDataX tag);
}
