package net.ihg.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/** String helpers: splitting and joining, parts around separators, padding and placeholders. */
public class StringUtil {

	public static final String EMPTY = "";
	public static final String CRLF = "\r\n";
	public static final byte[] CRLF_BYTES = CRLF.getBytes(StandardCharsets.US_ASCII);
	public static final String LINE_FEED = "\n";
	public static final String NEW_LINE = System.getProperty("line.separator");
	public static final Charset US_ASCII_CHARSET = StandardCharsets.US_ASCII;

	private static final Random random = new SecureRandom();
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,}$");

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** Splits on sep, trimming each item and leaving out empty ones; null gives an empty list. */
	public static List<String> toList(String s, String sep) {
		List<String> l = new ArrayList<String>();
		if (s == null) return l;
		for (String item : s.split(Pattern.quote(sep))) {
			item = item.trim();
			if (!item.isEmpty()) l.add(item);
		}
		return l;
	}

	public static List<Integer> toIntegerList(String s, String sep) {
		List<Integer> l = new ArrayList<Integer>();
		for (String item : toList(s, sep)) l.add(Integer.valueOf(item));
		return l;
	}

	public static Set<String> toSet(String s, String sep) {
		return new LinkedHashSet<String>(toList(s, sep));
	}

	/** As toSet; lowerCase puts every item in lower case. */
	public static Set<String> toSet(String s, String sep, boolean lowerCase) {
		Set<String> set = new LinkedHashSet<String>();
		for (String item : toList(s, sep)) set.add(lowerCase ? item.toLowerCase() : item);
		return set;
	}

	public static String fromList(Collection<?> l, String sep) {
		StringBuilder sb = new StringBuilder();
		if (l == null) return "";
		boolean first = true;
		for (Object o : l) {
			if (!first) sb.append(sep);
			first = false;
			sb.append(o);
		}
		return sb.toString();
	}

	/** As fromList, but leaves out null items. */
	public static String fromList2(Collection<?> l, String sep) {
		List<Object> tmp = new ArrayList<Object>();
		if (l != null) for (Object o : l) if (o != null) tmp.add(o);
		return fromList(tmp, sep);
	}

	public static String fromArray(Object[] a, String sep) {
		return a == null ? "" : fromList(java.util.Arrays.asList(a), sep);
	}

	public static String fromArray(int[] a, String sep) {
		List<Integer> l = new ArrayList<Integer>();
		if (a != null) for (int i : a) l.add(i);
		return fromList(l, sep);
	}

	public static String joinArray(Object[] a, String sep) {
		return fromArray(a, sep);
	}

	/** Replaces every ${name} by the value at the same index. */
	public static String replaceProperties(String s, String[] names, Object[] values) {
		if (s == null) return null;
		for (int i = 0; i < names.length; i++) {
			s = replaceString(s, "${" + names[i] + "}", values[i] == null ? "" : values[i].toString());
		}
		return s;
	}

	/** Replaces ${name} by the value. */
	public static String replaceProperties(String s, String name, Object value) {
		return replaceString(s, "${" + name + "}", String.valueOf(value));
	}

	/** Replaces every ${key} of the map by its value. */
	public static String replaceProperties(String s, Map<?, ?> values) {
		if (s == null) return null;
		for (Map.Entry<?, ?> e : values.entrySet()) {
			s = replaceString(s, "${" + e.getKey() + "}", String.valueOf(e.getValue()));
		}
		return s;
	}

	/** Replaces every ${name} that names a system property (then an environment variable) by its value. */
	public static String replaceSystemProperties(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			int start = s.indexOf("${", i);
			int end = start < 0 ? -1 : s.indexOf('}', start);
			if (start < 0 || end < 0) {
				sb.append(s.substring(i));
				break;
			}
			String name = s.substring(start + 2, end);
			String value = System.getProperty(name, System.getenv(name));
			sb.append(s, i, start).append(value != null ? value : s.substring(start, end + 1));
			i = end + 1;
		}
		return sb.toString();
	}

	public static String replaceString(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	public static String replaceChar(String s, char from, char to) {
		return s == null ? null : s.replace(from, to);
	}

	/** Removes every character found in chars. */
	public static String deleteChars(String s, String chars) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) if (chars.indexOf(c) < 0) sb.append(c);
		return sb.toString();
	}

	/** Text before the first sep (all of s if sep is absent). */
	public static String getFirstPart(String s, String sep) {
		if (s == null) return null;
		int i = s.indexOf(sep);
		return i < 0 ? s : s.substring(0, i);
	}

	/** Text between the first and the second sep. */
	public static String getSecondPart(String s, String sep) {
		String rest = truncateFirstPart(s, sep);
		return rest == null ? null : getFirstPart(rest, sep);
	}

	/** Text after the last sep (all of s if sep is absent). */
	public static String getLastPart(String s, String sep) {
		if (s == null) return null;
		int i = s.lastIndexOf(sep);
		return i < 0 ? s : s.substring(i + sep.length());
	}

	/** Text after the first sep (all of s if sep is absent). */
	public static String truncateFirstPart(String s, String sep) {
		if (s == null) return null;
		int i = s.indexOf(sep);
		return i < 0 ? s : s.substring(i + sep.length());
	}

	/** Text before the last sep (all of s if sep is absent). */
	public static String deleteLastPart(String s, String sep) {
		if (s == null) return null;
		int i = s.lastIndexOf(sep);
		return i < 0 ? s : s.substring(0, i);
	}

	/** Drops n characters from the end, keeping at least minLength. */
	public static String truncate(String s, int n, int minLength) {
		if (s == null) return null;
		return s.substring(0, Math.max(Math.min(minLength, s.length()), s.length() - n));
	}

	public static String btrim(String s) {
		return s == null ? null : s.trim();
	}

	/** Removes c from both ends. */
	public static String btrim(String s, char c) {
		return btrim(s, String.valueOf(c));
	}

	/** Removes every character of chars from both ends. */
	public static String btrim(String s, String chars) {
		if (s == null) return null;
		int start = 0, end = s.length();
		while (start < end && chars.indexOf(s.charAt(start)) >= 0) start++;
		while (end > start && chars.indexOf(s.charAt(end - 1)) >= 0) end--;
		return s.substring(start, end);
	}

	public static String rtrim(String s, char c) {
		if (s == null) return null;
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == c) end--;
		return s.substring(0, end);
	}

	public static String trimLineBreaks(String s) {
		if (s == null) return null;
		int start = 0, end = s.length();
		while (start < end && (s.charAt(start) == '\r' || s.charAt(start) == '\n')) start++;
		while (end > start && (s.charAt(end - 1) == '\r' || s.charAt(end - 1) == '\n')) end--;
		return s.substring(start, end);
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** Null-safe compareTo, nulls first. */
	public static int compare(String a, String b) {
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}

	/**
	 * Pads s with c up to length: side 0 pads on the left, any other value on the right. A longer
	 * s is returned unchanged.
	 */
	public static String expandString(String s, int length, char c, int side) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < length; i++) sb.append(c);
		return side == 0 ? sb + s : s + sb;
	}

	public static String zeroPadString(String s, int length) {
		return expandString(s, length, '0', 0);
	}

	public static String generateRandomString(String alphabet, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return sb.toString();
	}

	public static boolean isEmailValid(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** Throws IllegalArgumentException(message) unless s has between min and max characters. */
	public static void assertExistsInLength(String s, int min, int max, String message) {
		if (s == null || s.length() < min || s.length() > max) throw new IllegalArgumentException(message);
	}

	public static void toOutputStream(String s, OutputStream out) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
