package com.welmevio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.ihg.util.ObjectHelper;

/**
 * Converts parameter values (usually text from settings or requests) to the class of the
 * parameter, including the array and list types of reader parameters.
 */
public class RFIDObjectHelper {

	private RFIDObjectHelper() {
	}

	/**
	 * int[]: "1,2,3"; int[][]: rows separated by ';', values by ','; List: comma separated
	 * texts; anything else as ObjectHelper.figureOutObject converts it.
	 */
	public static Object figureOutObject(Class clazz, Object value) {
		if (value == null || clazz == null || clazz.isInstance(value))
			return value;
		if (clazz == int[].class)
			return toInts(value);
		if (clazz == int[][].class) {
			if (value instanceof Collection) {
				List<int[]> rows = new ArrayList<int[]>();
				for (Object o : (Collection) value)
					rows.add(toInts(o));
				return rows.toArray(new int[rows.size()][]);
			}
			String[] rows = value.toString().trim().split(";");
			int[][] r = new int[rows.length][];
			for (int i = 0; i < rows.length; i++)
				r[i] = toInts(rows[i]);
			return r;
		}
		if (clazz == List.class) {
			if (value.getClass().isArray() && value instanceof Object[])
				return new ArrayList<Object>(Arrays.asList((Object[]) value));
			List<String> l = new ArrayList<String>();
			for (String s : value.toString().split(","))
				if (s.trim().length() > 0)
					l.add(s.trim());
			return l;
		}
		return ObjectHelper.figureOutObject(clazz, value);
	}

	/** A copy of a parameter value: arrays and lists are copied (deeply), other values shared. */
	public static Object cloneObject(Object value) {
		if (value instanceof int[])
			return ((int[]) value).clone();
		if (value instanceof int[][]) {
			int[][] v = (int[][]) value, r = new int[v.length][];
			for (int i = 0; i < v.length; i++)
				r[i] = v[i] == null ? null : v[i].clone();
			return r;
		}
		if (value instanceof byte[])
			return ((byte[]) value).clone();
		if (value instanceof Object[])
			return ((Object[]) value).clone();
		if (value instanceof List) {
			List<Object> r = new ArrayList<Object>();
			for (Object o : (List) value)
				r.add(cloneObject(o));
			return r;
		}
		return value;
	}

	private static int[] toInts(Object value) {
		if (value instanceof int[])
			return (int[]) value;
		if (value instanceof Object[])
			value = Arrays.asList((Object[]) value);
		if (value instanceof Collection) {
			Collection c = (Collection) value;
			int[] r = new int[c.size()];
			int i = 0;
			for (Object o : c)
				r[i++] = ObjectHelper.figureOutInteger(o, 0, true);
			return r;
		}
		String s = value.toString().trim().replaceAll("[\\[\\]{}\\s]", "");
		if (s.length() == 0)
			return new int[0];
		String[] parts = s.split(",");
		int[] r = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			r[i] = Integer.parseInt(parts[i]);
		return r;
	}
}
