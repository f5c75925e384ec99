/*
 * Declares the stored side of configuration. It finds the system mode for a device spec or for a
 * product code, and lists all system modes. It loads, stores and resets the system configuration,
 * and loads, stores and resets one device's configuration, keyed by its MAC bytes.
 */
package com.welmevio.spec.conf;

import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.device.DeviceSpec;

import java.util.Collection;

/**
 * The system modes catalogue and the stored system and device configurations.
 */
public interface ConfManagement {
	public SystemMode getSystemModeForSpec(DeviceSpec spec);

	public SystemMode getSystemModeForSpec(WelmevioCode code);

	public Collection<SystemMode> getSystemModes();

	public SystemConfig loadSystemConfig();

	public void storeSystemConfig(SystemConfig systemConfig);

	public boolean resetSystemConfig();

	public DeviceConfig loadDeviceConfig(byte[] mac);

	public boolean storeDeviceConfig(DeviceConfig config);

	public boolean resetDeviceConfig(byte[] mac);
}
