/*
 * Declares one method taking a TagDataX array and a length.
 */
package com.welmevio.spec.model;

public interface TagDataBatchProcessor {

	void process(TagDataX[] tags, int length);
}
