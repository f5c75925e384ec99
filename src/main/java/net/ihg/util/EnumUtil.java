package net.ihg.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Enum constants by name. */
public class EnumUtil {

	/** The constant named s (exact, else ignoring case), or null. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Enum getEnumForString(Class clazz, String s) {
		if (s == null) return null;
		String name = s.trim();
		for (Object o : clazz.getEnumConstants()) {
			if (((Enum) o).name().equals(name)) return (Enum) o;
		}
		for (Object o : clazz.getEnumConstants()) {
			if (((Enum) o).name().equalsIgnoreCase(name) || o.toString().equalsIgnoreCase(name)) return (Enum) o;
		}
		return null;
	}

	public static <E> List<E> toList(Class<E> clazz) {
		return new ArrayList<E>(Arrays.asList(clazz.getEnumConstants()));
	}

	public static <E> Set<E> toSet(Class<E> clazz) {
		return new LinkedHashSet<E>(Arrays.asList(clazz.getEnumConstants()));
	}
}
