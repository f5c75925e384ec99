// Stand-in for kanzi.IndexedByteArray (the kanzi compression library, not served by any registry):
// a byte array with a current position that the codecs read from and write to.
package kanzi;

public final class IndexedByteArray {

	public byte[] array;
	public int index;

	public IndexedByteArray(byte[] array, int index) {
		this.array = array;
		this.index = index;
	}
}
