/*
 * Fits a slope from running sums of x, y, x² and xy, so each sample costs constant memory.
 */
package com.welmevio.util.math;

/**
 * Ordinary least squares over running sums (the trackers' default "regressionClass").
 */
public class SimpleLinearRegression implements LinearRegression {

	private int n;
	private double sx, sy, sxx, sxy;
	private boolean allNegative = true, allPositive = true;

	public void addData(long x, long y) {
		n++;
		sx += x;
		sy += y;
		// Casting before multiplying avoids long overflow on large x.
		sxx += (double) x * x;
		sxy += (double) x * y;
		allNegative &= y < 0;
		allPositive &= y > 0;
	}

	public void clear() {
		n = 0;
		sx = sy = sxx = sxy = 0;
		allNegative = allPositive = true;
	}

	public int getSamples() {
		return n;
	}

	public double getSlope() {
		// d is n·Σx² − (Σx)², which is zero when all x are equal. For (0,0) and (1,2): d = 2·1 − 1
		// = 1, and the slope is (2·2 − 1·2)/1 = 2.
		double d = n * sxx - sx * sx;
		return d == 0 ? Double.NaN : (n * sxy - sx * sy) / d;
	}

	public boolean isAllNegative() {
		// The flags start true, so an empty fit would report both; n > 0 rules that out.
		return n > 0 && allNegative;
	}

	public boolean isAllPositive() {
		return n > 0 && allPositive;
	}
}
