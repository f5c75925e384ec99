package com.welmevio.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers for EPC filters and path parsing.
 */
public class RegexpUtil {

	private RegexpUtil() {
	}

	/**
	 * Compiles a list of expressions separated by ';' or new lines; null or empty text gives an
	 * empty list.
	 */
	public static List<Pattern> parseRegExp(String s) {
		List<Pattern> l = new ArrayList<Pattern>();
		if (s == null)
			return l;
		for (String r : s.split("[;\\r\\n]+")) {
			r = r.trim();
			if (r.length() > 0)
				l.add(Pattern.compile(r));
		}
		return l;
	}

	/** The first group of the first match in s (the whole match when p has no group), or null. */
	public static String findMatch(String s, Pattern p) throws IOException {
		if (s == null)
			return null;
		Matcher m = p.matcher(s);
		if (!m.find())
			return null;
		return m.groupCount() > 0 ? m.group(1) : m.group();
	}

	/** True when the whole of s matches p. */
	public static boolean matches(String s, Pattern p) {
		return s != null && p.matcher(s).matches();
	}

	/** True when s matches any of the patterns. */
	public static boolean matches(String s, List<Pattern> patterns) {
		if (s == null || patterns == null)
			return false;
		for (Pattern p : patterns)
			if (p.matcher(s).matches())
				return true;
		return false;
	}
}
