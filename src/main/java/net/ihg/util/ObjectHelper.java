/*
 * Gives lenient helpers over loosely typed values: emptiness and equality tests, conversions of
 * text or numbers to primitives, BigDecimal, enums and other classes, typed reads from maps, and
 * dotted property paths. The figureOut methods that take a default share a pattern: null gives the
 * default, a value of a matching type is used directly, and otherwise the trimmed text is parsed.
 * invokeCall and invokeCallMultiple walk paths through step(), which reads map keys or calls
 * no-argument methods by reflection.
 */
package net.ihg.util;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** Null and emptiness checks, lenient conversions and reflective property access. */
public class ObjectHelper {

	/** True for null, blank strings, empty collections, maps and arrays. */
	public static boolean isVoid(Object o) {
		if (o == null) return true;
		// Whitespace-only text counts as void, so "  " is void but "0" is not.
		if (o instanceof CharSequence) return o.toString().trim().length() == 0;
		if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
		if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
		// Arrays of any component type, primitive ones too, are measured through reflection.
		if (o.getClass().isArray()) return java.lang.reflect.Array.getLength(o) == 0;
		return false;
	}

	public static boolean isNotVoid(Object o) {
		return !isVoid(o);
	}

	public static boolean isTrue(Object o) {
		return figureOutBoolean(o, false);
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Equality that also accepts values of different types with the same text, e.g. 5 and "5". */
	public static boolean equalsX(Object a, Object b) {
		if (equals(a, b)) return true;
		if (a == null || b == null) return false;
		if (a instanceof Number && b instanceof Number) {
			// Numbers compare by decimal value, so Integer 5 and Double 5.0 match even though
			// equals() says no.
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		// Other values compare as trimmed text ignoring case, so 5 and " 5 " match, and so do
		// Boolean TRUE and "true".
		return a.toString().trim().equalsIgnoreCase(b.toString().trim());
	}

	/** Null-safe compareTo, nulls first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int comparesTo(Comparable a, Comparable b) {
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}

	// --- lenient conversions; strict=true throws on a value that cannot be converted

	public static boolean figureOutBoolean(Object o, boolean def) {
		return figureOutBoolean(o, def, false);
	}

	public static boolean figureOutBoolean(Object o, boolean def, boolean strict) {
		if (o == null) return def;
		if (o instanceof Boolean) return (Boolean) o;
		// Any non-zero number is true, but intValue truncates first, so 0.5 counts as false.
		if (o instanceof Number) return ((Number) o).intValue() != 0;
		String s = o.toString().trim().toLowerCase();
		if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1")) return true;
		if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0")) return false;
		if (strict) throw new IllegalArgumentException("Not a boolean: " + o);
		return def;
	}

	public static int figureOutInteger(Object o, int def) {
		return figureOutInteger(o, def, false);
	}

	public static int figureOutInteger(Object o, int def, boolean strict) {
		if (o == null) return def;
		if (o instanceof Number) return ((Number) o).intValue();
		try {
			String s = o.toString().trim();
			// A 0x prefix reads the rest as hex: "0x1F" gives 31.
			if (s.startsWith("0x") || s.startsWith("0X")) return Integer.parseInt(s.substring(2), 16);
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			if (strict) throw new IllegalArgumentException("Not an integer: " + o, e);
			return def;
		}
	}

	public static long figureOutLong(Object o, long def) {
		if (o == null) return def;
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			// Unlike the int version there is no hex prefix and no strict mode, so "0x10" falls
			// back to def.
			return Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double figureOutDouble(Object o, double def) {
		return figureOutDouble(o, def, false);
	}

	public static double figureOutDouble(Object o, double def, boolean strict) {
		if (o == null) return def;
		if (o instanceof Number) return ((Number) o).doubleValue();
		try {
			return Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			if (strict) throw new IllegalArgumentException("Not a number: " + o, e);
			return def;
		}
	}

	public static BigDecimal figureOutBigDecimal(Object o, BigDecimal def, boolean strict) {
		if (o == null) return def;
		if (o instanceof BigDecimal) return (BigDecimal) o;
		try {
			return new BigDecimal(o.toString().trim());
		} catch (NumberFormatException e) {
			if (strict) throw new IllegalArgumentException("Not a number: " + o, e);
			return def;
		}
	}

	/** Converts a value (usually text) to the given class; null stays null. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object figureOutObject(Class clazz, Object value) {
		// Values already of the target type pass through untouched. Primitive classes never match
		// isInstance, so int.class values go through the branches below.
		if (value == null || clazz == null || clazz.isInstance(value)) return value;
		String s = value.toString().trim();
		if (clazz == String.class) return value.toString();
		// Integer and Boolean use the strict figureOut methods, so bad text throws
		// IllegalArgumentException instead of becoming 0 or false; the other number branches throw
		// NumberFormatException from valueOf.
		if (clazz == Integer.class || clazz == int.class) return figureOutInteger(value, 0, true);
		if (clazz == Long.class || clazz == long.class) return Long.valueOf(s);
		if (clazz == Short.class || clazz == short.class) return Short.valueOf(s);
		if (clazz == Byte.class || clazz == byte.class) return Byte.valueOf(s);
		if (clazz == Double.class || clazz == double.class) return Double.valueOf(s);
		if (clazz == Float.class || clazz == float.class) return Float.valueOf(s);
		if (clazz == Boolean.class || clazz == boolean.class) return figureOutBoolean(value, false, true);
		if (clazz == BigDecimal.class) return new BigDecimal(s);
		if (clazz.isEnum()) return EnumUtil.getEnumForString(clazz, s);
		if (clazz == Object.class) return value;
		throw new IllegalArgumentException("Cannot convert " + value + " to " + clazz.getName());
	}

	/** The value converted to the first of the classes that accepts it (the text itself when none does). */
	@SuppressWarnings("rawtypes")
	public static Object figureOutObject(String value, Class... classes) {
		// The first class whose conversion does not throw wins. With (Integer, Double), "3"
		// becomes Integer 3 and "3.5" becomes Double 3.5.
		for (Class c : classes) {
			try {
				return figureOutObject(c, value);
			} catch (RuntimeException e) {
				// try the next class
			}
		}
		return value;
	}

	// --- typed lookups in a map

	public static String getString(String key, Map<?, ?> m, String def) {
		Object o = m == null ? null : m.get(key);
		// Any non-null value is turned into text by toString, so a stored Integer 7 gives "7".
		return o == null ? def : o.toString();
	}

	public static int getInt(String key, Map<?, ?> m, int def) {
		return figureOutInteger(m == null ? null : m.get(key), def);
	}

	public static boolean getBoolean(String key, Map<?, ?> m, boolean def) {
		return figureOutBoolean(m == null ? null : m.get(key), def);
	}

	public static double getDouble(String key, Map<?, ?> m, double def) {
		return figureOutDouble(m == null ? null : m.get(key), def);
	}

	public static BigDecimal getBigDecimal(String key, Map<?, ?> m, BigDecimal def) {
		return figureOutBigDecimal(m == null ? null : m.get(key), def, false);
	}

	// --- property paths ("a.b.c"): map keys or getters

	public static Object invokeCall(Object obj, String path) {
		return invokeCall(obj, path, false, false);
	}

	/**
	 * Follows a dotted path through maps (keys) and beans (getX/isX/x methods). ignoreCase matches
	 * method names regardless of case; silent returns null instead of throwing on a missing step.
	 */
	public static Object invokeCall(Object obj, String path, boolean ignoreCase, boolean silent) {
		Object cur = obj;
		for (String part : path.split("\\.")) {
			// A null anywhere along the path ends the walk with null, even when silent is false.
			if (cur == null) return null;
			cur = step(cur, part, ignoreCase, silent);
		}
		return cur;
	}

	/** As invokeCall, but collections met on the way are expanded; every leaf value is added to result. */
	public static void invokeCallMultiple(Object obj, String path, Set<Object> result) {
		collect(obj, path.split("\\."), 0, result);
	}

	private static void collect(Object cur, String[] parts, int i, Set<Object> result) {
		if (cur == null) return;
		// Collections fan out at the current depth without using up a path part, so "orders.id"
		// over a list of orders collects each order's id.
		if (cur instanceof Collection) {
			for (Object o : (Collection<?>) cur) collect(o, parts, i, result);
			return;
		}
		// Object arrays fan out the same way; primitive arrays are treated like any other single
		// object.
		if (cur.getClass().isArray() && !cur.getClass().getComponentType().isPrimitive()) {
			for (Object o : (Object[]) cur) collect(o, parts, i, result);
			return;
		}
		// A value is added only once all parts are used; collections met at the end are still
		// expanded, so their elements, not the collection, land in result.
		if (i == parts.length) {
			result.add(cur);
			return;
		}
		// Steps here always ignore case and are silent, so a missing property just drops that
		// branch.
		collect(step(cur, parts[i], true, true), parts, i + 1, result);
	}

	private static Object step(Object cur, String part, boolean ignoreCase, boolean silent) {
		// Maps are read by key with the part exactly as given; ignoreCase applies only to method
		// names.
		if (cur instanceof Map) return ((Map<?, ?>) cur).get(part);
		String cap = part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1);
		// Public methods, inherited ones included, are scanned, and the first one in this list
		// whose name fits is called.
		for (Method m : cur.getClass().getMethods()) {
			if (m.getParameterCount() != 0) continue;
			String n = m.getName();
			// With ignoreCase the part is matched as given against the get and is names; otherwise
			// its first letter is capitalised, so "name" finds getName, isName or name().
			boolean match = ignoreCase
					? n.equalsIgnoreCase("get" + part) || n.equalsIgnoreCase("is" + part) || n.equalsIgnoreCase(part)
					: n.equals("get" + cap) || n.equals("is" + cap) || n.equals(part);
			if (match) {
				try {
					m.setAccessible(true);
					return m.invoke(cur);
				} catch (Exception e) {
					// With silent, a method that fails when called gives null instead of an
					// IllegalStateException.
					if (silent) return null;
					throw new IllegalStateException("Error calling " + n + " on " + cur.getClass().getName(), e);
				}
			}
		}
		if (silent) return null;
		throw new IllegalArgumentException("No property " + part + " in " + cur.getClass().getName());
	}
}
