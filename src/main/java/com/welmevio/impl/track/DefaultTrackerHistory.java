/*
 * Keeps, per tag EPC and per direction type, a record of the last occurrence time and maximum
 * threshold, packed into a byte array and held in one expiring cache per Type constant. addData
 * encodes a record into the shared buffer through the FlyWeightRegister and hands it to that
 * type's cache. getForEPC decodes a cached record back into the same single register instance.
 * onInit must run first, because it builds the cache array that addData, getForEPC and clear index
 * by enum ordinal.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.TagEPC;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent.Type;
import com.welmevio.spec.track.TagDirectionTrackerHistory;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.SubByte;
import com.welmevio.util.collections.Z0ValueExpireCache;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.InitializableBase;
import net.ihg.util.ValueCache;

/**
 * 
 * Data format: | epc length(2 bytes) epc bytes | type (2
 * bytes) | time (8 bytes) | max threshold (4 bytes) |
 * 
 */
public class DefaultTrackerHistory<T extends Enum<T>> extends InitializableBase
        implements TagDirectionTrackerHistory<T> {

    /**
     * Scratch size for one encoded record; with 16 fixed bytes, an EPC of up to 112 bytes fits.
     */
    private static final int REG_BUFFER_SIZE = 128;

    /**
     * One cache per Type constant, indexed by ordinal; null until onInit or main builds it.
     */
    private ValueCache<byte[], byte[]>[] cache;

    /**
     * NOT SAFE for multi-threading.
     */
    private byte[] buffer = new byte[REG_BUFFER_SIZE];

    /**
     * The Time-to-live in seconds.
     */
    private int ttlSecs = DEF_TTL_SECS;

    /**
     * The maximum number of items for the cached elements.
     */
    private int cacheSize = DEF_CACHE_SIZE;

    /**
     * Single decoding target reused by every getForEPC call, so the next lookup overwrites a
     * register returned earlier.
     */
    private DefaultTrackerHistory<T>.FlyWeightRegister reg = new FlyWeightRegister();

    /**
     * 1h
     */
    private static final int DEF_TTL_SECS = 3600;

    private static final int DEF_CACHE_SIZE = 256;

    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        ttlSecs = ch.getInt("ttlSecs", DEF_TTL_SECS);
        cacheSize = ch.getInt("cacheSize", DEF_CACHE_SIZE);

        // The array is sized by Type.values(), while lookups index it by the ordinal of T, so T's
        // ordinals have to stay below the number of Type constants.
        cache = new Z0ValueExpireCache[Type.values().length];
        for (int i = 0; i < Type.values().length; i++) {
            // The TTL is passed as seconds times 1000 * 1000 * 1000; the default 3600 becomes
            // 3,600,000,000,000.
            cache[i] = new Z0ValueExpireCache<byte[], byte[]>(cacheSize,
                    ttlSecs * 1000L * 1000L * 1000L);
        }
    }

    @Override
    public TagDirectionTrackerHistory.Register getForEPC(byte[] epc, T type) {

        // Returns null when this type's cache has no entry for the EPC; otherwise the record is
        // decoded into reg.
        byte[] data = cache[type.ordinal()].get(epc);
        if (data != null) {
            reg.load(data, 0);
            return reg;
        }
        return null;
    }

    @Override
    public void addData(byte[] epc, T type, long time, float threshold) {
        // Encodes into the shared buffer at offset 0, overwriting the bytes written by the
        // previous call.
        reg.toByteArray(buffer, 0, epc, type, time, threshold);
        // The buffer array itself is handed to putIfAbsent; no copy is made here.
        cache[type.ordinal()].putIfAbsent(epc, buffer);
    }

    class FlyWeightRegister implements TagDirectionTrackerHistory.Register {
        TagEPCImpl epc = new TagEPCImpl();
        Type type;
        long time;
        float th;
        short epcLength;

        /**
         * Reads the layout written by toByteArray: for a 13-byte EPC the length sits at 0, the EPC
         * at 2 to 14, the type at 15, the time at 17 and the threshold at 25, 29 bytes in all.
         */
        void load(byte[] data, int offset) {
            epcLength = ByteUtil.getShort(data, offset);
            epc.load(data, offset + 2, epcLength);
            // The stored ordinal is mapped back through Type.values(), so it becomes a Type
            // constant whatever enum T was written.
            type = Type.values()[ByteUtil.getShort(data, offset + epcLength
                    + 2)];
            time = ByteUtil.getLong(data, offset + epcLength + 4);
            th = ByteUtil.getFloat(data, offset + epcLength + 12);
        }

        void toByteArray(byte[] dest, int offset, byte[] epc, T type,
                long time, float threshold) {
            // Checks dest against the record size before anything is written, 29 bytes for a
            // 13-byte EPC.
            AssertUtil.assertNotNullAndLength(dest, 2 + 2 + 8 + 4 + epc.length,
                    -1);

            ByteUtil.setShort(dest, (short) epc.length, offset);
            System.arraycopy(epc, 0, dest, offset + 2, epc.length);
            ByteUtil.setShort(dest, (short) type.ordinal(),
                    offset + 2 + epc.length);
            ByteUtil.setLong(dest, time, offset + 2 + epc.length + 2);
            ByteUtil.setFloat(dest, threshold, offset + 2 + epc.length + 2 + 8);
        }

        public TagEPC getEPC() {
            return epc;
        }

        public Type getType() {
            return type;
        }

        public float getMaxThreshold() {
            return th;
        }

        public long getLastOcurrence() {
            return time;
        }

        public String toString() {
            return "[" + epc.toHexString() + "] alg: " + type + " ts: " + time
                    + ", threshold: " + th;
        }
    }

    static class TagEPCImpl extends SubByte implements TagEPC {

    }

    /**
     * Round-trips a float through ByteUtil, then builds the caches by hand instead of calling
     * onInit, and stores and reads back one 13-byte EPC under OUT.
     */
    public static void main(String[] args) {
        try {
            float th = 34.4562f;
            long time = 23423434;
            byte[] buff = new byte[12];
            ByteUtil.setFloat(buff, th, 6);
            System.out.println("float: " + ByteUtil.getFloat(buff, 6));

            DefaultTrackerHistory h = new DefaultTrackerHistory();
            h.cache = new Z0ValueExpireCache[Type.values().length];
            for (int i = 0; i < Type.values().length; i++) {
                h.cache[i] = new Z0ValueExpireCache<byte[], byte[]>(
                        h.cacheSize, h.ttlSecs * 1000L * 1000L * 1000L);
            }

            byte[] epc = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
            Type type = Type.OUT;
            h.addData(epc, type, time, th);

            Register r = h.getForEPC(epc, type);
            System.out.println("Max th " + r.getMaxThreshold());
            System.out.println("EPC(" + HexStringX.printHex(epc) + ") "
                    + r.getEPC().toHexString());
            System.out.println("Type: " + r.getType());
            System.out.println("last: " + r.getLastOcurrence());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clear() {
        // Empties every per-type cache; like the lookups, it needs onInit to have created them.
        for (int i = 0; i < Type.values().length; i++) {
            cache[i].clear();
        }
    }

}
