package com.welmevio.spec.event;

import com.welmevio.spec.model.TagDataX;

/** A read (or write) of one tag, as TagDataX. */
public interface TagEventX extends DeviceEvent, EPCEvent {

	TagDataX getTagData();

	void setTagDataX(TagDataX tagdata);

	void setEPC(byte[] epc);

	void setOldEpc(String epc);

	String getOldEpc();

	void setNewEpc(String epc);

	String getNewEpc();
}
