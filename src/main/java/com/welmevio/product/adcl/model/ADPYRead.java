/*
 * Records a read with id "info" and event type TAG_ADPY_READ. It reports the tag's EPC as hex and
 * has no rewritten EPC, so it returns null.
 */
package com.welmevio.product.adcl.model;

import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.TagDataX;

public class ADPYRead extends AdvanPayDataSupport {
	public ADPYRead(TagDataX tag, String devid) {
		super(DeviceEvent.EventType.TAG_ADPY_READ, tag, devid);
	}

	public String getId() {
		return "info";
	}

	@Override
	public String getOriginalEPC() {
		return tag.getEPC().toHexString();
	}

	@Override
	public String getRewrittenEPC() {
		return null;
	}
}
