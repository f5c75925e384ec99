/*
 * Declares setters for a read event's EPC, tag data, device ID and IP, and its decoded and located
 * forms, plus makeImmutable.
 */
package com.welmevio.spec.model;

import com.welmevio.spec.epc.EPCDecoded;

public interface ReadEventSetter {

	void setEPC(String epc);

	void addTagData(TagData data) throws TagDataException;

	void setDeviceId(String id);

	void setDeviceIp(String ip);

	void setDecoded(EPCDecoded decoded);

	void setLocatedData(LocatedTagData data);

	void makeImmutable();
}
