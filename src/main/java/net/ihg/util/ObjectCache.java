package net.ihg.util;

import java.util.Set;

/** A cache whose entries expire after a life in milliseconds (0 or less: the cache's default life). */
public interface ObjectCache<K, V> {

	/** The value, or null when absent or expired. */
	V get(K key);

	/** Puts with the default life; returns the previous value. */
	V put(K key, V value);

	V put(K key, V value, long lifeMs);

	V remove(K key);

	boolean containsKey(K key);

	Set<K> keySet();

	/** The keys of the entries held only through soft references. */
	Set<K> softKeySet();

	/** How many entries are held strongly at most. */
	int hardSize();

	/** How many more entries are held through soft references at most. */
	int softSize();

	int size();

	void clear();

	/** The default life in ms (0: entries do not expire). */
	long getDefaultLife();

	/** The ms left before the entry expires; -1 when absent, Long.MAX_VALUE when it never expires. */
	long getLife(K key);
}
