package com.welmevio.spec.device.scheduler;

import com.welmevio.spec.device.Device;

/**
 * Gives the runtime settings of each device.
 */
public interface DeviceRuntimeManagement {

	public DeviceRuntime getRuntimeForDevice(Device device);

	/** Records that the device was read at readTime (ms). */
	public void touchRead(Device device, long readTime);
}
