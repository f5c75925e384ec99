package com.welmevio.spec.zone;

/**
 * Binds a virtual zone to a device.
 */
public interface VirtualZoneSetter {

	public void setDeviceId(String id);
}
