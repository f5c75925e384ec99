package com.welmevio.util;

/**
 * Argument checks that throw IllegalArgumentException, and markers for unsupported paths.
 */
public class AssertUtil {

	private AssertUtil() {
	}

	/** Always throws; typed as Object so that it can stand in a return statement. */
	public static Object notImplemented() {
		throw new UnsupportedOperationException("NOT_IMPLEMENTED");
	}

	public static Object notAllowed() {
		throw new UnsupportedOperationException("NOT_ALLOWED");
	}

	public static void assertNotNull(Object... values) {
		if (values == null)
			throw new IllegalArgumentException("NULL_VALUE");
		for (int i = 0; i < values.length; i++)
			if (values[i] == null)
				throw new IllegalArgumentException("NULL_VALUE at argument " + i);
	}

	/** array is not null and holds at least minLength bytes, and at most maxLength unless it is -1. */
	public static void assertNotNullAndLength(byte[] array, int minLength, int maxLength) {
		if (array == null)
			throw new IllegalArgumentException("NULL_VALUE");
		if (array.length < minLength)
			throw new IllegalArgumentException("ARRAY_TOO_SHORT " + array.length + " < " + minLength);
		if (maxLength >= 0 && array.length > maxLength)
			throw new IllegalArgumentException("ARRAY_TOO_LONG " + array.length + " > " + maxLength);
	}

	public static void assertGreaterThan(long value, long limit) {
		if (value <= limit)
			throw new IllegalArgumentException(value + " is not greater than " + limit);
	}

	public static void assertGreaterOrEqualsThan(long value, long limit) {
		if (value < limit)
			throw new IllegalArgumentException(value + " is lower than " + limit);
	}
}
