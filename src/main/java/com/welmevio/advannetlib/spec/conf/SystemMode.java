package com.welmevio.advannetlib.spec.conf;

import com.welmevio.advannetlib.spec.device.DeviceException;

import java.util.List;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * The device modes of a remote device and the active one.
 */
public interface SystemMode extends XMLMarshallable {
	public List<DeviceMode> getModes();

	public DeviceMode getActiveDeviceMode();

	/** Makes the mode active, on the server too. */
	public void setActiveDeviceMode(DeviceMode mode) throws DeviceException;
}
