/*
 * Exposes only the local board as a network device: every getNetworkDevice call, whatever the
 * address, builds a LinuxNetworkDevice from the default eth0 settings of the global network
 * manager. Discovery methods return empty iterators, and the lifecycle, ignore-list, first-cycle
 * and cron hooks do nothing. Only performsAutomaticDiscovery looks further, asking the slave
 * registered for the address.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.mcu.impl.linux.LinuxMCUUtil;
import com.welmevio.mcu.impl.linux.LinuxNetworkDevice;
import com.welmevio.os.OSManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.net.NetworkSettings;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.log.ClassLog;

/**
 * Virtual device discoverer which only exposes the local device, built from the eth0 network settings.
 */
public class BeagleBoneDeviceDiscoverer extends DeviceDiscovererSupport implements CronCallback {
	private static final ClassLog log = ClassLog.getClassLog("[DEVICE]");

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#setIgnoreDeviceList(java.util.Set)
	 */
	@Override
	public void setIgnoreDeviceList(Set<String> ignore) {
	}

	/**
	 * Not needed
	 * 
	 * @return an empty iterator
	 */
	public Iterator<Device> discover() {
		// Collections.EMPTY_SET is the raw empty set, so this is an unchecked empty iterator;
		// callers see no devices.
		return Collections.EMPTY_SET.iterator();
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#discover(boolean)
	 */
	@Override
	public Iterator<Device> discover(boolean force) {
		return Collections.EMPTY_SET.iterator();
	}

	@Override
	public Iterator<NetworkDevice> discoverCandidates() {
		return Collections.EMPTY_SET.iterator();
	}

	@Override
	public NetworkDevice getNetworkDevice(String address) throws UnknownHostException {
		// Passes ignoreFI false and no spec, which the overload ignores anyway.
		return getNetworkDevice(address, false, null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#getNetworkDevice(java.lang.String, boolean,
	 * com.welmevio.spec.device.DeviceSpec)
	 */
	@Override
	public NetworkDevice getNetworkDevice(String address, boolean ignoreFI, DeviceSpec spec) {
		// Address, flag and spec play no part; a new device object is built on each call from the
		// current eth0 settings.
		NetworkSettings def = LinuxMCUUtil.getDefaultNS(OSManager.getGlobal().getNetworkManager(), "eth0");
		return new LinuxNetworkDevice(def);
	}

	@Override
	public void start() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#pause()
	 */
	@Override
	public void pause() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#restart()
	 */
	@Override
	public void restart() {
	}

	/**
	 * We are in a cron thread.
	 */
	public boolean callback(CronHandler handler) {
        // Does no work in the cron thread and always returns true.
        return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#waitForFirstCycle()
	 */
	@Override
	public void waitForFirstCycle() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#clearIgnoreDeviceList()
	 */
	@Override
	public void clearIgnoreDeviceList() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#performsAutomaticDiscovery(java.lang.String)
	 */
	@Override
	public boolean performsAutomaticDiscovery(String address) {
		// This discoverer finds nothing itself, so a slave registered for the address decides;
		// without one the answer is false.
		return getSlave(address) != null ? getSlave(address).performsAutomaticDiscovery(address) : false;
	}

}
