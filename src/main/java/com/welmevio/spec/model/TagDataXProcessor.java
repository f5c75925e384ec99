/*
 * A one-method callback taking a TagDataX, so a lambda can implement it.
 */
package com.welmevio.spec.model;

public interface TagDataXProcessor {

	void process(TagDataX tag);
}
