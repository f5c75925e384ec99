// Stand-in for kanzi.function.SnappyCodec (the kanzi compression library, not served by any registry):
// compresses one block into the Snappy format (varint length, then literal and copy elements),
// found greedily with a hash table of 4-byte sequences.
package kanzi.function;

import kanzi.IndexedByteArray;

public class SnappyCodec {

	private static final int HASH_LOG = 12;
	private static final int MAX_OFFSET = 65535;
	private static final int MAX_COPY = 64;

	private int size;

	/** The number of bytes the next forward call compresses, from source.index on. */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Compresses size bytes of source into destination and moves both indexes past what they used.
	 * Returns false if destination has no room for the result.
	 */
	public boolean forward(IndexedByteArray source, IndexedByteArray destination) {
		byte[] src = source.array;
		byte[] dst = destination.array;
		int count = Math.max(size, 0);
		int start = source.index;
		int end = start + count;
		if (end > src.length || dst.length - destination.index < 32 + count + count / 6) return false;
		int d = destination.index;
		for (int n = count; ; n >>>= 7) {
			if (n < 0x80) {
				dst[d++] = (byte) n;
				break;
			}
			dst[d++] = (byte) (n | 0x80);
		}
		int[] table = new int[1 << HASH_LOG];
		java.util.Arrays.fill(table, -1);
		int anchor = start;
		int i = start;
		while (i + 4 <= end) {
			int h = (read4(src, i) * 0x1e35a7bd) >>> (32 - HASH_LOG);
			int ref = table[h];
			table[h] = i;
			if (ref < 0 || i - ref > MAX_OFFSET || read4(src, ref) != read4(src, i)) {
				i++;
				continue;
			}
			int len = 4;
			while (i + len < end && src[ref + len] == src[i + len]) len++;
			d = writeLiteral(dst, d, src, anchor, i - anchor);
			int offset = i - ref;
			for (int left = len; left > 0; ) {
				int l = left > MAX_COPY ? (left - MAX_COPY < 4 ? left - 4 : MAX_COPY) : left;
				dst[d++] = (byte) (((l - 1) << 2) | 2);
				dst[d++] = (byte) offset;
				dst[d++] = (byte) (offset >>> 8);
				left -= l;
			}
			i += len;
			anchor = i;
		}
		d = writeLiteral(dst, d, src, anchor, end - anchor);
		source.index = end;
		destination.index = d;
		return true;
	}

	private static int read4(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
	}

	private static int writeLiteral(byte[] dst, int d, byte[] src, int from, int len) {
		if (len == 0) return d;
		int n = len - 1;
		if (n < 60) {
			dst[d++] = (byte) (n << 2);
		} else {
			int bytes = n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x1000000 ? 3 : 4;
			dst[d++] = (byte) ((59 + bytes) << 2);
			for (int k = 0; k < bytes; k++) dst[d++] = (byte) (n >>> (8 * k));
		}
		System.arraycopy(src, from, dst, d, len);
		return d + len;
	}
}
