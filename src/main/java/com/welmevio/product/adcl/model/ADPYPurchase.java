/*
 * Records a purchase with id "purchase" and event type TAG_ADPY_PAYMENT. The original EPC is the
 * tag's EPC as hex, and the rewritten EPC is the newEPC passed to the constructor.
 */
package com.welmevio.product.adcl.model;

import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.TagDataX;

public class ADPYPurchase extends AdvanPayDataSupport {

	private String newEPC;
	
	public ADPYPurchase(TagDataX tag, String newEPC, String devid) {
		super(DeviceEvent.EventType.TAG_ADPY_PAYMENT, tag, devid);
		this.newEPC = newEPC;
	}
	
	public String getId() {
		return "purchase";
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
