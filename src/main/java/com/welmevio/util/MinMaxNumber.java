/*
 * Holds a closed range fixed at construction and tests floats against it, with both ends
 * inclusive.
 */
package com.welmevio.util;

/**
 * A closed range [min, max] of numbers.
 */
public class MinMaxNumber {

	private final double min;
	private final double max;

	public MinMaxNumber(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public boolean isInRange(float value) {
		// A NaN value is never in range.
		return value >= min && value <= max;
	}

	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
