package com.welmevio.util.collections;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ValueCache;

/**
 * A cache whose entries expire a time to live (nanoseconds, default or per entry) after they
 * were put. byte[] keys compare by content. An expired entry is no longer returned by get, but
 * stays (with a negative life) until it is replaced or removed, so that callers can still see
 * which keys expired; when the cache outgrows its capacity, entries expired for longer than the
 * default life are dropped.
 */
public class Z0ValueExpireCache<K, V> implements ValueCache<K, V> {

	protected static final class Entry<V> {
		final Object key;
		V value;
		long expiresNs;

		Entry(Object key, V value, long expiresNs) {
			this.key = key;
			this.value = value;
			this.expiresNs = expiresNs;
		}
	}

	private static final class ArrayKey {
		final byte[] b;

		ArrayKey(byte[] b) {
			this.b = b;
		}

		public boolean equals(Object o) {
			return o instanceof ArrayKey && Arrays.equals(b, ((ArrayKey) o).b);
		}

		public int hashCode() {
			return Arrays.hashCode(b);
		}
	}

	protected final HashMap<Object, Entry<V>> map;
	private final long defaultLifeNs;
	private final int capacity;

	public Z0ValueExpireCache(int capacity, long defaultLifeNs) {
		if (defaultLifeNs < 0)
			throw new IllegalArgumentException("negative ttl: " + defaultLifeNs);
		this.capacity = Math.max(16, capacity);
		this.defaultLifeNs = defaultLifeNs;
		this.map = new HashMap<Object, Entry<V>>(this.capacity * 2);
	}

	protected static Object wrap(Object key) {
		return key instanceof byte[] ? new ArrayKey(((byte[]) key).clone()) : key;
	}

	private static Object lookup(Object key) {
		return key instanceof byte[] ? new ArrayKey((byte[]) key) : key;
	}

	@SuppressWarnings("unchecked")
	protected K unwrap(Object key) {
		return (K) (key instanceof ArrayKey ? ((ArrayKey) key).b : key);
	}

	protected Entry<V> entry(Object key) {
		return map.get(lookup(key));
	}

	protected static boolean alive(Entry<?> e, long now) {
		return e != null && e.expiresNs - now > 0;
	}

	public long getDefaultLife() {
		return defaultLifeNs;
	}

	/** The value, or null when the key is missing or expired. */
	public synchronized V get(K key) {
		Entry<V> e = entry(key);
		return alive(e, System.nanoTime()) ? e.value : null;
	}

	public synchronized boolean containsKey(K key) {
		return alive(entry(key), System.nanoTime());
	}

	/** Puts with the default life; returns the live value replaced, or null. */
	public V put(K key, V value) {
		return put(key, value, defaultLifeNs);
	}

	/** Puts with its own life in ns (0 or less: the default life). */
	public synchronized V put(K key, V value, long lifeNs) {
		long now = System.nanoTime();
		long life = lifeNs > 0 ? lifeNs : defaultLifeNs;
		Entry<V> e = entry(key);
		if (e != null) {
			V old = alive(e, now) ? e.value : null;
			e.value = value;
			e.expiresNs = now + life;
			return old;
		}
		if (map.size() >= capacity)
			purge(now);
		Object k = wrap(key);
		map.put(k, new Entry<V>(k, value, now + life));
		return null;
	}

	public void putReturnNull(K key, V value) {
		put(key, value);
	}

	/** Puts only when there is no live value; returns that live value, or null when it put. */
	public synchronized V putIfAbsent(K key, V value) {
		Entry<V> e = entry(key);
		if (alive(e, System.nanoTime()))
			return e.value;
		put(key, value);
		return null;
	}

	/** Removes the key; returns its value (even when expired), or null. */
	public synchronized V remove(K key) {
		Entry<V> e = map.remove(lookup(key));
		return e == null ? null : e.value;
	}

	/**
	 * Life left in ns at time now (System.nanoTime()): positive while alive, negative once
	 * expired; -1 when the key is not held.
	 */
	public synchronized long getLife(K key, long now) {
		Entry<V> e = entry(key);
		if (e == null)
			return -1;
		long life = e.expiresNs - now;
		return life == -1 ? -2 : life;
	}

	public long getLife(K key) {
		return getLife(key, System.nanoTime());
	}

	/** Every key held, expired ones included (a copy). */
	public synchronized Set<K> keySet() {
		Set<K> s = new LinkedHashSet<K>();
		for (Object k : map.keySet())
			s.add(unwrap(k));
		return s;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	/** Drops the entries expired for longer than the default life. */
	private void purge(long now) {
		for (Iterator<Map.Entry<Object, Entry<V>>> it = map.entrySet().iterator(); it.hasNext();) {
			if (now - it.next().getValue().expiresNs > defaultLifeNs)
				it.remove();
		}
	}
}
