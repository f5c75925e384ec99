/*
 * Records a return with id "return" and event type TAG_ADPY_RETURN. The original EPC is the tag's
 * EPC as hex, and the rewritten EPC is the supplied newEPC.
 */
package com.welmevio.product.adcl.model;

import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.TagDataX;

public class ADPYReturn extends AdvanPayDataSupport {

	private String newEPC;
	
	public ADPYReturn(TagDataX tag, String newEPC, String devid) {
		super(DeviceEvent.EventType.TAG_ADPY_RETURN, tag, devid);
		this.newEPC = newEPC;
	}
	
	public String getId() {
		return "return";
	}

	@Override
	public String getOriginalEPC() {
		return tag.getEPC().toHexString();
	}

	@Override
	public String getRewrittenEPC() {
		return newEPC;
	}
}
