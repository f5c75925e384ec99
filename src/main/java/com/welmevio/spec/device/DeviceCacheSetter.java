package com.welmevio.spec.device;

/**
 * Tells a device cache which device it serves.
 */
public interface DeviceCacheSetter {

	public void setDevice(Device device);
}
