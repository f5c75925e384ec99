/*
 * Open-addressing hash map from a tag read to a value, keyed on the EPC bytes together with an
 * antenna code, so the same EPC seen on two antennas gives two entries unless useAntenna is off.
 * Keys live in the inherited parallel arrays keys1 (EPC bytes) and keys2 (antenna code) beside
 * values, and a null in values marks an empty slot. Each lookup hashes the EPC and antenna code,
 * masks the hash to the table size and probes forward one slot at a time until it finds a match or
 * an empty slot.
 */
package com.welmevio.util.collections;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagEPC;
import com.welmevio.util.TagUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.Objects;

public class TagDataX2ObjectHashMap<V> extends ByteLong2ObjectHashMap<V> {

  public static class Builder<V> {

    private int initialCapacity = 1024;
    private float loadFactor = 0.5f;
    private boolean useAntenna = DEFAULT_USE_ANTENNA;
    private int maxCapacity = -1;

    public TagDataX2ObjectHashMap<V> build() {
      return new TagDataX2ObjectHashMap<>(initialCapacity, maxCapacity, loadFactor, false, useAntenna);
    }

    public Builder<V> withInitialCapacity(int value) {
      initialCapacity = value;
      return this;
    }

    public Builder<V> withMaxCapacity(int value) {
      maxCapacity = value;
      return this;

    }

    public Builder<V> withLoadFactor(float value) {
      loadFactor = value;
      return this;
    }

    public Builder<V> doUseAntenna(boolean value) {
      useAntenna = value;
      return this;
    }
  }

  private static final boolean DEFAULT_USE_ANTENNA = true;

  private final boolean useAntenna;

  protected TagDataX2ObjectHashMap(
    int initialCapacity,
    int maxCapacity,
    float loadFactor,
    boolean shouldAvoidAllocation,
    boolean useAntenna) {
    super(initialCapacity, maxCapacity, loadFactor, shouldAvoidAllocation);
    this.useAntenna = useAntenna;
  }


  protected long hash(byte[] epcBytes, long antenna) {
    return HashUtil.hash64(TagUtil.hash32(epcBytes, epcBytes.length), antenna);
  }

  protected long hash(TagEPC epc, long antenna) {
    return HashUtil.hash64(TagUtil.hash32(epc, epc.getLength()), antenna);
  }

  /**
   * Packs antenna, mux1 and mux2 into one code. For example, antenna 2, mux1 1 and mux2 3 give 2 |
   * 16 | 768 = 786. With useAntenna off every key gets 0, so reads differ only by EPC.
   */
  private long getAntenna(TagDataX key) {
    return (!useAntenna ? 0 : key.getAntenna() | (key.getMux1() << 4) | (key.getMux2() << 8));
  }

  private boolean equals(TagDataX data, byte[] epcBytes, long antenna) {
    return getAntenna(data) == antenna && data.getEPC().compare(epcBytes, 0, data.getEPC().getLength());
  }

  public boolean containsKey(final TagDataX key) {
    // The mask works because the table length is a power of two, and the probe wraps to slot 0
    // after the last slot.
    final int mask = values.length - 1;
    int index = (int) ((hash(key.getEPC(), getAntenna(key)) & mask));
    boolean found = false;

    while (null != values[index]) {
      if (equals(key, keys1[index], keys2[index])) {
        found = true;
        break;
      }
      index = ++index & mask;
    }

    return found;
  }

  @SuppressWarnings("unchecked")
  public V get(final TagDataX key) {
    final int mask = values.length - 1;
    int index = (int) (hash(key.getEPC(), getAntenna(key)) & mask);

    Object value;
    while (null != (value = values[index])) {
      if (equals(key, keys1[index], keys2[index])) {
        break;
      }

      index = ++index & mask;
    }

    // Returns null when the probe reaches an empty slot, since the loop then ends with value null.
    return (V) value;
  }

  @SuppressWarnings("unchecked")
  public V put(final TagDataX key, final V value) {
    // Null values are refused because a null value slot is how every probe detects an empty slot.
    Objects.requireNonNull(value, "Value cannot be null");

    checkCapacity();

    V oldValue = null;
    final int mask = values.length - 1;
    int index = (int) (hash(key.getEPC(), getAntenna(key)) & mask);

    while (null != values[index]) {
      if (equals(key, keys1[index], keys2[index])) {
        oldValue = (V) values[index];
        break;
      }
      index = ++index & mask;
    }

    // Only a new key writes key data into the slot. An existing key keeps its stored bytes and
    // just gets the new value. A byte array left in the slot is reused when its length matches the
    // EPC.
    if (null == oldValue) {
      ++size;
      if (keys1[index] == null || keys1[index].length != key.getEPC().getLength()) {
        keys1[index] = new byte[key.getEPC().getLength()];
      }
      key.getEPC().toByteArray(keys1[index]);
      keys2[index] = getAntenna(key);
    }

    values[index] = value;

    if (size > resizeThreshold) {
      increaseCapacity();
    }

    return oldValue;
  }


  @SuppressWarnings("unchecked")
  public V remove(final TagDataX key) {
    final int mask = values.length - 1;
    int index = (int) (hash(key.getEPC(), getAntenna(key)) & mask);

    Object value;
    while (null != (value = values[index])) {
      if (equals(key, keys1[index], keys2[index])) {
        values[index] = null;
        --size;
        compactChain(index);
        break;
      }

      index = ++index & mask;
    }

    return (V) value;
  }

}
