/*
 * Declares one method taking a TagDataX array and a length, with the same signature as
 * TagDataBatchProcessor.
 */
package com.welmevio.spec.model;

public interface TagDataXBatchProcessor {

	void process(TagDataX[] tags, int length);
}
