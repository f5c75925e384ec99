/*
 * Declares a system mode, which groups the device modes offered to the device specs it serves. A
 * device mode can be looked up by id, by read mode or as the default. The mode also gives actuator
 * maps shared by all modes of a device.
 */
package com.welmevio.spec.conf;

import com.welmevio.framework.spec.AllowedValues;
import com.welmevio.framework.spec.Identifiable;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDReadMode;

import java.util.Collection;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * The device modes of the device specs it serves, with the default one.
 */
public interface SystemMode extends XMLMarshallable {
	public String getID();

	public String getSource();

	public Collection<DeviceSpec> getDeviceSpecs();

	public Collection<DeviceMode> getDeviceModes();

	public int getDeviceModesSize();

	public Collection<String> getDeviceModeIds();

	/**
	 * Looks up a device mode by one of the ids that getDeviceModeIds lists.
	 */
	public DeviceMode getDeviceModeForId(String id);

	public DeviceMode getDefaultDeviceMode();

	public DeviceMode getDeviceModeForReadMode(RFIDReadMode readMode);

	/**
	 * ConfRuntime.getCommonActuatorConf takes the same Device argument.
	 */
	public ActuatorConf getCommonActuatorConf(Device d);
}
