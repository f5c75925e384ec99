/*
 * Wraps each byte[] key in ArrayKey before every lookup in an inner HashMap, which gives it
 * content equality and a content hash; other keys pass through unchanged. entrySet() unwraps the
 * keys again, so callers see byte arrays. AbstractMap builds keySet, values, containsValue and
 * putAll on that entry set.
 */
package com.welmevio.util.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map whose byte[] keys compare by content (other keys by equals), so that two arrays
 * holding the same EPC find the same entry.
 */
public class Object2ObjectHashMap<K, V> extends AbstractMap<K, V> {

	private final HashMap<Object, V> map;

	public Object2ObjectHashMap() {
		map = new HashMap<Object, V>();
	}

	public Object2ObjectHashMap(int initialCapacity, float loadFactor) {
		map = new HashMap<Object, V>(initialCapacity, loadFactor);
	}

	private static final class ArrayKey {
		final byte[] b;

		ArrayKey(byte[] b) {
			// The array is held, not copied. Changing its contents after put changes its hash, and
			// the entry can then no longer be found.
			this.b = b;
		}

		public boolean equals(Object o) {
			return o instanceof ArrayKey && Arrays.equals(b, ((ArrayKey) o).b);
		}

		public int hashCode() {
			return Arrays.hashCode(b);
		}
	}

	private static Object wrap(Object key) {
		return key instanceof byte[] ? new ArrayKey((byte[]) key) : key;
	}

	@SuppressWarnings("unchecked")
	private static <K> K unwrap(Object key) {
		// Yields the array instance first stored for that content, since HashMap keeps the
		// existing key when a value is replaced.
		return (K) (key instanceof ArrayKey ? ((ArrayKey) key).b : key);
	}

	@Override
	public V get(Object key) {
		return map.get(wrap(key));
	}

	@Override
	public V put(K key, V value) {
		return map.put(wrap(key), value);
	}

	@Override
	public V remove(Object key) {
		return map.remove(wrap(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(wrap(key));
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			public int size() {
				return map.size();
			}

			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<Object, V>> it = map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Map.Entry<K, V> next() {
						final Map.Entry<Object, V> e = it.next();
						return new AbstractMap.SimpleEntry<K, V>(Object2ObjectHashMap.<K>unwrap(e.getKey()), e.getValue()) {
							private static final long serialVersionUID = 1L;

							// Writes through to the inner map's entry as well as this copy, so
							// setValue during iteration changes the map itself.
							public V setValue(V value) {
								super.setValue(value);
								return e.setValue(value);
							}
						};
					}

					public void remove() {
						// Removes from the inner map, which is what lets removal through
						// AbstractMap's keySet and values views work.
						it.remove();
					}
				};
			}
		};
	}
}
