package com.welmevio.util;

/**
 * Ring buffer of objects of fixed capacity. A negative index counts back from the newest entry
 * (-1 is the newest), one from 0 counts from the oldest; an add beyond the capacity overwrites the
 * oldest.
 */
public class CyclicArray<T> {

	private final Object[] data;
	private int head = -1;
	private int size;

	public CyclicArray(int maxSize) {
		data = new Object[Math.max(1, maxSize)];
	}

	public void add(T value) {
		head = (head + 1) % data.length;
		data[head] = value;
		if (size < data.length)
			size++;
	}

	@SuppressWarnings("unchecked")
	public T get(int relative) {
		if (size == 0)
			return null;
		int i = relative < 0 ? head + 1 + relative : head - size + 1 + relative;
		return (T) data[Math.floorMod(i, data.length)];
	}

	/** length entries from relative index start, towards newer ones. */
	public Object[] get(int start, int length) {
		Object[] r = new Object[Math.max(0, Math.min(length, size))];
		for (int i = 0; i < r.length; i++)
			r[i] = get(start + i);
		return r;
	}

	public int getSize() {
		return size;
	}

	public int getMaxSize() {
		return data.length;
	}

	public void clear() {
		java.util.Arrays.fill(data, null);
		head = -1;
		size = 0;
	}
}
