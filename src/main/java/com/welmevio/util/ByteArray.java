package com.welmevio.util;

import java.util.Arrays;

/**
 * A byte buffer written in sequence (setu8, setu16... append at writeIndex, big endian) and read
 * at absolute offsets (getu8at, getu16at...). data is the buffer itself.
 */
public class ByteArray {

	private static final int DEFAULT_SIZE = 1024;

	public byte[] data;
	public int writeIndex;

	public ByteArray() {
		this(DEFAULT_SIZE);
	}

	public ByteArray(int size) {
		data = new byte[size];
	}

	/** Wraps data, the first length bytes of it already written. */
	public ByteArray(byte[] data, int length) {
		this.data = data;
		this.writeIndex = length;
	}

	public void clear() {
		writeIndex = 0;
		Arrays.fill(data, (byte) 0);
	}

	private void put(long value, int bytes) {
		for (int i = bytes - 1; i >= 0; i--)
			data[writeIndex++] = (byte) (value >>> (i * 8));
	}

	public void setu8(int value) {
		put(value, 1);
	}

	public void setu16(int value) {
		put(value, 2);
	}

	public void setu32(long value) {
		put(value, 4);
	}

	public void setu64(long value) {
		put(value, 8);
	}

	public void setBytes(byte[] b) {
		System.arraycopy(b, 0, data, writeIndex, b.length);
		writeIndex += b.length;
	}

	/** Copies length bytes of b from offset to data at index (writeIndex is not moved). */
	public void setBytes(int index, byte[] b, int offset, int length) {
		System.arraycopy(b, offset, data, index, length);
	}

	private long get(int index, int bytes, boolean littleEndian) {
		long v = 0;
		for (int i = 0; i < bytes; i++)
			v = (v << 8) | (data[littleEndian ? index + bytes - 1 - i : index + i] & 0xFF);
		return v;
	}

	public int getu8at(int index) {
		return data[index] & 0xFF;
	}

	public int getu16at(int index) {
		return (int) get(index, 2, false);
	}

	public long getu32at(int index) {
		return get(index, 4, false);
	}

	public long getu64at(int index) {
		return get(index, 8, false);
	}

	public long getu64at(int index, boolean littleEndian) {
		return get(index, 8, littleEndian);
	}

	public byte[] getBytes(int index, int length) {
		return Arrays.copyOfRange(data, index, index + length);
	}
}
