/*
 * Declares the configuration in force while the system runs. Device modes and actuator maps are
 * kept per device and per device mode. The apply methods push a SystemRuntimeConfig, a
 * DeviceConfig or a whole SystemConfig into the running system. Each returns a boolean, takes a
 * flag about differing versions and is declared to throw VersionMismatchException.
 */
package com.welmevio.spec.conf;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.Device;

import net.ihg.util.VersionMismatchException;

/**
 * The configuration in force: device modes and actuators per device, and the application of
 * stored configurations to the running system.
 */
public interface ConfRuntime {
	public void setDeviceMode(Device device, DeviceMode mode);

	public DeviceMode getDeviceMode(Device device);

	public ActuatorConf getActuatorConf(Device device, DeviceMode mode);

	public void setActuatorConf(Device device, DeviceMode mode, ActuatorConf conf);

	/**
	 * Unlike getActuatorConf, this takes no DeviceMode, so its result is tied to the device alone.
	 */
	public ActuatorConf getCommonActuatorConf(Device device);

	public SystemConfig getRuntimeSystemConfig();

	public DeviceConfig getRuntimeDeviceConfig(Device device);

	public boolean applyRuntimeSystemConfig(SystemRuntimeConfig runtimeConf, boolean allowDifferentVersion)
			throws VersionMismatchException;

	public boolean applyRuntimeDeviceConfig(Device device, DeviceConfig config, boolean allowDifferentVersion)
			throws VersionMismatchException;

	/**
	 * Takes the whole SystemConfig, which carries the SystemRuntimeConfig that
	 * applyRuntimeSystemConfig takes on its own.
	 */
	public boolean applyAllConfig(SystemConfig sc, boolean forceMismatchedVersions) throws VersionMismatchException;

	public void setParameter(Param param, Object value) throws ParamException;
}
