package com.welmevio.spec.advannet;

/**
 * A StateMessage about one device.
 */
public interface StateDeviceMessage extends StateMessage {
	public String getDeviceId();
}
