package net.ihg.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Set helpers. */
public class SetUtil {

	/** A copy that can be iterated while the original changes (copied under its lock). */
	public static <T> Set<T> cloneSet(Collection<T> c) {
		if (c == null) return new LinkedHashSet<T>();
		synchronized (c) {
			return new LinkedHashSet<T>(c);
		}
	}

	@SafeVarargs
	public static <T> Set<T> toSet(T... items) {
		return new LinkedHashSet<T>(Arrays.asList(items));
	}
}
