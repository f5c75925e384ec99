package com.welmevio.spec.device.discovery;

import java.util.Iterator;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.model.FirmwareInfo;

/**
 * Builds the device that answers at an address: from the statically configured devices or from
 * the templates matching its firmware.
 */
public interface DeviceResolver {

	/** The statically configured devices. */
	public Iterator<Device> getStatic();

	/** The statically configured device at the address that matches d, or null. */
	public Device getStatic(String ip, Device d);

	public Device resolveStatic(NetworkDevice nd);

	public Device resolveDynamic(FirmwareInfo fi);
}
