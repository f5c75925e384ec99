package com.welmevio.product.adcl.model;

import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.TagDataX;

public abstract class AdvanPayDataSupport implements AdvanPayData {

	/**
	 * With the no-arg constructor, start stays after stop and tag, type and devid stay null.
	 */
	protected long startts = Long.MAX_VALUE;
	protected long stopts = Long.MIN_VALUE;
	protected TagDataX tag;

	private DeviceEvent.EventType type;
	private String devid;
	
	public AdvanPayDataSupport() {
	}
	
	public AdvanPayDataSupport(DeviceEvent.EventType type, TagDataX data, String devid) {
		this.type = type;
		this.devid = devid;
		tag = data;
		// Start and stop both take the tag's timestamp, so data must be non-null.
		startts = data.getTimestamp();
		stopts = data.getTimestamp();
	}
	
	/**
	 * Merges a later queued record of the same kind into this one: the time window grows to cover
	 * both; the tag stays this record's.
	 */
	public void add(AdvanPayDataSupport other) {
		startts = Math.min(startts, other.startts);
		stopts = Math.max(stopts, other.stopts);
	}

	public String getDeviceId() {
		return devid;
	}
	
	public DeviceEvent.EventType getType() {
		return type;
	}
	
	public long getStart() {
		return startts;
	}

	public long getStop() {
		return stopts;
	}

	public TagDataX getTag() {
		return tag;
	}
}
