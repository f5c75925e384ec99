package com.welmevio.os.spec;

import com.welmevio.util.net.NetworkSettings;

import java.net.InetAddress;
import java.util.Set;

/**
 * The network interfaces of the host: their settings, and applying new ones.
 */
public interface NetworkManagement {

	/** Chooses the interfaces getDevices(DeviceFilter) returns. */
	interface DeviceFilter {
		boolean accepts(NetworkSettings ns);
	}

	/** Names of all interfaces. */
	Set<String> getDevices();

	/** Names of the interfaces the filter accepts. */
	Set<String> getDevices(DeviceFilter filter);

	/** Settings of the named interface, null when there is no such interface. */
	NetworkSettings getSettings(String name);

	/** Settings of the interface whose network holds the address, null when none does. */
	NetworkSettings getSettingsForNetwork(InetAddress address);

	/** Settings of the first interface with an address that is not loopback, null when none. */
	NetworkSettings getFirst();

	/** Applies the settings to the interface they name; false when that fails. */
	boolean apply(NetworkSettings settings);

	/** Drops what is known of the interfaces, so that they are read again. */
	void reset();
}
