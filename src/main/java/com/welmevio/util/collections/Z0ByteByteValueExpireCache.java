package com.welmevio.util.collections;

import java.util.concurrent.TimeUnit;

/**
 * Expiring cache of byte[] values by byte[] key (content compared).
 */
public class Z0ByteByteValueExpireCache extends Z0ValueExpireCache<byte[], byte[]> {

	public Z0ByteByteValueExpireCache(int capacity, long ttlNs) {
		super(capacity, ttlNs);
	}

	/** The value is copied: callers hand in buffers they reuse for the next read. */
	@Override
	public byte[] put(byte[] key, byte[] value, long lifeNs) {
		return super.put(key, value == null ? null : value.clone(), lifeNs);
	}

	public static class Builder {
		private int initialCapacity = 1024;
		private long ttlNs = TimeUnit.SECONDS.toNanos(60);

		public Builder withInitialCapacity(int value) {
			initialCapacity = value;
			return this;
		}

		public Builder withTTLNS(long value) {
			ttlNs = value;
			return this;
		}

		/** Keys are always copied on insertion; kept for configuration compatibility. */
		public Builder doReuseKeys(boolean value) {
			return this;
		}

		public Builder doReuseObjects(boolean value) {
			return this;
		}

		public Z0ByteByteValueExpireCache build() {
			return new Z0ByteByteValueExpireCache(initialCapacity, ttlNs);
		}
	}
}
