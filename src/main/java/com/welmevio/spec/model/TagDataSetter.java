/*
 * Declares setters for a TagData's layers and EPC, plus merging and makeImmutable.
 */
package com.welmevio.spec.model;

import java.util.Map;

public interface TagDataSetter {

	void makeImmutable();

	void setDataInLayer(int layerNo, TagDataValueId id, Object value);

	void setDataInLayer(int layerNo, TagDataValueId[] ids, Object[] values);

	void setTagEPC(byte[] epcbytes, String epchex);

	/**
	 * The argument order differs from the layer layout: freq comes before port, mux1 and mux2
	 * here, but it is stored last in a layer.
	 */
	void addNewLayer(long ts, int readCount, int rssi, int phase, int freq, int port, int mux1, int mux2,
			Map<TagDataValueId, Object> data) throws TagDataException;

	void addTagData(TagData data);
}
