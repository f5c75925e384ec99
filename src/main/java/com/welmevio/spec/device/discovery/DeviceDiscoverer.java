package com.welmevio.spec.device.discovery;

import java.net.UnknownHostException;
import java.util.Iterator;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSpec;

/**
 * Finds the devices on the network or serial ports and tells its listeners when they come and go.
 */
public interface DeviceDiscoverer {

	public void addListener(DeviceDiscoveryListener listener);

	/** The devices found, looking again when forced. */
	public Iterator<Device> discover(boolean force);

	/** The network devices found that are not yet devices. */
	public Iterator<NetworkDevice> discoverCandidates();

	public NetworkDevice getNetworkDevice(String address) throws UnknownHostException, DeviceConnectException;

	public NetworkDevice getNetworkDevice(String address, boolean ignoreFI, DeviceSpec spec) throws UnknownHostException, DeviceConnectException;

	/** Whether this discoverer finds the address by itself, without being asked. */
	public boolean performsAutomaticDiscovery(String address);

	/** Whether the device at the address answers. */
	public boolean pingDevice(String address) throws Exception;

	public void start();

	public void pause();

	public void restart();

	public void waitForFirstCycle();

	public void shutdown();
}
