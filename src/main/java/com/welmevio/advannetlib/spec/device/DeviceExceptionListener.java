package com.welmevio.advannetlib.spec.device;

/**
 * Told of every failure of an operation on a device.
 */
public interface DeviceExceptionListener {
	public void onException(Device device, DeviceException e);
}
