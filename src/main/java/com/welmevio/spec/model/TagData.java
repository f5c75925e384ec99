package com.welmevio.spec.model;

import java.util.Map;

import com.welmevio.spec.protocol.EpcGen2;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * One tag seen by a reader, with one layer of read values (timestamp, RSSI, antenna...) per read.
 */
public interface TagData extends XMLMarshallable {

	/** Layer byte layout: {offset, length} of timestamp, read count, RSSI, phase, antenna, mux1, mux2, frequency. */
	int[][] indexesAndLength = { { 0, 8 }, { 8, 2 }, { 10, 2 }, { 12, 2 }, { 14, 1 }, { 15, 1 }, { 16, 1 }, { 17, 4 } };
	int LAYER_LENGTH = 21;
	/** Reads kept per tag; older layers give way to newer ones. */
	int MAX_LAYERS = 16;

	/** The fixed values of one read and the extra objects (TID, GPS...) that came with it. */
	interface LayerData {
		byte[] getData();

		Map<TagDataValueId, Object> getObjects();
	}

	TagData getCopy(boolean doNotUsePool);

	String getEPC();

	byte[] getEPCBytes();

	Object getDataForId(TagDataValueId id);

	int getIntDataForId(TagDataValueId id);

	long getLongDataForId(TagDataValueId id);

	Object getDataForId(TagDataValueId id, int layerNo);

	int getIntDataForId(TagDataValueId id, int layerNo);

	long getLongDataForId(TagDataValueId id, int layerNo);

	Object[] getAllDataForId(TagDataValueId id);

	int getLength();

	EPCgen2Memory getMemory(EpcGen2.BANK bank);

	LayerData getLayerForTs(long ts);

	TagData getPoolObject();

	boolean isActive();

	long getCreation();
}
