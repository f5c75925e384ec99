package com.welmevio.spec.conf;

import java.util.Map;

import net.ihg.util.GenericVersion;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * The stored configuration of one device (by MAC): device, actuator and runtime maps.
 */
public interface DeviceConfig extends XMLMarshallable {
	public byte[] getMac();

	public void setMac(byte[] mac);

	public GenericVersion getVersion();

	public void setVersion(GenericVersion version);

	public Map getDeviceXMap();

	public Map getActuatorXMap();

	public Map getRuntimeXMap();
}
