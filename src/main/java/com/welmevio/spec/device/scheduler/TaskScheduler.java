package com.welmevio.spec.device.scheduler;

import com.welmevio.spec.device.Device;

/**
 * Orders the polled reads of the devices in time.
 */
public interface TaskScheduler {

	public void addDevice(Device d);

	/** The devices due in the next slot. */
	public ReadTask getNextTask();

	/** Waits the slots of the task that follows. */
	public void waitNextTask();
}
