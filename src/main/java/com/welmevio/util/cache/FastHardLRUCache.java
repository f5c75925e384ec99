/*
 * Keeps entries in an access-ordered LinkedHashMap, so each get or put moves its key to the end.
 * removeEldestEntry drops the head once the size passes maxSize. Expiry is lazy: an expired entry
 * keeps counting in size() and keySet() until get() finds it and removes it. Every method that
 * touches the map is synchronized on the cache.
 */
package com.welmevio.util.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ObjectCache;

/**
 * An ObjectCache of at most maxSize entries, all held strongly; the least recently used entry
 * goes first when it is full. Entries expire their life (ms) after they were put.
 */
public class FastHardLRUCache<K, V> implements ObjectCache<K, V> {

	private static final class Entry<V> {
		final V value;
		/**
		 * An absolute deadline in epoch milliseconds; Long.MAX_VALUE marks an entry that never
		 * expires.
		 */
		final long expires;

		Entry(V value, long expires) {
			this.value = value;
			this.expires = expires;
		}
	}

	private final int maxSize;
	private final long defaultLife;
	private final LinkedHashMap<K, Entry<V>> map;

	public FastHardLRUCache(int maxSize, long defaultLifeMs) {
		this.maxSize = maxSize;
		this.defaultLife = defaultLifeMs;
		this.map = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				return size() > FastHardLRUCache.this.maxSize;
			}
		};
	}

	private static boolean expired(Entry<?> e, long now) {
		return e.expires != Long.MAX_VALUE && now >= e.expires;
	}

	public synchronized V get(K key) {
		Entry<V> e = map.get(key);
		if (e == null)
			return null;
		if (expired(e, System.currentTimeMillis())) {
			map.remove(key);
			return null;
		}
		return e.value;
	}

	public V put(K key, V value) {
		return put(key, value, defaultLife);
	}

	public synchronized V put(K key, V value, long lifeMs) {
		// A non-positive lifeMs falls back to the default. For example, put(k, v, 0) with
		// defaultLife 5000 at time 1000 expires at 6000; if the default is also non-positive, the
		// entry never expires.
		long life = lifeMs > 0 ? lifeMs : defaultLife;
		Entry<V> old = map.put(key, new Entry<V>(value, life > 0 ? System.currentTimeMillis() + life : Long.MAX_VALUE));
		return old == null ? null : old.value;
	}

	public synchronized V remove(K key) {
		Entry<V> old = map.remove(key);
		return old == null ? null : old.value;
	}

	public boolean containsKey(K key) {
		// Goes through get(), so an expired entry counts as absent and is removed, and the lookup
		// also refreshes the key's LRU position.
		return get(key) != null;
	}

	public synchronized Set<K> keySet() {
		return new LinkedHashSet<K>(map.keySet());
	}

	public Set<K> softKeySet() {
		return Collections.emptySet();
	}

	public int hardSize() {
		// Reports the size limit, not how many entries are held.
		return maxSize;
	}

	public int softSize() {
		return 0;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public long getDefaultLife() {
		return defaultLife;
	}

	public synchronized long getLife(K key) {
		Entry<V> e = map.get(key);
		if (e == null)
			return -1;
		if (e.expires == Long.MAX_VALUE)
			return Long.MAX_VALUE;
		// An expired entry not yet removed reads 0 rather than a negative value; this lookup also
		// counts as an access for LRU order.
		return Math.max(0, e.expires - System.currentTimeMillis());
	}
}
