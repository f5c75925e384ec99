/*
 * Read-only view of one tag record: its device, kind id, original and rewritten EPC, start/stop
 * timestamps and tag.
 */
package com.welmevio.product.adcl.model;

import com.welmevio.spec.model.TagDataX;

public interface AdvanPayData {

	public String getDeviceId();
	
	public String getId();
	
	public String getOriginalEPC();

	public String getRewrittenEPC();
	
	public long getStart();
	
	public long getStop();
	
	public TagDataX getTag();
}
