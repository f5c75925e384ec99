package com.welmevio.spec.device;

import com.welmevio.spec.event.DeviceEvent;

/**
 * Told about the events of the devices it listens to, and about changes of the devices themselves.
 */
public interface DeviceListener {

	public void notify(DeviceEvent event);

	public void notifyDeviceChange(Device device);
}
