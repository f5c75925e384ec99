package net.ihg.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/** Iterator helpers. */
public class IteratorUtil {

	private static final ClassLog log = ClassLogFactory.getLog(IteratorUtil.class);

	public static <T> List<T> listFromIterator(Iterator<T> it) {
		List<T> l = new ArrayList<T>();
		while (it != null && it.hasNext()) l.add(it.next());
		return l;
	}

	public static <T> Set<T> setFromIterator(Iterator<T> it) {
		Set<T> s = new LinkedHashSet<T>();
		while (it != null && it.hasNext()) s.add(it.next());
		return s;
	}

	/** The single element; null when there is none; IllegalStateException when there are more. */
	public static <T> T getTheOnlyOne(Iterator<T> it) {
		if (it == null || !it.hasNext()) return null;
		T t = it.next();
		if (it.hasNext()) throw new IllegalStateException("More than one element found");
		return t;
	}

	/** The first element (null when none), with a warning when there are more. */
	public static <T> T getTheOnlyOneWithWarning(Iterator<T> it) {
		if (it == null || !it.hasNext()) return null;
		T t = it.next();
		if (it.hasNext()) log.warn("More than one element found; using the first: " + t);
		return t;
	}
}
