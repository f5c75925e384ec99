/*
 * Escapes text for XML, one character at a time, replacing <, >, &, " and ' with entity
 * references.
 */
package net.ihg.util;

/** Escaping of text for XML. */
public class StringEscapeUtils {

	public static String escapeXML(String s) {
		// Null passes through as null instead of failing.
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
