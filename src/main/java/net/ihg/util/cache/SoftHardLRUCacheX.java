/*
 * Keeps entries in two access-ordered maps: a strong one capped at hardSize and, behind it, soft
 * references capped at softSize. Every lookup goes through entry(), which moves a softly held
 * entry back into the strong map, and every store goes through insert(), which pushes the eldest
 * strong entries into the soft map and drops the eldest soft ones. Expiry is in milliseconds and
 * is checked on access.
 */
package net.ihg.util.cache;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;

/**
 * LRU cache with expiring entries: the hardSize most recently used entries are held strongly;
 * entries pushed out of them are kept through soft references (the memory manager may drop
 * them) up to softSize more. With hardSize 0, softSize entries are held strongly. refreshOnGet
 * restarts an entry's life on every get.
 * <p>
 * Configured by alias: softSize, hardSize, life (ms), refreshOnGet.
 */
public class SoftHardLRUCacheX<K, V> extends InitializableBase implements ObjectCache<K, V> {

	private static final class Entry<V> {
		final V value;
		long expires;
		final long life;

		Entry(V value, long life) {
			this.value = value;
			this.life = life;
			// A life of 0 or less never expires, since Long.MAX_VALUE is never below the clock;
			// life 60000 set at time T expires at T + 60000.
			this.expires = life > 0 ? System.currentTimeMillis() + life : Long.MAX_VALUE;
		}
	}

	private int softSize;
	private int hardSize;
	private long defaultLife;
	private boolean refreshOnGet;

	private LinkedHashMap<K, Entry<V>> hard;
	private LinkedHashMap<K, SoftReference<Entry<V>>> soft;

	public SoftHardLRUCacheX() {
		this(1000, 1000, 0L, false);
	}

	public SoftHardLRUCacheX(int softSize, int hardSize, long defaultLife, boolean refreshOnGet) {
		configure(softSize, hardSize, defaultLife, refreshOnGet);
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		configure(ch.getInt("softSize", 1000), ch.getInt("hardSize", 1000), ch.getLong("life", 0L),
				ch.getBoolean("refreshOnGet", false));
	}

	private synchronized void configure(int softSize, int hardSize, long defaultLife, boolean refreshOnGet) {
		// A missing strong tier takes the other's size: (1000, 0) becomes hardSize 1000 and
		// softSize 0, so nothing is held softly.
		if (hardSize <= 0) {
			hardSize = softSize;
			softSize = 0;
		}
		this.softSize = softSize;
		this.hardSize = hardSize;
		this.defaultLife = defaultLife;
		this.refreshOnGet = refreshOnGet;
		// With access order (the true flag), get and put move a key to the end, so the first key
		// iterated is the least recently used.
		this.hard = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true);
		this.soft = new LinkedHashMap<K, SoftReference<Entry<V>>>(16, 0.75f, true);
	}

	private Entry<V> entry(K key) {
		Entry<V> e = hard.get(key);
		if (e == null) {
			SoftReference<Entry<V>> r = soft.remove(key);
			e = r == null ? null : r.get();
			if (e != null) insert(key, e);
		}
		// An expired entry is dropped and reported as absent; one found in the soft map has
		// already left it.
		if (e != null && e.expires < System.currentTimeMillis()) {
			hard.remove(key);
			return null;
		}
		return e;
	}

	private void insert(K key, Entry<V> e) {
		hard.put(key, e);
		// With hardSize 2 and softSize 1, storing a, b, c moves a to the soft map; storing d then
		// moves b there and drops a.
		while (hard.size() > hardSize) {
			Iterator<Map.Entry<K, Entry<V>>> it = hard.entrySet().iterator();
			Map.Entry<K, Entry<V>> eldest = it.next();
			it.remove();
			if (softSize > 0) soft.put(eldest.getKey(), new SoftReference<Entry<V>>(eldest.getValue()));
		}
		while (soft.size() > softSize) {
			Iterator<K> it = soft.keySet().iterator();
			it.next();
			it.remove();
		}
	}

	public synchronized V get(K key) {
		Entry<V> e = entry(key);
		if (e == null) return null;
		if (refreshOnGet && e.life > 0) e.expires = System.currentTimeMillis() + e.life;
		return e.value;
	}

	public V put(K key, V value) {
		return put(key, value, 0L);
	}

	public synchronized V put(K key, V value, long lifeMs) {
		Entry<V> old = entry(key);
		soft.remove(key);
		insert(key, new Entry<V>(value, lifeMs > 0 ? lifeMs : defaultLife));
		return old == null ? null : old.value;
	}

	public synchronized V remove(K key) {
		Entry<V> old = entry(key);
		hard.remove(key);
		soft.remove(key);
		return old == null ? null : old.value;
	}

	public synchronized boolean containsKey(K key) {
		return entry(key) != null;
	}

	/** The keys of the entries still alive. */
	public synchronized Set<K> keySet() {
		// Iterates the maps directly rather than through entry(), so listing keys neither reorders
		// nor promotes entries; strong keys come first, then soft ones.
		Set<K> keys = new LinkedHashSet<K>();
		long now = System.currentTimeMillis();
		for (Map.Entry<K, Entry<V>> e : hard.entrySet()) {
			if (e.getValue().expires >= now) keys.add(e.getKey());
		}
		for (Map.Entry<K, SoftReference<Entry<V>>> e : soft.entrySet()) {
			Entry<V> en = e.getValue().get();
			if (en != null && en.expires >= now) keys.add(e.getKey());
		}
		return keys;
	}

	public synchronized Set<K> softKeySet() {
		Set<K> keys = new LinkedHashSet<K>();
		long now = System.currentTimeMillis();
		for (Map.Entry<K, SoftReference<Entry<V>>> e : soft.entrySet()) {
			Entry<V> en = e.getValue().get();
			if (en != null && en.expires >= now) keys.add(e.getKey());
		}
		return keys;
	}

	public int hardSize() {
		return hardSize;
	}

	public int softSize() {
		return softSize;
	}

	public synchronized int size() {
		// Counts only live entries by building the whole key set.
		return keySet().size();
	}

	public synchronized void clear() {
		hard.clear();
		soft.clear();
	}

	public long getDefaultLife() {
		return defaultLife;
	}

	public synchronized long getLife(K key) {
		Entry<V> e = entry(key);
		if (e == null) return -1;
		// Remaining life in milliseconds: -1 for a missing or expired key, Long.MAX_VALUE for one
		// that never expires.
		return e.expires == Long.MAX_VALUE ? Long.MAX_VALUE : e.expires - System.currentTimeMillis();
	}
}
