package com.welmevio.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A map keyed by time stamp, sorted by a TSComparator and holding at most maxSize entries:
 * adding beyond it drops the entry that sorts first (the oldest in ascending order).
 */
public class LimitedTsMap<V> extends TreeMap<Long, V> {

	private static final long serialVersionUID = 1L;

	/** Orders time stamps ascending, or descending when reverse. */
	public static class TSComparator implements Comparator<Long>, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean reverse;

		public TSComparator(boolean reverse) {
			this.reverse = reverse;
		}

		public int compare(Long a, Long b) {
			return reverse ? Long.compare(b, a) : Long.compare(a, b);
		}
	}

	private final int maxSize;

	public LimitedTsMap(int maxSize, TSComparator comparator) {
		super(comparator);
		this.maxSize = maxSize;
	}

	@Override
	public V put(Long key, V value) {
		V old = super.put(key, value);
		while (maxSize > 0 && size() > maxSize)
			pollFirstEntry();
		return old;
	}

	/** The value at position index in the map's order, or null. */
	public V getByIndex(int index) {
		if (index < 0 || index >= size())
			return null;
		Iterator<V> it = values().iterator();
		for (int i = 0; i < index; i++)
			it.next();
		return it.next();
	}
}
