/*
 * Forwards every call to the wrapped cache. Only the two put methods first call cleanIfDue(), so a
 * cache that is only read is never swept.
 */
package com.welmevio.util.cache;

import java.util.Set;

import net.ihg.util.ObjectCache;

/**
 * Wraps an ObjectCache and, at most once every period ms (checked on put), removes the entries
 * whose life has run out, so that expired entries do not pile up.
 */
public class SelfCleaningObjectCache<K, V> implements ObjectCache<K, V> {

	private final ObjectCache<K, V> cache;
	private final long periodMs;
	private long lastClean = System.currentTimeMillis();

	public SelfCleaningObjectCache(ObjectCache<K, V> cache, long periodMs) {
		this.cache = cache;
		this.periodMs = periodMs;
	}

	private void cleanIfDue() {
		long now = System.currentTimeMillis();
		// Only the time check and update are locked. The first caller past the period claims the
		// sweep and the others return at once, while the scan itself runs outside the lock.
		synchronized (this) {
			if (now - lastClean < periodMs)
				return;
			lastClean = now;
		}
		for (K k : cache.keySet()) {
			long life = cache.getLife(k);
			// Removes keys whose remaining life is zero or less; Long.MAX_VALUE marks an entry
			// that never expires.
			if (life != Long.MAX_VALUE && life <= 0)
				cache.remove(k);
		}
	}

	public V get(K key) {
		return cache.get(key);
	}

	public V put(K key, V value) {
		cleanIfDue();
		return cache.put(key, value);
	}

	public V put(K key, V value, long lifeMs) {
		cleanIfDue();
		return cache.put(key, value, lifeMs);
	}

	public V remove(K key) {
		return cache.remove(key);
	}

	public boolean containsKey(K key) {
		return cache.containsKey(key);
	}

	public Set<K> keySet() {
		return cache.keySet();
	}

	public Set<K> softKeySet() {
		return cache.softKeySet();
	}

	public int hardSize() {
		return cache.hardSize();
	}

	public int softSize() {
		return cache.softSize();
	}

	public int size() {
		return cache.size();
	}

	public void clear() {
		cache.clear();
	}

	public long getDefaultLife() {
		return cache.getDefaultLife();
	}

	public long getLife(K key) {
		return cache.getLife(key);
	}
}
