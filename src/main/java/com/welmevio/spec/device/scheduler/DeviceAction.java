package com.welmevio.spec.device.scheduler;

import com.welmevio.spec.device.DeviceException;

/**
 * An action run on a device at a scheduled time.
 */
public interface DeviceAction {

	public void execute(String deviceId) throws DeviceException;
}
