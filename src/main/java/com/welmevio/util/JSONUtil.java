/*
 * Converts between JSON text and plain Java values. fromJSON runs a recursive-descent Parser over
 * the text: value() looks at the next non-blank character and hands off to object(), array() or
 * string(), or reads a bare word. All parser methods share one cursor, pos, and each one advances
 * it past what it consumes. toJSON walks maps, collections and arrays recursively, writes numbers
 * and booleans as they are, and writes anything else as an escaped, quoted string.
 */
package com.welmevio.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON to and from plain Java values: objects are LinkedHashMap, arrays ArrayList, integers
 * Long, decimals Double. The reader is lenient the way hand written settings need: keys may be
 * unquoted and strings may use single quotes.
 */
public class JSONUtil {

	private JSONUtil() {
	}

	/** The parsed value; null for null or empty text and for text that is not valid JSON. */
	public static Object fromJSON(String json) {
		if (json == null || json.trim().length() == 0)
			return null;
		try {
			Parser p = new Parser(json);
			Object o = p.value();
			p.skip();
			// Trailing blanks are skipped and then the whole text must have been read. For "1 2",
			// pos stops before the 2, so the result is null.
			return p.pos == json.length() ? o : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A Map, Collection, array, number, boolean or text as JSON. */
	public static String toJSON(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	/** The text escaped for use inside a JSON string (without the quotes). */
	public static String escape(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Object e : ((Map) o).entrySet()) {
				Map.Entry en = (Map.Entry) e;
				if (!first)
					sb.append(',');
				first = false;
				// Keys are turned into text with String.valueOf, so an Integer key 5 is written as
				// "5" and a null key as "null".
				sb.append('"').append(escape(String.valueOf(en.getKey()))).append("\":");
				write(sb, en.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object e : (Collection) o) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, e);
			}
			sb.append(']');
		} else if (o.getClass().isArray()) {
			sb.append('[');
			for (int i = 0; i < Array.getLength(o); i++) {
				if (i > 0)
					sb.append(',');
				write(sb, Array.get(o, i));
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"').append(escape(o.toString())).append('"');
		}
	}

	private static class Parser {
		final String s;
		/**
		 * Index of the next unread character, shared by every parse method.
		 */
		int pos;

		Parser(String s) {
			this.s = s;
		}

		void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		/**
		 * Skips blanks first and throws at the end of the text, so callers may index s.charAt(pos)
		 * right after a successful peek.
		 */
		char peek() {
			skip();
			if (pos >= s.length())
				throw new IllegalArgumentException("end of text");
			return s.charAt(pos);
		}

		void expect(char c) {
			if (peek() != c)
				throw new IllegalArgumentException("expected " + c + " at " + pos);
			pos++;
		}

		Object value() {
			char c = peek();
			if (c == '{')
				return object();
			if (c == '[')
				return array();
			if (c == '"' || c == '\'')
				return string();
			// Anything that does not start with a brace, bracket or quote is read as a bare word.
			// For example, "12" gives Long 12, "1.5e3" gives Double 1500.0, and "abc" fails in
			// Double.valueOf.
			String w = word();
			if (w.equals("null"))
				return null;
			if (w.equals("true"))
				return Boolean.TRUE;
			if (w.equals("false"))
				return Boolean.FALSE;
			// Only an optional minus followed by digits becomes a Long, so "+5" becomes Double
			// 5.0.
			if (w.matches("-?\\d+"))
				return Long.valueOf(w);
			return Double.valueOf(w);
		}

		Map<String, Object> object() {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			expect('{');
			if (peek() == '}') {
				pos++;
				return m;
			}
			while (true) {
				char c = peek();
				// An unquoted key may only hold letters, digits and the characters +-._$.
				String key = (c == '"' || c == '\'') ? string() : word();
				expect(':');
				// For a repeated key, the later value replaces the earlier one, and the entry
				// keeps the position of its first appearance.
				m.put(key, value());
				c = peek();
				// The separator is consumed before it is checked, so the position in the error
				// message is one past it.
				pos++;
				if (c == '}')
					return m;
				if (c != ',')
					throw new IllegalArgumentException("expected , or } at " + pos);
			}
		}

		List<Object> array() {
			List<Object> l = new ArrayList<Object>();
			expect('[');
			if (peek() == ']') {
				pos++;
				return l;
			}
			while (true) {
				l.add(value());
				char c = peek();
				pos++;
				if (c == ']')
					return l;
				if (c != ',')
					throw new IllegalArgumentException("expected , or ] at " + pos);
			}
		}

		String word() {
			skip();
			int start = pos;
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "+-._$".indexOf(s.charAt(pos)) >= 0))
				pos++;
			if (start == pos)
				throw new IllegalArgumentException("unexpected character at " + pos);
			return s.substring(start, pos);
		}

		String string() {
			// q remembers which quote opened the string, so the other kind can appear inside
			// unescaped, as in 'say "hi"'.
			char q = s.charAt(pos++);
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = s.charAt(pos++);
				if (c == q)
					return sb.toString();
				if (c == '\\') {
					char e = s.charAt(pos++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					// Any other escaped character is kept as itself, so \" \\ \/ and \' give the
					// character after the backslash.
					default: sb.append(e);
					}
				} else
					sb.append(c);
			}
		}
	}
}
