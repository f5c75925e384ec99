/*
 * Formats and parses dates with SimpleDateFormat. The plain methods build a new formatter on each
 * call, while the NonThreadSafe variants reuse one formatter per format, zone and thread from a
 * thread-local cache. Also formats durations, converts between millisecond offsets and RFC 822
 * zones, and checks hour and minute text.
 */
package net.ihg.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date formatting and parsing. */
public class DateUtil {

	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Each thread gets its own map, so a cached SimpleDateFormat, which is not thread-safe, is
	 * used by one thread only; entries are added per distinct format and zone and never removed.
	 */
	private static final ThreadLocal<java.util.Map<String, SimpleDateFormat>> formats = ThreadLocal
			.withInitial(java.util.HashMap::new);

	public static String toNiceDateString() {
		return toNiceDateString(new Date());
	}

	public static String toNiceDateString(Date d) {
		return toNiceDateString(d, DEFAULT_FORMAT);
	}

	/** Now, in the given format. */
	public static String toNiceDateString(String format) {
		return toNiceDateString(new Date(), format);
	}

	public static String toNiceDateString(Date d, String format) {
		// A fresh formatter per call, in the default time zone and locale.
		return new SimpleDateFormat(format).format(d);
	}

	public static String toNiceDateString(long ts, String format) {
		return toNiceDateString(new Date(ts), format);
	}

	public static String toNiceDateString(Date d, String format, Locale locale) {
		return new SimpleDateFormat(format, locale).format(d);
	}

	public static String toNiceDateString(long ts, String format, TimeZone tz) {
		return toNiceDateString(new Date(ts), format, tz);
	}

	/** A null time zone is the default one. */
	public static String toNiceDateString(Date d, String format, TimeZone tz) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		if (tz != null)
			f.setTimeZone(tz);
		return f.format(d);
	}

	/** As toNiceDateString, reusing one formatter per format and thread. */
	public static String toNiceDateStringNonThreadSafe(Date d, String format) {
		// The default zone is read on each call, so changing it picks, or creates, a different
		// cached formatter.
		return cached(format, TimeZone.getDefault()).format(d);
	}

	public static String toNiceDateStringNonThreadSafe(long ts, String format) {
		return toNiceDateStringNonThreadSafe(new Date(ts), format);
	}

	public static String toNiceDateStringNonThreadSafe(Date d, String format, TimeZone tz) {
		return cached(format, tz == null ? TimeZone.getDefault() : tz).format(d);
	}

	public static String toNiceDateStringNonThreadSafe(long ts, String format, TimeZone tz) {
		return toNiceDateStringNonThreadSafe(new Date(ts), format, tz);
	}

	private static SimpleDateFormat cached(String format, TimeZone tz) {
		// Format and zone ID together form the key, e.g. "HH:mm|UTC", so one format used in two
		// zones gets two formatters; the zone is set only when the formatter is created.
		String key = format + "|" + tz.getID();
		SimpleDateFormat f = formats.get().get(key);
		if (f == null) {
			f = new SimpleDateFormat(format);
			f.setTimeZone(tz);
			formats.get().put(key, f);
		}
		return f;
	}

	public static Date parse(String s, String format) throws ParseException {
		return new SimpleDateFormat(format).parse(s);
	}

	public static Date parse(String s, String format, TimeZone tz) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat(format);
		f.setTimeZone(tz);
		return f.parse(s);
	}

	/** A duration in ms as [d ]HH:mm:ss[.SSS]. */
	public static String formatRelativeTs(long ms, boolean withMillis) {
		// Example: 90061001 ms gives 1 day and a rest of 3661001 ms, formatted as "1d 01:01:01",
		// or "1d 01:01:01.001" with millis.
		long days = ms / 86400000L;
		long rest = ms % 86400000L;
		String s = String.format("%02d:%02d:%02d", rest / 3600000L, (rest / 60000L) % 60, (rest / 1000L) % 60);
		if (withMillis) s += String.format(".%03d", rest % 1000L);
		// The day prefix appears only for a duration of at least one day.
		return days > 0 ? days + "d " + s : s;
	}

	/** The zone of an RFC 822 offset such as +0100 or -0530. */
	public static TimeZone getTimeZoneFromRFC822(String rfc822) {
		String s = rfc822.trim();
		if (!s.matches("[+-]\\d{4}")) throw new IllegalArgumentException("Not an RFC 822 offset: " + rfc822);
		// Example: "+0530" becomes "GMT+05:30", the first three characters being the sign and
		// hours.
		return TimeZone.getTimeZone("GMT" + s.substring(0, 3) + ":" + s.substring(3));
	}

	/** An offset in ms as an RFC 822 zone (+hhmm). */
	public static String offsetToRFC822(long offset) {
		// Example: -19800000 ms gives 330 minutes, printed as "-0530"; the sign comes from the
		// offset, the digits from its absolute value.
		long min = Math.abs(offset) / 60000L;
		return (offset < 0 ? "-" : "+") + String.format("%02d%02d", min / 60, min % 60);
	}

	/** The hour of day (0-23) in s; IllegalArgumentException otherwise. */
	public static int verifyHour(String s) {
		return verifyRange(s, 23, "hour");
	}

	/** The minute (0-59) in s; IllegalArgumentException otherwise. */
	public static int verifyMinute(String s) {
		return verifyRange(s, 59, "minute");
	}

	private static int verifyRange(String s, int max, String what) {
		int v;
		try {
			// A null s throws NullPointerException and text that is not a number throws
			// NumberFormatException; both are RuntimeExceptions and are rethrown as
			// IllegalArgumentException.
			v = Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Invalid " + what + ": " + s, e);
		}
		// Both bounds are inclusive, so "0" and "23" pass as hours while "24" fails.
		if (v < 0 || v > max) throw new IllegalArgumentException("Invalid " + what + ": " + s);
		return v;
	}
}
