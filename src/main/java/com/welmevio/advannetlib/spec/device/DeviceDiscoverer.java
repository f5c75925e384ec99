package com.welmevio.advannetlib.spec.device;

/**
 * Finds the devices of the AdvanNet servers and tells its listeners.
 */
public interface DeviceDiscoverer {
	public void registerListener(DeviceDiscovererListener listener);

	public void removeListener(DeviceDiscovererListener listener);
}
