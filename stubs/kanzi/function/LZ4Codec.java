// Stand-in for kanzi.function.LZ4Codec (the kanzi compression library, not served by any registry):
// compresses one block into the LZ4 block format (token, literals, 16-bit offset, match length),
// found greedily with a hash table of 4-byte sequences.
package kanzi.function;

import kanzi.IndexedByteArray;

public class LZ4Codec {

	private static final int MIN_MATCH = 4;
	private static final int LAST_LITERALS = 5;
	private static final int MF_LIMIT = 12;
	private static final int HASH_LOG = 12;
	private static final int MAX_OFFSET = 65535;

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
		if (end > src.length || dst.length - destination.index < count + count / 255 + 16) return false;
		int[] table = new int[1 << HASH_LOG];
		java.util.Arrays.fill(table, -1);
		int anchor = start;
		int d = destination.index;
		int i = start;
		int matchLimit = end - LAST_LITERALS;
		while (count >= MF_LIMIT && i < end - MF_LIMIT) {
			int h = hash(src, i);
			int ref = table[h];
			table[h] = i;
			if (ref < 0 || i - ref > MAX_OFFSET || !same4(src, ref, i)) {
				i++;
				continue;
			}
			int len = MIN_MATCH;
			while (i + len < matchLimit && src[ref + len] == src[i + len]) len++;
			d = writeSequence(dst, d, src, anchor, i - anchor, i - ref, len);
			i += len;
			anchor = i;
		}
		d = writeLastLiterals(dst, d, src, anchor, end - anchor);
		source.index = end;
		destination.index = d;
		return true;
	}

	private static int hash(byte[] b, int i) {
		return (read4(b, i) * -1640531535) >>> (32 - HASH_LOG);
	}

	private static int read4(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
	}

	private static boolean same4(byte[] b, int i, int j) {
		return read4(b, i) == read4(b, j);
	}

	private static int writeLength(byte[] dst, int d, int len) {
		while (len >= 255) {
			dst[d++] = (byte) 255;
			len -= 255;
		}
		dst[d++] = (byte) len;
		return d;
	}

	private static int writeSequence(byte[] dst, int d, byte[] src, int lit, int litLen, int offset, int matchLen) {
		int ml = matchLen - MIN_MATCH;
		int token = d++;
		dst[token] = (byte) ((Math.min(litLen, 15) << 4) | Math.min(ml, 15));
		if (litLen >= 15) d = writeLength(dst, d, litLen - 15);
		System.arraycopy(src, lit, dst, d, litLen);
		d += litLen;
		dst[d++] = (byte) offset;
		dst[d++] = (byte) (offset >>> 8);
		if (ml >= 15) d = writeLength(dst, d, ml - 15);
		return d;
	}

	private static int writeLastLiterals(byte[] dst, int d, byte[] src, int lit, int litLen) {
		dst[d++] = (byte) (Math.min(litLen, 15) << 4);
		if (litLen >= 15) d = writeLength(dst, d, litLen - 15);
		System.arraycopy(src, lit, dst, d, litLen);
		return d + litLen;
	}
}
