package com.welmevio.util.math;

/**
 * A least squares line fitted to (x, y) samples.
 */
public interface LinearRegression {

	void addData(long x, long y);

	void clear();

	int getSamples();

	/** Slope of the fitted line; NaN with fewer than two distinct x. */
	double getSlope();

	/** True when every y is below zero. */
	boolean isAllNegative();

	/** True when every y is above zero. */
	boolean isAllPositive();
}
