package com.welmevio.util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public class ArrayUtil {

	private ArrayUtil() {
	}

	public static long sum(long[][] a) {
		long s = 0;
		for (long[] row : a)
			for (long v : row)
				s += v;
		return s;
	}

	/** The rows that hold some non zero value, as "index:[values]". */
	public static String print(long[][] a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			boolean any = false;
			for (long v : a[i])
				any |= v != 0;
			if (any)
				sb.append(i).append(':').append(Arrays.toString(a[i])).append(' ');
		}
		return sb.toString().trim();
	}
}
