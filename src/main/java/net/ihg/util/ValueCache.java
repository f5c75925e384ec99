package net.ihg.util;

import java.util.Set;

/** A cache of values with a time to live in nanoseconds. */
public interface ValueCache<K, V> {

	V get(K key);

	V put(K key, V value);

	/** Puts unless present; returns the value present before, or null. */
	V putIfAbsent(K key, V value);

	boolean containsKey(K key);

	V remove(K key);

	Set<K> keySet();

	int size();

	void clear();

	/** The default time to live, in nanoseconds. */
	long getDefaultLife();
}
