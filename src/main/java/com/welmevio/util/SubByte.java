package com.welmevio.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A view of length bytes of an array from offset (no copy): the base of the EPC and TID views
 * over a read's buffer. Hex output is upper case.
 */
public class SubByte {

	private static final byte[] HEX = "0123456789ABCDEF".getBytes();

	protected byte[] array;
	protected int offset;
	protected int length;

	public SubByte() {
	}

	public SubByte(byte[] array, int offset, int length) {
		load(array, offset, length);
	}

	/** Points the view at another slice. */
	public void load(byte[] array, int offset, int length) {
		this.array = array;
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void toByteArray(byte[] target) {
		System.arraycopy(array, offset, target, 0, length);
	}

	public void toByteArray(byte[] target, int targetOffset) {
		System.arraycopy(array, offset, target, targetOffset, length);
	}

	public byte[] createByteArray() {
		return Arrays.copyOfRange(array, offset, offset + length);
	}

	/** True when the view holds the same bytes as b from bOffset (length of the view). */
	public boolean compare(byte[] b, int bOffset, int len) {
		if (b == null || len != length || bOffset + len > b.length)
			return false;
		return Arrays.equals(array, offset, offset + length, b, bOffset, bOffset + len);
	}

	/** True when the view holds the same bytes as b from bOffset to its end. */
	public boolean compare(byte[] b, int bOffset) {
		return b != null && compare(b, bOffset, b.length - bOffset);
	}

	/** Adds one to the view as an unsigned big endian number. */
	public void increment() {
		increment(0, length);
	}

	/** Adds one to the bytes fromIndex (included) to toIndex (excluded) of the view, as a number. */
	public void increment(int fromIndex, int toIndex) {
		for (int i = offset + Math.min(toIndex, length) - 1; i >= offset + fromIndex; i--) {
			if (++array[i] != 0)
				break;
		}
	}

	public void toHexByteArray(byte[] out) {
		toHexByteArray(out, 0);
	}

	public void toHexByteArray(byte[] out, int outOffset) {
		BitUtil.toHexByteArray(array, offset, length, out, outOffset);
	}

	public int exportAsHexByteArray(OutputStream out) throws IOException {
		for (int i = offset; i < offset + length; i++) {
			out.write(HEX[(array[i] >> 4) & 0xF]);
			out.write(HEX[array[i] & 0xF]);
		}
		return length * 2;
	}

	public int exportAsHexByteArray(ByteBuffer buffer) throws IOException {
		for (int i = offset; i < offset + length; i++) {
			buffer.put(HEX[(array[i] >> 4) & 0xF]);
			buffer.put(HEX[array[i] & 0xF]);
		}
		return length * 2;
	}

	public int export(OutputStream out) throws IOException {
		out.write(array, offset, length);
		return length;
	}

	public int export(ByteBuffer buffer) throws IOException {
		buffer.put(array, offset, length);
		return length;
	}

	public String toHexString() {
		byte[] b = new byte[length * 2];
		toHexByteArray(b, 0);
		return new String(b);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SubByte))
			return false;
		SubByte s = (SubByte) o;
		return Arrays.equals(array, offset, offset + length, s.array, s.offset, s.offset + s.length);
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (int i = offset; i < offset + length; i++)
			h = 31 * h + array[i];
		return h;
	}

	@Override
	public String toString() {
		return toHexString();
	}
}
