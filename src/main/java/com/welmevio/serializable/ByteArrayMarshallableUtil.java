/*
 * Typed getters over a ByteArrayContainer. Each read goes through get, which enforces presence
 * only when mandatory, then through as, which checks the value's runtime type. The public
 * overloads supply defaults: null for strings and 0 for longs.
 */
package com.welmevio.serializable;

import java.util.Collection;

import net.ihg.serializable.InvalidFormatException;

/**
 * Typed reads from a ByteArrayContainer. A mandatory key that is missing gives an
 * InvalidFormatException; an optional one gives the default (null unless given).
 */
public class ByteArrayMarshallableUtil {

	/**
	 * Presence is tested with containsKey, so a mandatory key stored with a null value passes and
	 * yields null, which the typed getters then replace with their default.
	 */
	private static Object get(ByteArrayContainer c, String key, boolean mandatory) {
		if (mandatory && !c.containsKey(key)) {
			throw new InvalidFormatException("MISSING_KEY " + key);
		}
		return c.get(key);
	}

	/**
	 * Null always passes; a present value of the wrong class, such as an Integer read as a String,
	 * throws WRONG_TYPE with that class name.
	 */
	private static <T> T as(Object o, Class<T> type, String key) {
		if (o != null && !type.isInstance(o)) {
			throw new InvalidFormatException("WRONG_TYPE " + key + ": " + o.getClass().getName());
		}
		return type.cast(o);
	}

	public static Object getObject(ByteArrayContainer c, String key) {
		return getObject(c, key, false);
	}

	public static Object getObject(ByteArrayContainer c, String key, boolean mandatory) {
		return get(c, key, mandatory);
	}

	public static byte[] getByteArray(ByteArrayContainer c, String key) {
		return as(get(c, key, false), byte[].class, key);
	}

	public static Enum getEnum(ByteArrayContainer c, String key) {
		return as(get(c, key, false), Enum.class, key);
	}

	/**
	 * Accepts any Collection; its elements are not type-checked here.
	 */
	public static Collection getListOfMarshallables(ByteArrayContainer c, String key) {
		return as(get(c, key, false), Collection.class, key);
	}

	public static String getString(ByteArrayContainer c, String key) {
		return getString(c, key, false, null);
	}

	public static String getString(ByteArrayContainer c, String key, boolean mandatory) {
		return getString(c, key, mandatory, null);
	}

	public static String getString(ByteArrayContainer c, String key, boolean mandatory, String def) {
		String s = as(get(c, key, mandatory), String.class, key);
		// The default applies both when an optional key is absent and when the stored value is
		// null.
		return s != null ? s : def;
	}

	public static long getLong(ByteArrayContainer c, String key) {
		return getLong(c, key, false, 0L);
	}

	public static long getLong(ByteArrayContainer c, String key, boolean mandatory) {
		return getLong(c, key, mandatory, 0L);
	}

	public static long getLong(ByteArrayContainer c, String key, boolean mandatory, long def) {
		// Any Number is accepted, so Integer, Short and Double values all convert; a Double 2.9
		// gives 2, since longValue truncates.
		Number n = as(get(c, key, mandatory), Number.class, key);
		return n != null ? n.longValue() : def;
	}
}
