// Stand-in for kanzi.function.ZLT (the kanzi compression library, not served by any registry):
// the zero length transform, which replaces each run of zero bytes by a zero followed by the
// run's length (1 to 255); other bytes pass unchanged.
package kanzi.function;

import kanzi.IndexedByteArray;

public class ZLT {

	private int size;

	/** The number of bytes the next forward call transforms, from source.index on. */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Transforms size bytes of source into destination and moves both indexes past what they
	 * used. Returns false if destination has no room for the result.
	 */
	public boolean forward(IndexedByteArray source, IndexedByteArray destination) {
		byte[] src = source.array;
		byte[] dst = destination.array;
		int i = source.index;
		int d = destination.index;
		int end = Math.min(src.length, i + Math.max(size, 0));
		while (i < end) {
			if (d >= dst.length) return false;
			if (src[i] != 0) {
				dst[d++] = src[i++];
				continue;
			}
			int run = 0;
			while (i < end && src[i] == 0 && run < 255) {
				i++;
				run++;
			}
			if (d + 2 > dst.length) return false;
			dst[d++] = 0;
			dst[d++] = (byte) run;
		}
		source.index = i;
		destination.index = d;
		return true;
	}
}
