package com.welmevio.spec.device;

/**
 * Works out the serial number of a device.
 */
public interface DeviceSerialMgm {

	public String getSerial(Device d) throws DeviceException;
}
