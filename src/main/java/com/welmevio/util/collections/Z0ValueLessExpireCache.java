package com.welmevio.util.collections;

import java.util.Iterator;

/**
 * An expiring set: a key counts as held for the time to live after it was added.
 */
public class Z0ValueLessExpireCache<K> implements Iterable<K> {

	private final Z0ValueExpireCache<K, Boolean> cache;

	public Z0ValueLessExpireCache(int capacity, long ttlNs) {
		cache = new Z0ValueExpireCache<K, Boolean>(capacity, ttlNs);
	}

	/** Adds or refreshes the key; true when it was not held (or had expired). */
	public boolean add(K key) {
		return cache.put(key, Boolean.TRUE) == null;
	}

	public boolean contains(K key) {
		return cache.containsKey(key);
	}

	/** The keys still alive (a snapshot). */
	public Iterator<K> iterator() {
		java.util.List<K> l = new java.util.ArrayList<K>();
		for (K k : cache.keySet())
			if (cache.containsKey(k))
				l.add(k);
		return l.iterator();
	}

	public void clear() {
		cache.clear();
	}
}
