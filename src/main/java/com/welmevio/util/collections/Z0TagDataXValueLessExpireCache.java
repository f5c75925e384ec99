package com.welmevio.util.collections;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.ihg.util.CacheException;
import net.ihg.util.DateUtil;

import org.agrona.BitUtil;

/**
 * <p>
 * A cache backed by a linear probing hash table. It supports expiration using the arrival time of each TagDataX
 * and a TTL for each entry. The TTL can be the default cache life or be given per single TagDataX. Entries are keyed
 * by the EPC and, optionally, by antenna, mux1 and mux2 (and the event type, if given). A TagDataX is signaled as
 * "brand new" if: (A) it was not previously added or (B) it was previously added but its TTL has passed.
 * This lets applications filter tags repeated during an expiration time, while treating the same tag at a different
 * mux or antenna as a different tag.
 * </p>
 */
public class Z0TagDataXValueLessExpireCache {

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// VARS
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default initial capacity of the cache
     */
    public static final int DEFAULT_INITIAL_CAPACITY = 1024;

    /**
     * Default load factor of the cache
     */
    public static final float DEFAULT_LOAD_FACTOR = 0.5f;

    /**
     * Default time to live in NS a TagDataX will be considered brand new after added to the cache
     */
    public static final long DEFAULT_TTL_NS = TimeUnit.SECONDS.toNanos(60);

    /**
     * Value for missing value
     */
    public static final int DEFAULT_MISSING_VALUE = -1;
    
    /**
     * By default, the cache will check for antenna too, not only the value
     */
    public static final boolean DEFAULT_USE_ANTENNA = Boolean.TRUE;

    /**
     * Current size of the cache
     */
    private int size;

    /**
     * Length is always a power of 2
     */
    private byte[][] keysPart1; // EPC
    /**
     * missingValue marks a free slot. add, remove, contains, the addIfAbsent variants and compaction
     * stop probing at it.
     */
    private int[] keysPart2;    // Antenna

    /**
     * A TTL of 0 makes an entry count as expired at every check. The constructor rejects negative
     * default TTLs.
     */
    private long[][] ts; // Arrival time in nanos (System.nanoTime()) [0] and TTL in NS duration of the last time found [1]

    /**
     * Default time to live in NS a TagDataX will be considered brand new after being added to the cache
     */
    private final long defTTLNs;

    /**
     * Value used to identify invalid entries
     */
    private final int missingValue;

    /**
     * Threshold for resizing operation
     */
    private int resizeThreshold;

    /**
     * Load factor that settles the growth of the cache
     */
    private final float loadFactor;
    
