package com.welmevio.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Waits that grow while an operation keeps failing (retry back off), per key.
 */
public class TimerUtil {

	public enum Type {
		/** Each call doubles the last wait, up to the maximum. */
		DOUBLE_TIL_MAX,
		/** Each call adds the initial wait to the last one, up to the maximum. */
		LINEAR_TIL_MAX
	}

	private static final ConcurrentHashMap<String, Long> last = new ConcurrentHashMap<String, Long>();

	private TimerUtil() {
	}

	/** The next wait (ms) for the key: initial the first time, then growing up to max. */
	public static long getTime(String key, long initial, long max, Type type) {
		return last.compute(key, (k, prev) -> {
			if (prev == null)
				return initial;
			long next = type == Type.DOUBLE_TIL_MAX ? prev * 2 : prev + initial;
			return Math.min(max, next);
		});
	}

	/** Starts the key's waits from the initial value again. */
	public static void reset(String key) {
		last.remove(key);
	}
}
