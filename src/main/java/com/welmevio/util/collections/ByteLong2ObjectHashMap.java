package com.welmevio.util.collections;

import java.util.Arrays;

/**
 * Open addressing hash map whose key has two parts, a byte[] and a long, with linear probing
 * and no boxing. Subclasses supply the lookups for their own key types; this class keeps the
 * tables, growth, removal compaction and iteration.
 */
public class ByteLong2ObjectHashMap<V> {

	/** Receives each entry. */
	public interface EntryConsumer<V> {
		void accept(byte[] keyPartA, long keyPartB, V value);
	}

	/** Receives each entry; returning true removes it. */
	public interface EntryConsumerWithRemove<V> {
		boolean process(byte[] keyPartA, long keyPartB, V value);
	}

	protected final float loadFactor;
	protected final int maxCapacity;
	protected final boolean shouldAvoidAllocation;
	protected int resizeThreshold;
	protected int size;
	protected byte[][] keys1;
	protected long[] keys2;
	protected Object[] values;

	protected ByteLong2ObjectHashMap(int initialCapacity, int maxCapacity, float loadFactor, boolean shouldAvoidAllocation) {
		if (loadFactor <= 0 || loadFactor >= 1)
			throw new IllegalArgumentException("loadFactor must be in (0, 1): " + loadFactor);
		this.loadFactor = loadFactor;
		this.maxCapacity = maxCapacity;
		this.shouldAvoidAllocation = shouldAvoidAllocation;
		allocate(Integer.highestOneBit(Math.max(2, initialCapacity) * 2 - 1));
	}

	private void allocate(int capacity) {
		keys1 = new byte[capacity][];
		keys2 = new long[capacity];
		values = new Object[capacity];
		resizeThreshold = (int) (capacity * loadFactor);
	}

	/** Hash of a key; the default mixes the array content with the long. */
	protected long hash(byte[] keyPartA, long keyPartB) {
		long h = Arrays.hashCode(keyPartA) * 0x9E3779B97F4A7C15L + keyPartB;
		return h ^ (h >>> 29);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		if (size > 0) {
			Arrays.fill(values, null);
			if (!shouldAvoidAllocation)
				Arrays.fill(keys1, null);
			size = 0;
		}
	}

	/** Fails when the map already holds maxCapacity entries (no limit when it is below 1). */
	protected void checkCapacity() {
		if (maxCapacity > 0 && size >= maxCapacity)
			throw new IllegalStateException("Max capacity reached: " + maxCapacity);
	}

	/** Doubles the tables and rehashes every entry. */
	protected void increaseCapacity() {
		byte[][] oldKeys1 = keys1;
		long[] oldKeys2 = keys2;
		Object[] oldValues = values;
		allocate(values.length * 2);
		int mask = values.length - 1;
		for (int i = 0; i < oldValues.length; i++) {
			if (oldValues[i] != null) {
				int index = (int) (hash(oldKeys1[i], oldKeys2[i]) & mask);
				while (values[index] != null)
					index = ++index & mask;
				keys1[index] = oldKeys1[i];
				keys2[index] = oldKeys2[i];
				values[index] = oldValues[i];
			}
		}
	}

	/** After the slot at deleteIndex was emptied, moves later entries of its probe chain back. */
	protected void compactChain(int deleteIndex) {
		final int mask = values.length - 1;
		int index = deleteIndex;
		while (true) {
			index = ++index & mask;
			if (values[index] == null)
				break;
			int hashIndex = (int) (hash(keys1[index], keys2[index]) & mask);
			if ((index < hashIndex && (hashIndex <= deleteIndex || deleteIndex <= index))
					|| (hashIndex <= deleteIndex && deleteIndex <= index)) {
				byte[] k = keys1[deleteIndex];
				keys1[deleteIndex] = keys1[index];
				keys2[deleteIndex] = keys2[index];
				values[deleteIndex] = values[index];
				keys1[index] = k;
				values[index] = null;
				deleteIndex = index;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void forEach(EntryConsumer<V> consumer) {
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				consumer.accept(keys1[i], keys2[i], (V) values[i]);
	}

	/** Gives each value to the consumer. */
	@SuppressWarnings("unchecked")
	public void forEach(java.util.function.Consumer<V> consumer) {
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				consumer.accept((V) values[i]);
	}

	/** Visits every entry once; entries the consumer accepts for removal are removed. */
	@SuppressWarnings("unchecked")
	public void forEach(EntryConsumerWithRemove<V> consumer) {
		final int mask = values.length - 1;
		// start just after an empty slot so that no probe chain wraps past the end of the walk
		int start = 0;
		while (start < mask && values[start] != null)
			start++;
		int n = 0;
		while (n < values.length) {
			int i = (start + 1 + n) & mask;
			if (values[i] != null && consumer.process(keys1[i], keys2[i], (V) values[i])) {
				values[i] = null;
				size--;
				// compaction may move a not yet visited entry into slot i: look at it again
				Object[] before = values;
				compactChain(i);
				if (before == values && values[i] != null)
					continue;
			}
			n++;
		}
	}
}
