package com.welmevio.spec.device.scheduler;

import com.welmevio.spec.device.Device;

/**
 * The end of the read of one device.
 */
public interface TaskCompletion {

	public Device getDevice();

	public boolean hasError();
}
