/*
 * Negates a Boolean, or each value of a boolean array, and passes null through as null.
 */
package com.welmevio.util;

/**
 * Boolean helpers.
 */
public class BooleanUtil {

	private BooleanUtil() {
	}

	/** Each value negated (null stays null). */
	public static boolean[] invert(boolean[] values) {
		if (values == null)
			return null;
		// The result is a new array; the input stays untouched.
		boolean[] r = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
			r[i] = !values[i];
		return r;
	}

	public static Boolean invert(Boolean value) {
		return value == null ? null : !value;
	}
}
