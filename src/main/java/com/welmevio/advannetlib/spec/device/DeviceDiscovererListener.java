package com.welmevio.advannetlib.spec.device;

import java.util.Collection;

/**
 * Told when devices appear (FIRST_HI), are seen again (HI), are lost (BY), or discovery fails.
 */
public interface DeviceDiscovererListener {

	public interface DeviceDiscovererEvent {
		public enum Type {
			FIRST_HI, HI, BY, ERROR
		}

		public Type getType();

		public Collection<Device> getDevices();

		public Throwable getError();
	}

	public void notify(DeviceDiscovererEvent event);
}
