/*
 * A device event for one tag read, given as TagData, with the EPC bytes exposed through EPCEvent.
 */
package com.welmevio.spec.event;

import com.welmevio.spec.model.TagData;

public interface TagEvent extends DeviceEvent, EPCEvent {

	TagData getTag();
}
