package com.welmevio.util;

import java.util.concurrent.ConcurrentHashMap;

import net.ihg.util.log.ClassLog;

/**
 * Rate limits repeated log lines: a line of a key is logged at most once every given number of
 * milliseconds.
 */
public class LogUtil {

	public static final long MINUTE_IN_MILLIS = 60000L;

	private static final ConcurrentHashMap<Object, long[]> lastTimes = new ConcurrentHashMap<>();

	/** True when nothing was logged for the key in the last period milliseconds. */
	public static boolean shouldLogWithFrequency(String key, int period) {
		return shouldLogWithTimeFrequency((Object) key, period);
	}

	/** True when nothing was logged for the key in the last period milliseconds. */
	public static boolean shouldLogWithTimeFrequency(Object key, long period) {
		long[] t = lastTimes.computeIfAbsent(key, k -> new long[] { Long.MIN_VALUE });
		long now = System.currentTimeMillis();
		synchronized (t) {
			if (t[0] == Long.MIN_VALUE || now - t[0] >= period) {
				t[0] = now;
				return true;
			}
			return false;
		}
	}

	public static boolean shouldLogWithTimeFrequency(String key, long period) {
		return shouldLogWithTimeFrequency((Object) key, period);
	}

	public static boolean shouldLogWithTimeFrequency(int key, long period) {
		return shouldLogWithTimeFrequency(Integer.valueOf(key), period);
	}

	private static final ClassLog defaultLog = ClassLog.getClassLog("LogUtil");

	/** Logs msg at level (0 trace, 1 debug, 2 info, 3 warn, 4+ error) at most once every frequency ms. */
	public static void logWithFrequency(String key, int frequency, ClassLog log, String msg, int level) {
		logWithFrequency(key, frequency, log, msg, null, level);
	}

	public static void logWithFrequency(String key, int frequency, ClassLog log, String msg, Throwable t, int level) {
		if (shouldLogWithFrequency(key, frequency))
			log(log, msg, t, level);
	}

	public static void logWithFrequency(String key, int frequency, String msg, int level) {
		logWithFrequency(key, frequency, defaultLog, msg, null, level);
	}

	public static void logWithFrequency(String key, int frequency, String msg, Throwable t, int level) {
		logWithFrequency(key, frequency, defaultLog, msg, t, level);
	}

	/** Logs msg at level at most once every period milliseconds for the key. */
	public static void logWithTimeFrequency(String key, long period, ClassLog log, String msg, int level) {
		logWithTimeFrequency(key, period, log, msg, null, level);
	}

	public static void logWithTimeFrequency(String key, long period, ClassLog log, String msg, Throwable t, int level) {
		if (shouldLogWithTimeFrequency(key, period))
			log(log, msg, t, level);
	}

	private static void log(ClassLog log, String msg, Throwable t, int level) {
		switch (level) {
		case 0: log.trace(msg, t); break;
		case 1: log.debug(msg, t); break;
		case 2: log.info(msg, t); break;
		case 3: log.warn(msg, t); break;
		default: log.error(msg, t);
		}
	}

	/** Forgets the counters of a key, so that its next line is logged. */
	public static void reset(String key) {
		lastTimes.remove(key);
	}
}
