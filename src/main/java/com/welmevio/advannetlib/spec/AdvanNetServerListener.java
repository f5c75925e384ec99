package com.welmevio.advannetlib.spec;

import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;

/**
 * Receives the messages an AdvanNet server pushes for one device.
 */
public interface AdvanNetServerListener {
	public void onDeviceMessage(DeviceMessage message);

	public void onAdvanNetMessage(AdvanNetMessage message);
}
