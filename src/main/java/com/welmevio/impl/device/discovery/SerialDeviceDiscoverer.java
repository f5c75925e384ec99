/*
 * Serves as a discoverer for serial devices that never scans. Every discovery method returns an
 * empty iterator, and the lifecycle hooks do nothing. An address lookup just wraps the given
 * string in a SerialNetworkDevice without contacting anything. Only performsAutomaticDiscovery
 * looks further, asking whatever getSlave returns for the URL.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.discovery.NetworkDevice;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.log.ClassLog;

public class SerialDeviceDiscoverer extends DeviceDiscovererSupport implements CronCallback {
    private static final ClassLog log = ClassLog.getClassLog("[DEVICE]");

    @Override
    public void setIgnoreDeviceList(Set<String> deviceListLocations) {}

    public Iterator<Device> discover() {
        // The raw EMPTY_SET gives an unchecked iterator whose hasNext() is false at once.
        return Collections.EMPTY_SET.iterator();
    }

    @Override
    public Iterator<Device> discover(boolean ignoreFI) {
        return Collections.EMPTY_SET.iterator();
    }

    @Override
    public Iterator<NetworkDevice> discoverCandidates() {
        return Collections.EMPTY_SET.iterator();
    }

    @Override
    public NetworkDevice getNetworkDevice(String addr) throws UnknownHostException {
        // The ignoreFI and spec arguments are unused by the overload below, so
        // UnknownHostException is never actually raised on this path.
        return getNetworkDevice(addr, false, null);
    }

    @Override
    public NetworkDevice getNetworkDevice(String addr, boolean ignoreFI, DeviceSpec spec) {
        // The address string becomes the serial device name unchanged, with no lookup or
        // validation; any value, including null, yields a new device.
        return new SerialNetworkDevice(addr);
    }

    @Override
    public void start() {
        // do nothing
    }

    @Override
    public void pause() {
        // do nothing
    }

    @Override
    public void restart() {
        // do nothing
    }

    public boolean callback(CronHandler handler) {
        return true;
    }

    @Override
    public void waitForFirstCycle() {
        // do nothing
    }

    @Override
    public void clearIgnoreDeviceList() {
    }

    @Override
    public boolean performsAutomaticDiscovery(String url) {
        // getSlave is called twice; when nothing is returned for the URL the answer is false.
        return getSlave(url) != null ? getSlave(url).performsAutomaticDiscovery(url) : false;
    }
}
