package com.welmevio.util.collections;

import java.util.concurrent.TimeUnit;

/**
 * Expiring cache of objects by byte[] key (content compared).
 */
public class Z0ByteObjectValueExpireCache<V> extends Z0ValueExpireCache<byte[], V> {

	public Z0ByteObjectValueExpireCache(int capacity, long ttlNs) {
		super(capacity, ttlNs);
	}

	public static class Builder {
		private int maxCapacity = 1024;
		private long ttlNs = TimeUnit.SECONDS.toNanos(60);

		public Builder withMaxCapacity(int value) {
			maxCapacity = value;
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

		@SuppressWarnings("rawtypes")
		public Z0ByteObjectValueExpireCache build() {
			return new Z0ByteObjectValueExpireCache(maxCapacity, ttlNs);
		}
	}
}
