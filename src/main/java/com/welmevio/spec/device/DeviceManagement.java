/*
 * Declares the registry of devices known to the agent. A device can be added under an id, removed,
 * and looked up by string id, DeviceID, IP or MAC bytes.
 */
package com.welmevio.spec.device;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.FirmwareInfo;

/**
 * Registry of the devices known to the agent.
 */
public interface DeviceManagement {

	/**
	 * The only method here declared to throw IOException.
	 */
	public void addDevice(String id, Device device) throws IOException;

	public void removeDevice(Device device);

	public Device getDeviceForID(String id);

	public Device getDeviceForID(DeviceID id);

	public Device getDeviceForIP(String ip);

	public Device getDeviceForMac(byte[] mac);

	public Set<String> getDevicesIDs();

	public Collection<Device> getDevices();

	public int getDevicesSize();

	/**
	 * Builds a DeviceSpec.FirmwareVersion either from version and revision strings or from a
	 * FirmwareInfo.
	 */
	public DeviceSpec.FirmwareVersion createFirmware(String version, String revision);

	public DeviceSpec.FirmwareVersion createFirmware(FirmwareInfo info);
}
