package com.welmevio.util.collections;

import java.util.Set;

import net.ihg.util.ValueCache;

/**
 * Expiring cache of long values by byte[] key (content compared); a missing or expired key
 * reads as the missing value given at construction (also as a ValueCache).
 */
public class Z0ByteLongValueExpireCache implements ValueCache<byte[], Long> {

	private final Z0ValueExpireCache<byte[], Long> cache;
	private final long missingValue;

	public Z0ByteLongValueExpireCache(int capacity, long ttlNs, float loadFactor, long missingValue) {
		this.cache = new Z0ValueExpireCache<byte[], Long>(capacity, ttlNs);
		this.missingValue = missingValue;
	}

	public Long get(byte[] key) {
		Long v = cache.get(key);
		return v == null ? missingValue : v;
	}

	/** Puts with the default life; returns the live value replaced, or the missing value. */
	public Long put(byte[] key, Long value) {
		Long old = cache.put(key, value);
		return old == null ? missingValue : old;
	}

	public Long put(byte[] key, long value, long lifeNs) {
		Long old = cache.put(key, value, lifeNs);
		return old == null ? missingValue : old;
	}

	public Long remove(byte[] key) {
		Long old = cache.remove(key);
		return old == null ? missingValue : old;
	}

	public Long putIfAbsent(byte[] key, Long value) {
		return cache.putIfAbsent(key, value);
	}

	public boolean containsKey(byte[] key) {
		return cache.containsKey(key);
	}

	/** Life left in ns (negative once expired), -1 when the key is not held. */
	public long getLife(byte[] key) {
		return cache.getLife(key);
	}

	public long getDefaultLife() {
		return cache.getDefaultLife();
	}

	public Set<byte[]> keySet() {
		return cache.keySet();
	}

	public int size() {
		return cache.size();
	}

	public void clear() {
		cache.clear();
	}
}
