package com.welmevio.spec.device;

import java.util.List;

/**
 * Result of a device validation or diagnostic: a status with its error and info messages.
 */
public interface DeviceStatus extends net.ihg.util.xmap.XMLMarshallable {

	public enum Status {
		OK, ERROR, NOT_EXECUTED
	}

	public static final DeviceStatus OK = new SimpleDeviceStatus(Status.OK, null, null);

	public static final DeviceStatus NOT_EXECUTED = new SimpleDeviceStatus(Status.NOT_EXECUTED, null, null);

	public Status getStatus();

	public List<String> getErrorMessages();

	public List<String> getInfoMessages();
}
