package com.welmevio.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Small numeric helpers: bounds, rounding, powers of two, percentages.
 */
public class MathUtil {

	public static final int ZERO_DECIMAL = 0;

	private MathUtil() {
	}

	public static int limit(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	public static long limit(long value, long min, long max) {
		return Math.max(min, Math.min(max, value));
	}

	public static float limit(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	public static double limit(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/** Non negative remainder, e.g. modulus(-1, 4) is 3. */
	public static int modulus(int value, int mod) {
		return Math.floorMod(value, mod);
	}

	public static long modulus(long value, long mod) {
		return Math.floorMod(value, mod);
	}

	public static double round(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	public static double roundTwoDecimals(double value) {
		return round(value, 2);
	}

	public static float roundTwoDecimals(float value) {
		return (float) round(Double.parseDouble(Float.toString(value)), 2);
	}

	public static String roundTwoDecimalsToString(double value) {
		return getWithDecimals(value, 2);
	}

	/** The value as text with the given number of decimals. */
	public static String getWithDecimals(double value, int decimals) {
		return String.format(java.util.Locale.ROOT, "%." + Math.max(0, decimals) + "f", value);
	}

	public static String getWithDecimals(Double value, int decimals) {
		return value == null ? "null" : getWithDecimals(value.doubleValue(), decimals);
	}

	/** The smallest power of two that is at least value (1 for values below 1). */
	public static int findNextPositivePowerOfTwo(int value) {
		if (value <= 1)
			return 1;
		return 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
	}

	public static long nextPowerOfTwo(long value) {
		if (value <= 1)
			return 1;
		return 1L << (64 - Long.numberOfLeadingZeros(value - 1));
	}

	public static boolean isPowerOfTwo(int value) {
		return value > 0 && (value & (value - 1)) == 0;
	}

	public static double sum(List<Double> values) {
		double sum = 0;
		for (Double d : values)
			if (d != null)
				sum += d;
		return sum;
	}

	/** Least common multiple of the values (0 when any is 0). */
	public static long lcm(long[] values) {
		long result = 1;
		for (long v : values) {
			if (v == 0)
				return 0;
			result = result / gcd(result, Math.abs(v)) * Math.abs(v);
		}
		return result;
	}

	private static long gcd(long a, long b) {
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		return a;
	}

	/** value as a percentage of total. */
	public static float getPercentage(float value, int total) {
		return total == 0 ? 0f : value * 100f / total;
	}

	/** Difference between two values, as a percentage of the reference one. */
	public static double getPercentageDifference(float value, float reference) {
		if (reference == 0)
			return value == 0 ? 0 : 100;
		return Math.abs(value - reference) * 100d / Math.abs(reference);
	}

	/** True when value lies in [low, high]; a null value is not in range. */
	public static boolean isInRange(double low, double high, Double value) {
		return value != null && value >= low && value <= high;
	}
}
