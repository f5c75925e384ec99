/*
 * Presents a serial port as a NetworkDevice so it can pass through the same code as networked
 * units. The port name is its only identity: getDevice, getPort and toString all derive from it.
 * Network-specific queries return fixed placeholders: an empty model, telnet port -1 and an inert
 * NetworkSettings object. Firmware info is whatever the constructor received, and registered
 * listeners are only stored, never notified here.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.net.NetworkSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.ihg.util.InitializableBase;

public class SerialNetworkDevice extends InitializableBase implements NetworkDevice {
    /**
     * Kept in registration order; duplicates are allowed.
     */
    private List<NetworkDeviceListener> listeners = new ArrayList<NetworkDeviceListener>();
    private String serialDevice;
    /**
     * Null when built through the one-argument constructor, in which case getFirmwareInfo returns
     * null.
     */
    private FirmwareInfo fw;

    public SerialNetworkDevice(String serialDevice, FirmwareInfo fw) {
        this.serialDevice = serialDevice;
        this.fw = fw;
    }

    public SerialNetworkDevice(final String serialDevice) {
        this(serialDevice, null);
    }

    @Override
    public void onInit() {
        // Base initialization runs before the configuration helper is requested.
        super.onInit();

        /* Ensure config is made */
        getConfigurationHelper();
    }

    public String getDevice() {
        return serialDevice;
    }

    /**
     * A serial port has no separate port number, so the device name doubles as the port string.
     */
    public String getPort() {
        return serialDevice;
    }

    @Override
    public String getModel() {
        return "";
    }

    public int getTelnetPort() {
        // -1 lies outside the valid TCP port range, so it cannot be mistaken for a real telnet
        // port.
        return -1;
    }

    @Override
    public Type getType() {
        return NetworkDevice.Type.SERIAL;
    }

    @Override
    public Version getVersion() {
        return NetworkDevice.Version.V1;
    }

    @Override
    public FirmwareInfo getFirmwareInfo() {
        return fw;
    }

    @Override
    public String toString() {
        // For a device named "COM1" this yields "[Serial: COM1]"; a null name prints "[Serial:
        // null]".
        return "[Serial: " + serialDevice + "]";
    }

    @Override
    public NetworkSettings getNetwork() {
        // A new object is built on every call; its setters discard their input, so nothing written
        // through it persists, and its getters return null, false, 0 or fixed names.
        return new NetworkSettings() {

            @Override
            public void setType(Type type) {

            }

            @Override
            public void setMask(InetAddress mask) {

            }

            @Override
            public void setMacAddress(byte[] mac) {

            }

            @Override
            public void setGateway(InetAddress gateway) {

            }

            public void setBroadcast(InetAddress b) {

            }

            @Override
            public void setAddress(InetAddress addr) {

            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public Type getType() {
                return NetworkSettings.Type.UNKNOWN;
            }

            public String getName() {
                return "Serial device";
            }

            public int getMaskPrefix() {
                // A zero prefix is consistent with the null mask below.
                return 0;
            }

            @Override
            public InetAddress getMask() {
                return null;
            }

            @Override
            public byte[] getMacAddress() {
                return null;
            }

            @Override
            public InetAddress getGateway() {
                return null;
            }

            public InetAddress getBroadcast() {
                return null;
            }

            @Override
            public InetAddress getAddress() {
                return null;
            }

            public List<NetworkSettings> getDerivedInterfaces() {
                return null;
            }

            public String getDesc() {
                // Mirrors getName, so both read "Serial device".
                return getName();
            }

            @Override
            public boolean isVirtual() {
                return false;
            }

            public Collection<InetAddress> getDNSs() {
                return null;
            }

            public void addDNS(InetAddress dns) {

            }

        };
    }

    @Override
    public void applySettings(NetworkSettings newSettings) throws IOException {
        // do nothing
    }

    @Override
    public void register(NetworkDeviceListener listener) {
        // No null or duplicate check; the listener is appended as given.
        listeners.add(listener);
    }

    public void remove(NetworkDeviceListener listener) {
        // List.remove drops only the first equal entry, so a listener registered twice remains
        // once.
        listeners.remove(listener);
    }

    @Override
    public boolean isAlive() {
        // Reported alive without probing the port.
        return true;
    }

	@Override
	public boolean hasFirmware() {

		// Returns true whether or not fw was supplied.
		return true;
	}

    @Override
    public FirmwareInfo figureOutFirmware(){
        // Does not derive anything and returns null even when fw is set.
        return null;
    }
}
