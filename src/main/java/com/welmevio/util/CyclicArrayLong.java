package com.welmevio.util;

/**
 * Ring buffer of longs of fixed capacity. Indexes are relative to the newest entry: get(0) is
 * the newest, get(-1) the one before, get(-(getSize()-1)) the oldest held; an add beyond the
 * capacity overwrites the oldest.
 */
public class CyclicArrayLong {

	private final long[] data;
	private int head = -1;
	private int size;

	public CyclicArrayLong(int maxSize) {
		data = new long[Math.max(1, maxSize)];
	}

	public void add(long value) {
		head = (head + 1) % data.length;
		data[head] = value;
		if (size < data.length)
			size++;
	}

	private int index(int relative) {
		if (size == 0)
			throw new IndexOutOfBoundsException("empty");
		return Math.floorMod(head + relative, data.length);
	}

	public long get(int relative) {
		return data[index(relative)];
	}

	public void set(int relative, long value) {
		data[index(relative)] = value;
	}

	public int getSize() {
		return size;
	}

	public int getMaxSize() {
		return data.length;
	}

	public void clear() {
		head = -1;
		size = 0;
	}
}
