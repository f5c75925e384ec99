package com.welmevio.spec.device;

import com.welmevio.spec.event.DeviceEvent;

/**
 * A device that passes events on to its listeners.
 */
public interface DeviceNotifier {

	public void notifyDeviceListeners(DeviceEvent event);
}
