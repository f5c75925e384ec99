package com.welmevio.spec.device.discovery;

import java.io.IOException;
import java.util.Collection;

import com.welmevio.spec.device.Device;

/**
 * Told when devices appear (first time or again) or disappear.
 */
public interface DeviceDiscoveryListener {

	/** Devices found or lost by a discoverer. */
	public interface DeviceDiscoveryEvent {

		public enum Type {
			FIRST_HI, HI, BY
		}

		public Type getType();

		public Collection<Device> getDevices();
	}

	public void notify(DeviceDiscoveryEvent event) throws IOException;
}