    /**
     * If true, the cache uses antenna and muxes too (for the hash function and equals method)
     */
    private final boolean useAntenna;



////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// CONSTRUCTOR
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates the cache with the given settings
     */
    private Z0TagDataXValueLessExpireCache(final int startCapacity, final long ttlNs, final float loadFactor, final int missingValue,
                                           final boolean useAntenna) {
        // The default TTL must be zero or more. Zero makes every entry added with it expire
        // immediately.
        AssertUtil.assertGreaterThan(ttlNs, -1L);
        this.size = 0;

        // The table length is the requested capacity rounded up to a power of two, then doubled,
        // so that `hash & mask` picks a slot. For example, 1000 becomes 1024 and then 2048, with a
        // mask of 2047.
        final int capacity = BitUtil.findNextPositivePowerOfTwo(startCapacity) << 1; // Store extra capacity to avoid collisions
        // This is the size at which growth is considered. With a table of 2048 slots and a load
        // factor of 0.5, it is 1024.
        this.resizeThreshold = (int) (capacity * loadFactor);

        this.keysPart1 = new byte[capacity][];
        this.keysPart2 = new int[capacity];
        this.ts = new long[capacity][2]; // 0 = time nanos, 1 = TTL of this TagDataX

        Arrays.fill(this.keysPart2, missingValue);
        Arrays.fill(this.keysPart1, null);

        // TTL for this cache
        this.defTTLNs = ttlNs;

        // Missing value for this cache
        this.missingValue = missingValue;

        // Load factor to check
        this.loadFactor = loadFactor;

        // Use or not the antenna
        this.useAntenna = useAntenna;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// PUBLIC
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Builder for the cache
     */
    public static class Builder {

        private int missingValue = DEFAULT_MISSING_VALUE;
        private int initialCapacity = DEFAULT_INITIAL_CAPACITY;
        private long ttlNs = DEFAULT_TTL_NS;
        private float loadFactor = DEFAULT_LOAD_FACTOR;
        private boolean useAntenna = DEFAULT_USE_ANTENNA;

        public Z0TagDataXValueLessExpireCache build() {
            // Only the TTL is checked, in the constructor. Capacity and load factor are used as
            // given.
            return new Z0TagDataXValueLessExpireCache(initialCapacity, ttlNs, loadFactor, missingValue, useAntenna);
        }

        /**
         * This is rounded up to a power of two and then doubled by the constructor.
         */
        public Builder withInitialCapacity(final int maxCapacity) {
            this.initialCapacity = maxCapacity;
            return this;
        }

        public Builder withTTLNS(final long ttlNs) {
            this.ttlNs = ttlNs;
            return this;
        }

        public Builder withLoadFactor(final float loadFactor) {
            this.loadFactor = loadFactor;
            return this;
        }
        
        /**
         * When false, the key part holds only the event type. The same EPC read on different
         * antennas or muxes is then treated as one entry.
         */
        public Builder doUseAntenna(final boolean useAntenna) {
            this.useAntenna = useAntenna;
            return this;
        }

    }

    /**
     * <p>
     * This method inserts an TagDataX value if not already present, using the default TTL
     * </p>
     *
     * @param tag
     * @return Returns true if and only if it was added
     */
    public boolean add(final TagDataX tag) {
        return add(tag, defTTLNs);
    }



    /**
     * <p>
     * This method inserts an TagDataX value if not already present, using the supplied TTL
     * </p>
     *
     * @param tag
     * @param ttlNs
     * @return Returns true if and only if it was added
     */
    public boolean add(final TagDataX tag, final long ttlNs) {
        // With a null type, the key part carries no event type bits. Such entries differ from
        // those added with a type.
        return add(tag, null, ttlNs);
    }

    /**
     * <p>
     * This method inserts an TagDataX value if not already present, using the supplied TTL
     * </p>
     *
     * @param tag
     * @param type
     * @param ttlNs
     * @return Returns true if and only if it was added
     */
    public boolean add(final TagDataX tag, final DeviceEvent.EventType type, final long ttlNs) {
    
        // Cache pointers
        final int mask = this.keysPart1.length - 1;
        // Local copies of the fields are taken. If increaseCapacity runs, the method returns right
        // after, so these copies are not used on the new tables.
        final byte[][] keysPart1 = this.keysPart1;
        final int[] keysPart2 = this.keysPart2;
        final long[][] ts = this.ts;
        
        // MUX, Antenna, EventType
        final int antenna = getKeyPart2(tag, type);

        // Find position
        int index = hash(tag, antenna) & mask;
        // In this method, a match always refreshes arrival and TTL and returns false, even if it
        // had expired. A live entry with another key is probed past. An expired entry with another
        // key is removed, and its slot is reused if compaction leaves it free.
        while (keysPart2[index] != missingValue) {
            if (equals(keysPart1[index], keysPart2[index], tag, antenna)) {

                // Refresh arrival and TTL
                ts[index][0] = System.nanoTime();
                ts[index][1] = ttlNs;

                // Is not brand new
                return false;
            }

            // Slot still alive, keep probing
            if (ts[index][1] != 0 && System.nanoTime() - ts[index][0] <= ts[index][1]) {
                index = next(index, mask);
                continue;
            }

            // Expired slot, remove it. Compaction may move a later entry of the chain into it
            removeEntry(index, true);
            if (keysPart2[index] != missingValue) {
                continue;
            }

            // Expired slot, reuse it
            if (keysPart1[index] == null || keysPart1[index].length != tag.getEPC().getLength()) {
                keysPart1[index] = new byte[tag.getEPC().getLength()];
            }
            tag.getEPC().toByteArray(keysPart1[index]);
            keysPart2[index] = antenna;
            ts[index][0] = System.nanoTime();
            ts[index][1] = ttlNs;
            size++;

            // Is brand new
            return true;
        }

        // Add real content for efficiency
        if (keysPart1[index] == null || keysPart1[index].length != tag.getEPC().getLength()) {
            keysPart1[index] = new byte[tag.getEPC().getLength()];
        }
        tag.getEPC().toByteArray(keysPart1[index]);
        keysPart2[index] = antenna;

        // Initial arrival
        ts[index][0] = System.nanoTime();

        // TTL for this TagDataX. Could be different
        ts[index][1] = ttlNs;

        // New item
        size++;

        // Try to expire first
        // New item, needs to check resize
        if (size > resizeThreshold) {

            // Search expired and remove one (breaks on first)
            int total = keysPart2.length;
            for (int i = 0; i < total; i++) {
                if (keysPart2[i] == missingValue) {
                } else {

                    // Found expired
                    if (ts[i][1] == 0 || System.nanoTime() - ts[i][0] > ts[i][1]) {
                        // Removal here compacts the chain, so the slot can be filled by a later
                        // entry of the same chain.
                        removeEntry(i, true); // Compacts the chain after removal
                        break;
                    }
                }
            }

            // Do the resize still
            if (size > resizeThreshold) {
                increaseCapacity();
            }

            // Is brand new
            return true;
        }

        // Is brand new
        return true;

    }

    private int getKeyPart2(final TagDataX tag, final DeviceEvent.EventType type) {
        // Packs antenna into bits 0-3, mux1 from bit 4, mux2 from bit 8 and the event type ordinal
        // from bit 12. The fields stay apart only while each of antenna, mux1 and mux2 is below
        // 16. For example, antenna 2, mux1 1, mux2 2 with no type gives 2 | 16 | 512 = 530.
        // Without antenna, only the type ordinal is used, or 0 if there is no type. A value equal
        // to missingValue would read as an empty slot.
        return useAntenna ? tag.getAntenna() | (tag.getMux1() << 4) | (tag.getMux2() << 8) | (type != null ? (type.ordinal() << 12) : 0) : (type != null ? type.ordinal() : 0);
    }

    /**
     * Hash of the EPC combined with the extra key part
     *
     * @param tag
     * @param extra
     * @return
     */
    private int hash(final TagDataX tag, final int extra) {
        // The slot depends on both the EPC hash and the key part, so the same EPC on another
        // antenna usually starts probing elsewhere.
        return HashUtil.hash32(tag.getEPC().hashCode(), extra);
    }

    /**
     * Check for equals, by epc and the extra key part
     *
     * @param key1
     * @param key2
     * @param tag
     * @return
     */
    private boolean equals(final byte[] key1, final int key2, final TagDataX tag, final int antenna) {
        // The cheap int key part is compared first. The EPC bytes are compared only when it
        // matches.
        return key2 != antenna ? false : tag.getEPC().compare(key1, 0, tag.getEPC().getLength());
    }

    public boolean remove(final TagDataX tag) {
        return remove(tag, null);
    }

    public boolean remove(final TagDataX tag, final DeviceEvent.EventType type) {

        // Cache pointers
        final byte[][] keysPart1 = this.keysPart1;
        final int[] keysPart2 = this.keysPart2;
        final int mask = keysPart1.length - 1;

        // Identifier
        final int antenna = getKeyPart2(tag, type);

        // Lets remove
        int index = hash(tag, antenna) & mask;
        // Probing stops at the first free slot. A removal compacts the chain so entries further
        // along stay reachable from their home slot.
        while (keysPart2[index] != missingValue) {

            // Check equals
            if (equals(keysPart1[index], keysPart2[index], tag, antenna)) {
                removeEntry(index, true);
                return true;
            }

            // Next index
            index = next(index, mask);
        }

        // Did not remove
        return false;
    }

    /**
     * Wraps to the start of the table. With a mask of 2047, index 2047 is followed by 0.
     */
    private static int next(final int index, final int mask) {
        return (index + 1) & mask;
    }

    /**
     * Shifts the following entries of the probe chain back into the freed slot
     */
    private void compactChain(final int deleteIndex) {

        // Cache pointers
        final byte[][] keysPart1 = this.keysPart1;
        final int[] keysPart2 = this.keysPart2;
        final int mask = keysPart1.length - 1;
        int baseIndex = deleteIndex;
        int index = deleteIndex;

        while (true) {
            index = next(index, mask);

            // Exit
            if (keysPart2[index] == missingValue) {
                return;
            }

            final int hash = (HashUtil.hash32(Arrays.hashCode(keysPart1[index]), keysPart2[index]) & mask);
            // The entry at index may move back into the gap at baseIndex only if that does not
            // place it before its home slot (hash). The three-way test handles probe chains that
            // wrap past the end. For example, with baseIndex 5 and index 7, a home of 4 moves but
            // a home of 6 stays. With baseIndex 2046 and index 1, a home of 2040 moves but a home
            // of 0 stays.
            if ((index < hash && (hash <= baseIndex || baseIndex <= index)) || (hash <= baseIndex && baseIndex <= index)) {

                // shift key/value pair from one to another
                // Reuse the existing buffer if it has the same length
                if (keysPart1[baseIndex] == null || keysPart1[baseIndex].length != keysPart1[index].length) {
                    keysPart1[baseIndex] = new byte[keysPart1[index].length];
                }

                // Bytes are copied into the gap's own buffer, so two slots never share an EPC
                // array.
                System.arraycopy(keysPart1[index], 0, keysPart1[baseIndex], 0, keysPart1[index].length);

                keysPart2[baseIndex] = keysPart2[index];

                ts[baseIndex][0] = ts[index][0];
                ts[baseIndex][1] = ts[index][1];

                // Free the moved slot
                keysPart2[index] = missingValue;

                baseIndex = index;
            }
        }
    }

    /**
     * <p>
     * Adds an tag value if not already present, using the default TTL
     * </p>
     *
     * @param tag
     * @return Returns true if and only if it was previously not added or previously added but is older than the TTL TO NOW
     */
    public boolean addIfAbsent(final TagDataX tag) throws CacheException {
        return addIfAbsent(tag, defTTLNs);
    }



    /**
     * <p>
     * Adds an tag value if not already present and using the supplied TTL if the TagDataX is not present or just OVERRIDE the TTL for this TagDataX
     * </p>
     *
     * @param tag
     * @return Returns true if and only if it was previously not added or previously added but is older than the TTL TO NOW
     */
    public boolean addIfAbsent(final TagDataX tag, final long ttlNs) {
        return addIfAbsent(tag, null, ttlNs);
    }

    /**
     * @param tag
     * @return
     */
    public boolean addIfAbsent(final TagDataX tag, final DeviceEvent.EventType eventType) {
        return addIfAbsent(tag, eventType, defTTLNs);
    }

    /**
     * @param tag
     * @return
     */
    public boolean addIfAbsent(final TagDataX tag, final DeviceEvent.EventType eventType, final long ttlNs) {

        // Cache pointers
        final int mask = this.keysPart1.length - 1;
        final byte[][] keysPart1 = this.keysPart1;
        final int[] keysPart2 = this.keysPart2;
        final long[][] ts = this.ts;
        
        // MUX, Antenna, EventType
        final int antenna = getKeyPart2(tag, eventType);
        
        // Position on where to add. If not found, the first missing entry is right
        int index = hash(tag, antenna) & mask;
        // A live match returns false and keeps its original arrival and TTL, so repeated sightings
        // do not extend the window. An expired match is refreshed in place and returns true, with
        // no size change.
        while (keysPart2[index] != missingValue) {
            if (equals(keysPart1[index], keysPart2[index], tag, antenna)) {
                
                // Timestamp to decide expiration
                final long now = System.nanoTime();

                // Found. Get timestamp
                if (ts[index][1] != 0 && now - ts[index][0] <= ts[index][1]) {

                    // It has been previously added and it is current
                    return false;

                }

                // Expired, can refresh the TTL without reinserting the entry simply by not returning here and continuing
                ts[index][0] = now;
                ts[index][1] = ttlNs;

                // It was previously added but it is expired
                return true;
            }

            // Lets look next
            index = next(index, mask);
        }

        // Store the new entry
        if (keysPart1[index] == null || keysPart1[index].length != tag.getEPC().getLength()) {
            keysPart1[index] = new byte[tag.getEPC().getLength()];
        }
        tag.getEPC().toByteArray(keysPart1[index]);
        keysPart2[index] = antenna;

        // Timestamp for this cache
        ts[index][0] = System.nanoTime();

        // TTL for this addition
        ts[index][1] = ttlNs;

        // New item
        size++;

        // New item, needs to check resize
        if (size > resizeThreshold) {

            // Search expired and remove one (breaks on first)
            int total = keysPart2.length;
            for (int i = 0; i < total; i++) {
                if (keysPart2[i] == missingValue) {
                } else {

                    // Found expired
                    if (ts[i][1] == 0 || System.nanoTime() - ts[i][0] > ts[i][1]) {
                        removeEntry(i, true); // Compacts the chain after removal
                        break;
                    }
                }
            }

            // Do the resize still
            if (size > resizeThreshold) {
                increaseCapacity();
            }

            // Added to the cache
            return true;
        }

        // Added to the cache
        return true;
    }

    /**
     * @param tag
     * @return
     */
    public boolean addIfAbsentAndUpdateArrival(final TagDataX tag) throws CacheException {
        return addIfAbsentAndUpdateArrival(tag, defTTLNs);
    }

    /**
     * @param tag
     * @return
     */
    public boolean addIfAbsentAndUpdateArrival(final TagDataX tag, final long ttlNs) {
        return addIfAbsentAndUpdateArrival(tag, null, ttlNs);
    }
    
    /**
     * @param tag
     * @return
     */
    public boolean addIfAbsentAndUpdateArrival(final TagDataX tag, final DeviceEvent.EventType eventType, final long ttlNs) {

        // Cache pointers
        final int mask = this.keysPart1.length - 1;
        final byte[][] keysPart1 = this.keysPart1;
        final int[] keysPart2 = this.keysPart2;
        final long[][] ts = this.ts;

        // MUX, Antenna, EventType
        final int antenna = getKeyPart2(tag, eventType);
        
        // Position on where to add. If not found, the first missing entry is right
        int index = hash(tag, antenna) & mask;
        while (keysPart2[index] != missingValue) {
            if (equals(keysPart1[index], keysPart2[index], tag, antenna)) {

                // Timestamp to decide expiration
                final long now = System.nanoTime();

                // Found. Get timestamp
                if (ts[index][1] != 0 && now - ts[index][0] <= ts[index][1]) {

                    // Refresh arrival and TTL
                    ts[index][0] = now;
                    ts[index][1] = ttlNs;

                    // It has been previously added and it is current
                    return false;

                }

                // Expired, can refresh the TTL without reinserting the entry simply by not returning here and continuing
                ts[index][0] = now;
                ts[index][1] = ttlNs;

                // It was previously added but it is expired
                return true;
            }

            // Lets look next
            index = next(index, mask);
        }

        // Store the new entry
        if (keysPart1[index] == null || keysPart1[index].length != tag.getEPC().getLength()) {
            keysPart1[index] = new byte[tag.getEPC().getLength()];
        }
        tag.getEPC().toByteArray(keysPart1[index]);
        keysPart2[index] = antenna;

        // Timestamp for this cache
        ts[index][0] = System.nanoTime();

        // TTL for this addition
        ts[index][1] = ttlNs;

        // New item
        size++;

        // New item, needs to check resize
        if (size > resizeThreshold) {

            // Search expired and remove one (breaks on first)
            int total = keysPart2.length;
            for (int i = 0; i < total; i++) {
                if (keysPart2[i] == missingValue) {
                } else {

                    // Found expired
                    if (ts[i][1] == 0 || System.nanoTime() - ts[i][0] > ts[i][1]) {
                        removeEntry(i, true); // Compacts the chain after removal
                        break;
                    }
                }
            }

            // Do the resize still
            if (size > resizeThreshold) {
                increaseCapacity();
            }

            // Added to the cache
            return true;
        }

        // Added to the cache
        return true;
    }


    /**
     * <p>
     * Does a capacity increase (2x)
     * </p>
     *
     */
    private void increaseCapacity() {
        final int newCapacity = keysPart1.length << 1;
        // Doubling a table of 2^30 slots overflows to Integer.MIN_VALUE, which is caught here.
        if (newCapacity < 0) {
            throw new IllegalStateException("Max capacity reached at size=" + size);
        }
        rehash(newCapacity);
    }

    /**
     * <p>
     * Does a rehash of the internal arrays, dropping expired entries
     * </p>
     *
     * @param newCapacity
     */
    private void rehash(final int newCapacity) {
        // Every growth writes a line to standard output.
        System.out.println("[Z0TagDataXValueLessExpireCache][" + DateUtil.toNiceDateString("yyyyMMdd.HHmmss.SSS") + "] Z0() Rehash to " + newCapacity);

        // Mask
        int mask = newCapacity - 1;

        // Resize threshold
        this.resizeThreshold = (int) (newCapacity * loadFactor);

        // New tables
        byte[][] tempKeys1 = new byte[newCapacity][];
        int[] tempKeys2 = new int[newCapacity];
        Arrays.fill(tempKeys2, missingValue);
        long[][] tempTs = new long[newCapacity][2];

        // Rehash
        int size = this.keysPart1.length;
        for (int i = 0; i < size; i++) {

            // Pointers
            final byte[] key1 = this.keysPart1[i];
            final int key2 = this.keysPart2[i];
            final long t0 = this.ts[i][0];
            final long t1 = this.ts[i][1];

            // Expired?
            if (key2 != missingValue && t1 != 0 && System.nanoTime() - t0 < t1) {

                // Re-Add
                int newHash = (HashUtil.hash32(Arrays.hashCode(key1), key2) & mask);

                // The new table has had no removals, so the first null slot in the chain is free.
                while (null != tempKeys1[newHash]) {
                    newHash = next(newHash, mask);
                }

                // Key byte arrays move to the new table by reference, not by copy.
                tempKeys1[newHash] = key1;
                tempKeys2[newHash] = key2;

                tempTs[newHash][0] = t0;
                tempTs[newHash][1] = t1;

                // Don't add but reduce
            } else {

                // Don't copy if expired or empty
                if (key2 != missingValue) {
                    this.keysPart1[i] = null;
                    this.keysPart2[i] = missingValue;
                    this.size--; // expired entry is dropped
                }
            }
        }

        // Set new tables
        this.keysPart1 = tempKeys1;
        this.keysPart2 = tempKeys2;
        this.ts = tempTs;
    }

    /**
     * Returns true/false if the value is present on the cache
     *
     * @param tag
     * @return
     */
    public boolean contains(final TagDataX tag) {
        return contains(tag, null);
    }

    /**
     * Returns true/false if the value is present on the cache
     *
     * @param tag
     * @return
     */
    public boolean contains(final TagDataX tag, final DeviceEvent.EventType type) {
        
        // Cache pointers
        final int mask = this.keysPart1.length - 1;
        final byte[][] keysPart1 = this.keysPart1;
        final int[] keysPart2 = this.keysPart2;
        final long[][] ts = this.ts;
        
        // MUX, Antenna, EventType
        final int antenna = getKeyPart2(tag, type);
        
        // Position to check
        int index = hash(tag, antenna) & mask;
        // This lookup has a side effect: an expired match is removed, with its chain compacted,
        // before returning false.
        while (keysPart2[index] != missingValue) {
            if (equals(keysPart1[index], keysPart2[index], tag, antenna)) {

                // Check expiration
                if (ts[index][1] != 0 && System.nanoTime() - ts[index][0] <= ts[index][1]) {

                    // It has been previously added and it is current
                    return true;

                    // Expired
                } else {

                    // Remove entry
                    removeEntry(index, true);

                    // Needs to be added by the client
                    return false;
                }
            }

            // Lets look next
            index = next(index, mask);
        }

        return false;
    }

    /**
     * @param index
     * @param compact
     */
    private void removeEntry(final int index, final boolean compact) {
        // Only the key part is cleared. The EPC buffer and timestamps stay in the slot, for reuse
        // by a later insert of the same EPC length.
        keysPart2[index] = missingValue;
        if (compact) {
            compactChain(index);
        }
        size--;
    }

    /**
     * <p>
     * Returns how many items are present in the map
     * </p>
     *
     * @return
     */
    public int size() {
        return size;
    }

    /**
     * @return
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * <p>
     * Capacity of the map
     * </p>
     *
     * @return
     */
    public int capacity() {
        // Half the table length, matching the constructor's doubling. A cache built with 1024 has
        // 2048 slots and reports 1024.
        return keysPart1.length >>> 1;
    }

    /**
     * Removes all entries
     */
    public void clear() {
        // Only free-slot markers are reset. The EPC buffers and timestamps are kept so later
        // inserts can reuse them.
        Arrays.fill(keysPart2, missingValue);
        size = 0;

        // Does NOT set the tables to null for efficiency
    }

    @Override
    public String toString() {
        return (String) AssertUtil.notImplemented();
    }

    /**
     * Consumes all expired entries at once.<br>
     * Does NOT reset the time of the expired arrival.<br>
     *
     * @param epcAndAntennaConsumer
     * @param removeAfterConsume
     * @return number of expired entries consumed
     */
    public int consumeExpired(BiConsumer<byte[], Integer> epcAndAntennaConsumer, boolean removeAfterConsume) {
        int counter = 0;

        // Clean buffer
        byte[] epc = new byte[8];

        // Cached values
        int n = keysPart1.length;
        for (int index = 0; index < n; index++) {

            // Valid
            if (keysPart2[index] != missingValue) {

                // Expired if TTL is 0 or the TTL has passed
                if (ts[index][1] == 0 || System.nanoTime() - ts[index][0] > ts[index][1]) {

                    {

                        // Resize buffer to the EPC length
                        if (keysPart1[index].length != epc.length) {
                            epc = new byte[keysPart1[index].length];
                        }

                        System.arraycopy(keysPart1[index], 0, epc, 0, epc.length);
                        
                        // Only the low 8 bits of the key part reach the consumer. For example, key
                        // part 530 (antenna 2, mux1 1, mux2 2) arrives as 18.
                        epcAndAntennaConsumer.accept(epc, keysPart2[index] & 0xff); // as Unsigned
                        
                        // After take, remove current entry
                        if (removeAfterConsume) {
                            removeEntry(index, true);
                            // Check this index again, compaction may have moved an entry into it
                            index--;
                        }
                        
                        counter++;
                    }
                }
            }
        }

        return counter;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(this.keysPart2) + Arrays.hashCode(this.keysPart1);
    }

    /**
     * @return
     */
    public long getDefaultLife() {
        return this.defTTLNs;
    }
    
    /**
     * This is an endless load loop. Each round inserts 500 random tags, then re-adds and removes
     * random ranges of a fixed set of 500.
     */
    public static void main(final String[] args) {
        try {
            // A TTL of 100 ms with a 10 ms sleep per round means entries expire after roughly ten
            // rounds.
            final Z0TagDataXValueLessExpireCache cache = new Builder().withTTLNS(TimeUnit.MILLISECONDS.toNanos(100)).build();
            Random r = new Random();

            TagDataXBuilder builder = new TagDataXBuilder();
            DefaultTagDataX[] tags = new DefaultTagDataX[500];
            DefaultTagDataX[] tags2 = new DefaultTagDataX[500];

            for (int i = 0; i < tags.length; i++) {
                builder.reset();
                builder.setAntenna(2);
                builder.setBatch(5555);
                builder.setAsynch(true);
                builder.setFreq(866000);
                builder.setGPI((short) 3);
                builder.setMux1((byte) 1);
                builder.setMux2((byte) 2);
                builder.setPhase((short) 122);
                builder.setRSSI((short) -50);
                builder.setTimestamp(System.currentTimeMillis());

                byte[] epc = new byte[16];
                r.nextBytes(epc);
                builder.setEPC(epc);
                builder.setTID(new byte[] { 10, 11, 12, 13, 14, 15, 16 });

                builder.setDeviceID(("adrd-150").getBytes());

                tags[i] = new DefaultTagDataX();
                builder.load(tags[i]);
            }

            long counter = 0;
            while (true) {
                // Prints once every 1000 rounds as a progress sign.
                if (counter++ % 1000 == 0) {
                    System.out.println("OK");
                }

                for (int i = 0; i < tags.length; i++) {
                    builder.reset();
                    builder.setAntenna(2);
                    builder.setBatch(5555);
                    builder.setAsynch(true);
                    builder.setFreq(866000);
                    builder.setGPI((short) 3);
                    builder.setMux1((byte) 1);
                    builder.setMux2((byte) 2);
                    builder.setPhase((short) 122);
                    builder.setRSSI((short) -50);
                    builder.setTimestamp(System.currentTimeMillis());

                    byte[] epc = new byte[16];
                    r.nextBytes(epc);
                    builder.setEPC(epc);
                    builder.setTID(new byte[] { 10, 11, 12, 13, 14, 15, 16 });

                    builder.setDeviceID(("adrd-150").getBytes());

                    tags2[i] = new DefaultTagDataX();
                    builder.load(tags2[i]);

                    TagDataX tag = tags2[i];
                    cache.addIfAbsent(tag);
                }

                int start = r.nextInt(tags.length);
                int end = start + r.nextInt(50);

                // When the range runs past the end, a second pass continues from index 0.
                if (end > tags.length) {
                    for (int i = start; i < tags.length; i++) {
                        cache.addIfAbsent(tags[i]);
                    }

                    for (int i = 0; i < end - tags.length; i++) {
                        cache.addIfAbsent(tags[i]);
                    }
                } else {
                    for (int i = start; i < end; i++) {
                        cache.addIfAbsent(tags[i]);
                    }
                }

                start = r.nextInt(tags.length);
                end = start + r.nextInt(10);

                if (end > tags.length) {
                    for (int i = start; i < tags.length; i++) {
                        cache.remove(tags[i]);
                    }

                    for (int i = 0; i < end - tags.length; i++) {
                        cache.remove(tags[i]);
                    }
                } else {
                    for (int i = start; i < end; i++) {
                        cache.remove(tags[i]);
                    }
                }

                Thread.sleep(10);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
