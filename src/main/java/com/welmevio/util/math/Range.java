/*
 * A closed interval held as two immutable double bounds; equality and hash use both bounds.
 */
package com.welmevio.util.math;

/**
 * A closed interval [min, max].
 */
public class Range {

	private final double min;
	private final double max;

	public Range(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public boolean contains(float value) {
		// The float is widened to double, and both ends count as inside: Range(0, 1).contains(1f)
		// is true.
		return value >= min && value <= max;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Range && ((Range) o).min == min && ((Range) o).max == max;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(min) * 31 + Double.hashCode(max);
	}

	@Override
	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
