package com.welmevio.util.collections;

import com.welmevio.util.objects.TriConsumer;

import java.util.ArrayList;
import java.util.List;

import net.ihg.util.log.ClassLog;

/**
 * Expiring cache of objects by byte[] key whose empty values come from allocateObject().
 */
public abstract class Z0ByteObjectFactoryValueExpireCache<V> extends Z0ValueExpireCache<byte[], V> {

	private static final ClassLog log = ClassLog.getClassLog(Z0ByteObjectFactoryValueExpireCache.class);

	public Z0ByteObjectFactoryValueExpireCache(int capacity, long ttlNs, float loadFactor) {
		super(capacity, ttlNs);
	}

	/** A new empty value. */
	public abstract V allocateObject();

	/** Clears a value of an expired entry before it is reused. */
	public void resetObject(V value) {
	}

	/** The live value of the key, else an empty one: an expired one reset, or a new one (not put: the caller puts it). */
	public V getOrEmpty(byte[] key) {
		Entry<V> e;
		V v;
		synchronized (this) {
			e = entry(key);
			if (alive(e, System.nanoTime()))
				return e.value;
			v = e == null ? null : e.value;
			if (v != null)
				e.value = null;
		}
		if (v == null)
			return allocateObject();
		resetObject(v);
		return v;
	}

	/** Calls the consumer with each key, value and whether it has expired. */
	public void forEachEntry(TriConsumer<byte[], V, Boolean> consumer) {
		List<Object[]> entries = new ArrayList<Object[]>();
		long now = System.nanoTime();
		synchronized (this) {
			for (Entry<V> e : map.values())
				entries.add(new Object[] { e, !alive(e, now) });
		}
		for (Object[] o : entries) {
			@SuppressWarnings("unchecked")
			Entry<V> e = (Entry<V>) o[0];
			consumer.accept(unwrap(e.key), e.value, (Boolean) o[1]);
		}
	}

	/** Logs the number of entries, live and expired; verbose adds each key's life. */
	public void status(boolean verbose) {
		long now = System.nanoTime();
		int live = 0, n = 0;
		StringBuilder sb = new StringBuilder();
		for (byte[] k : keySet()) {
			long life = getLife(k, now);
			n++;
			if (life > 0)
				live++;
			if (verbose)
				sb.append(net.ihg.util.HexStringX.printHex(k)).append(':').append(life / 1000000).append("ms,");
		}
		log.info("cache entries: " + n + " live: " + live + (verbose ? " " + sb : ""));
	}
}
