package com.welmevio.util.hashing;

/**
 * Non cryptographic hashes: FNV-1a over arrays and a 64 bit mixer to combine values.
 */
public class HashUtil {

	private static final long FNV_OFFSET = 0xcbf29ce484222325L;
	private static final long FNV_PRIME = 0x100000001b3L;

	private HashUtil() {
	}

	public static long hash(byte[] b) {
		return b == null ? 0 : hash(b, 0, b.length);
	}

	public static long hash(byte[] b, int offset, int length) {
		long h = FNV_OFFSET;
		for (int i = offset; i < offset + length; i++) {
			h ^= b[i] & 0xFF;
			h *= FNV_PRIME;
		}
		return h;
	}

	public static long hash(char[] c) {
		if (c == null)
			return 0;
		long h = FNV_OFFSET;
		for (char x : c) {
			h ^= x;
			h *= FNV_PRIME;
		}
		return h;
	}

	/** Combines the values into one 64 bit hash; the order matters. */
	public static long hash64(long... values) {
		long h = FNV_OFFSET;
		for (long v : values)
			h = mix(h ^ mix(v)) * FNV_PRIME;
		return mix(h);
	}

	public static int hash32(int a, long b) {
		long h = hash64(a, b);
		return (int) (h ^ (h >>> 32));
	}

	private static long mix(long z) {
		z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
		z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
		return z ^ (z >>> 33);
	}
}
