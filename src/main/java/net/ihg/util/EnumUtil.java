package net.ihg.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Enum constants by name. */
public class EnumUtil {

	/** The constant named s (exact, else ignoring case), or null. */
	@SuppressWarnings("rawtypes")
	public static <E> E getEnumForString(Class<E> clazz, String s) {
		if (s == null) return null;
		String name = s.trim();
		for (E o : clazz.getEnumConstants()) {
			if (((Enum) o).name().equals(name)) return o;
		}
		for (E o : clazz.getEnumConstants()) {
			if (((Enum) o).name().equalsIgnoreCase(name) || o.toString().equalsIgnoreCase(name)) return o;
		}
		return null;
	}

	/** The names of the constants. */
	@SuppressWarnings("rawtypes")
	public static List<String> toList(Class<?> clazz) {
		List<String> l = new ArrayList<String>();
		for (Object o : clazz.getEnumConstants()) l.add(((Enum) o).name());
		return l;
	}

	public static Set<String> toSet(Class<?> clazz) {
		return new LinkedHashSet<String>(toList(clazz));
	}
}
