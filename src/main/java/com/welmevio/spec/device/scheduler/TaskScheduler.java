package com.welmevio.spec.device.scheduler;

import com.welmevio.spec.device.Device;

/**
 * Orders the polled reads of the devices in time.
 */
public interface TaskScheduler {

	public void addDevice(Device d);
}
