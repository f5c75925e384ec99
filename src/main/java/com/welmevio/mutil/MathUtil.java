package com.welmevio.mutil;

/**
 * The math helpers under the package some callers import them from: see com.welmevio.util.MathUtil.
 */
public class MathUtil {

	public static int limit(int value, int min, int max) {
		return com.welmevio.util.MathUtil.limit(value, min, max);
	}

	public static double roundTwoDecimals(double value) {
		return com.welmevio.util.MathUtil.roundTwoDecimals(value);
	}
}
