/*
 * Declares a single clear method for a located read.
 */
package com.welmevio.spec.model;

public interface LocatedTagDataSetter {

	void clear();
}
