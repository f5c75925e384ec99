/*
 * Open-addressing hash set of tag reads that stores only each read's EPC bytes (values1) and an
 * antenna code (values2) in parallel arrays, with a null EPC array marking an empty slot. add,
 * contains and remove hash the EPC and antenna code, mask the hash to the power-of-two table
 * length and probe linearly. When size passes capacity times load factor, the table doubles, and
 * rehash re-probes every stored pair into fresh arrays. Removal clears the slot and calls
 * compactChain so the probe sequences stay unbroken. Instances come from the Builder because the
 * constructor is private.
 */
package com.welmevio.util.collections;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.agrona.BitUtil;
import org.agrona.collections.CollectionUtil;

public final class TagDataXHashSet
    extends AbstractSet<TagDataX> {

  public static class Builder {

    private int initialCapacity = DEFAULT_INITIAL_CAPACITY;
    private float loadFactor = DEFAULT_LOAD_FACTOR;
    private boolean useAntenna = DEFAULT_USE_ANTENNA;

    public TagDataXHashSet build() {
      return new TagDataXHashSet(initialCapacity, loadFactor, useAntenna);
    }

    public Builder withInitialCapacity(int value) {
      initialCapacity = value;
      return this;
    }

    public Builder withLoadFactor(float value) {
      loadFactor = value;
      return this;
    }

    public Builder doUseAntenna(boolean value) {
      useAntenna = value;
      return this;
    }
  }

  public static final int DEFAULT_INITIAL_CAPACITY = 64;

  public static final float DEFAULT_LOAD_FACTOR = 0.5f;

  public static final boolean DEFAULT_USE_ANTENNA = Boolean.TRUE;

  private final float loadFactor;
  private int resizeThreshold;
  private int size;

  private byte[][] values1;
  private int[] values2;
  private final boolean useAntenna;

  private TagDataXHashSet(final int initialCapacity, final float loadFactor, boolean useAntenna) {
    CollectionUtil.validateLoadFactor(loadFactor);

    this.loadFactor = loadFactor;
    size = 0;

    // For example, an initialCapacity of 100 rounds up to 128, so with load factor 0.5 the table
    // grows when the 65th tag is added.
    final int capacity = BitUtil.findNextPositivePowerOfTwo(initialCapacity);
    resizeThreshold = (int) (capacity * loadFactor);

    values1 = new byte[capacity][];
    values2 = new int[capacity];

    this.useAntenna = useAntenna;
  }

  @Override
  public boolean add(TagDataX tag) {
    Objects.requireNonNull(tag);

    final int mask = values1.length - 1;
    final byte[][] values1 = this.values1;
    final int[] values2 = this.values2;
    // With useAntenna off this is 0 for every tag, so reads of one EPC on different antennas count
    // as one element.
    final int antenna = getValuePart2(tag);
    int index = hash(tag, antenna) & mask;

    while (null != values1[index]) {
      if (equals(values1[index], values2[index], tag, antenna)) {
        // A tag already present with the same EPC and antenna code leaves the set unchanged.
        return false;
      }
      index = next(index, mask);
    }

    // The probe stopped at an empty slot, so a new array of the EPC's length is made and the EPC
    // bytes are copied in; the tag object itself is not kept.
    if (values1[index] == null || values1[index].length != tag.getEPC().getLength()) {
      values1[index] = new byte[tag.getEPC().getLength()];
    }
    tag.getEPC().toByteArray(values1[index]);
    values2[index] = antenna;

    ++size;

    if (size > resizeThreshold) {
      increaseCapacity();
    }

    return true;
  }

  private boolean equals(byte[] storedEpc, int storedAntenna, TagDataX tag, int antenna) {
    return storedAntenna == antenna && tag.getEPC().compare(storedEpc, 0, tag.getEPC().getLength());
  }

  private int hash(TagDataX tag, int antenna) {
    return HashUtil.hash32(TagUtil.hash32(tag.getEPC(), tag.getEPC().getLength()), antenna);
  }

  private int hash(byte[] epc, int antenna) {
    return HashUtil.hash32(TagUtil.hash32(epc, epc.length), antenna);
  }

  /**
   * Packs the code as antenna | mux1 << 4 | mux2 << 8. For example, antenna 1, mux1 0 and mux2 2
   * give 1 | 0 | 512 = 513.
   */
  private int getValuePart2(TagDataX tag) {
    if (useAntenna)
      return tag.getAntenna() | (tag.getMux1() << 4) | (tag.getMux2() << 8);
    else
      return 0;
  }


  private int hash(final Object value) {
    if (value instanceof byte[]) {
      return (int) HashUtil.hash((byte[]) value);
    } else {
      return value.hashCode();
    }
  }

  private void increaseCapacity() {
    // Doubling past the largest int capacity overflows to a negative number, which is reported as
    // a full set.
    final int newCapacity = values1.length << 1;
    if (newCapacity < 0) {
      throw new IllegalStateException("Max capacity reached at size=" + size);
    }

    rehash(newCapacity);
  }

  private void rehash(final int newCapacity) {
    final int mask = newCapacity - 1;
    resizeThreshold = (int) (newCapacity * loadFactor);

    final byte[][] tempValues1 = new byte[newCapacity][];
    final int[] tempValues2 = new int[newCapacity];

    // Stored pairs are re-placed from their EPC bytes and antenna code under the new mask; the
    // byte arrays are moved, not copied.
    for (int i = 0, n = values1.length; i < n; i++) {
      final byte[] value = values1[i];
      if (value != null) {
        int newHash = hash(value, values2[i]) & mask;
        while (null != tempValues1[newHash]) {
          newHash = ++newHash & mask;
        }

        tempValues1[newHash] = value;
        tempValues2[newHash] = values2[i];
      }
    }

    values1 = tempValues1;
    values2 = tempValues2;
  }

  @Override
  public boolean remove(final Object value) {
    Objects.requireNonNull(value);

    if (!(value instanceof TagDataX)) {
      return false;
    }
    TagDataX tag = (TagDataX) value;

    final int mask = values1.length - 1;
    final byte[][] values1 = this.values1;
    final int[] values2 = this.values2;
    final int antenna = getValuePart2(tag);
    int index = hash(tag, antenna) & mask;

    while (null != values1[index]) {
      if (equals(values1[index], values2[index], tag, antenna)) {
        values1[index] = null;
        values2[index] = 0;
        compactChain(index);
        --size;
        return true;
      }
      index = next(index, mask);
    }

    return false;
  }

  private static int next(final int index, final int mask) {
    return (index + 1) & mask;
  }

  /**
   * Walks forward from the emptied slot until it reaches an empty slot. An entry is moved into the
   * hole when its home slot (its masked hash) does not lie cyclically after the hole and at or
   * before the entry's own position, because a probe would otherwise stop at the hole before
   * reaching it. The entry's old slot then becomes the new hole. For example, with the hole at 3,
   * an entry at 5 with home 4 stays, while an entry at 5 with home 2 moves to 3.
   */
  void compactChain(int deleteIndex) {
    final byte[][] values1 = this.values1;
    final int mask = values1.length - 1;

    int index = deleteIndex;
    while (true) {
      index = next(index, mask);
      if (values1[index] == null) {
        return;
      }

      final int hash = hash(values1[index], values2[index]) & mask;

      if ((index < hash && (hash <= deleteIndex || deleteIndex <= index))
          || (hash <= deleteIndex && deleteIndex <= index)) {
        values1[deleteIndex] = values1[index];
        values2[deleteIndex] = values2[index];

        values1[index] = null;
        values2[index] = 0;
        deleteIndex = index;
      }
    }
  }

  public void compact() {
    // Resizes to the smallest power of two that holds the current size at the load factor. For
    // example, 10 tags at 0.5 give 20, so the table gets 32 slots.
    final int idealCapacity = (int) Math.round(size() * (1.0d / loadFactor));
    rehash(BitUtil.findNextPositivePowerOfTwo(idealCapacity));
  }

  @Override
  public boolean contains(final Object value) {
    Objects.requireNonNull(value);

    if (!(value instanceof TagDataX)) {
      return false;
    }
    TagDataX tag = (TagDataX) value;

    final int mask = values1.length - 1;
    final byte[][] values1 = this.values1;
    final int[] values2 = this.values2;
    final int antenna = getValuePart2(tag);
    int index = hash(tag, antenna) & mask;

    while (null != values1[index]) {
      if (equals(values1[index], values2[index], tag, antenna)) {
        return true;
      }
      index = next(index, mask);
    }

    return false;
  }

  public int size() {
    return size;
  }

  @Override
  public boolean isEmpty() {
    return 0 == size;
  }

  public float loadFactor() {
    return loadFactor;
  }

  public int capacity() {
    return values1.length;
  }

  @Override
  public void clear() {
    // Keeps the current capacity; only the contents and the size are reset.
    Arrays.fill(values1, null);
    Arrays.fill(values2, 0);
    size = 0;
  }

  public boolean containsAll(final Collection<?> coll) {
    for (final Object t : coll) {
      if (!contains(t)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean addAll(final Collection<? extends TagDataX> coll) {
    return disjunction(coll, this::add);
  }

  @Override
  public boolean removeAll(final Collection<?> coll) {
    return disjunction(coll, this::remove);
  }

  private static <T> boolean disjunction(Collection<T> coll, Predicate<T> predicate) {
    // Every element is tried, since |= does not short-circuit, and the result is true if any call
    // changed the set.
    boolean acc = false;
    for (T t : coll) {
      acc |= predicate.test(t);
    }
    return acc;
  }

  @Override
  public String toString() {
    return stream()
        .map(Object::toString)
        .collect(Collectors.joining(",", "{", "}"));
  }


  @Override
  @SuppressWarnings("unchecked")
  public <T1> T1[] toArray(T1[] into) {
    return (T1[]) AssertUtil.notImplemented();
  }

  @Override
  public Object[] toArray() {
    return (Object[]) AssertUtil.notImplemented();
  }

  @Override
  public boolean equals(final Object other) {
    if (other == this) {
      return true;
    }

    if (!(other instanceof TagDataXHashSet)) {
      return false;
    }

    TagDataXHashSet otherSet = (TagDataXHashSet) other;

    return otherSet.size == size && containsAll(otherSet);
  }

  @Override
  public int hashCode() {
    // Sums the hash of each stored pair, so the result does not depend on slot order or table
    // size.
    int result = 0;
    for (int i = 0; i < values1.length; i++) {
      if (values1[i] != null) {
        result += hash(values1[i], values2[i]);
      }
    }
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<TagDataX> iterator() {
    return (Iterator<TagDataX>) AssertUtil.notImplemented();
  }
}
