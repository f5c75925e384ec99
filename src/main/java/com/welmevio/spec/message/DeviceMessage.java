package com.welmevio.spec.message;

/** A message about one device. */
public interface DeviceMessage extends AdvanNetMessage {

	String getDeviceId();

	void setDeviceId(String id);
}
