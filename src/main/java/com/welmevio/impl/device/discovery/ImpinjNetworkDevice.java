/*
 * Represents one Impinj device on the network through its NetworkSettings and a FirmwareInfo that
 * is set from outside. It reports model "IMPINJ", type LANTRONIX and version V1, and passes that
 * model and its address to Lantronix helpers for reboot, settings changes and reachability checks.
 * applySettings pushes new settings only when they differ, notifies registered listeners, and then
 * updates the held settings. It never queries firmware: figureOutFirmware returns null and
 * hasFirmware returns false.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.EthernetNetworkDevice;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.device.discovery.NetworkDeviceSetter;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.LantronixDeviceUtil;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class ImpinjNetworkDevice extends InitializableBase implements EthernetNetworkDevice,NetworkDeviceSetter {
	protected static final ClassLog log = ClassLog.getClassLog("[DEVICE_DISCOVERY]");
	protected NetworkSettings ns;
	protected FirmwareInfo fi;
	protected List<NetworkDeviceListener> listeners = new ArrayList<NetworkDeviceListener>();
	protected long lastAliveChecked;
	/**
	 * The initial 2000 applies only until onInit, which replaces it with the configured value or
	 * 1500.
	 */
	protected int pingTimeout = 2000;
	protected int telnetFailWaitTime = 1000;
	public ImpinjNetworkDevice(NetworkSettings ns){
		this.ns = ns;
	}
	
	
	public void setFirmware(FirmwareInfo fi){
		this.fi = fi; 
	}
	
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		pingTimeout = ch.getInt("pingTimeout",1500);
		telnetFailWaitTime = ch.getInt("telnetFailWaitTime",1000);
	}

	public String getModel() {
		return "IMPINJ";
	}

	public int getTelnetPort() {
		// No telnet port. This -1 is passed as the port to the settings and reachability helpers.
		return -1;
	}

	public NetworkDevice.Type getType() {
		return NetworkDevice.Type.LANTRONIX;
	}

	public Version getVersion() {
		return Version.V1;
	}

	public FirmwareInfo getFirmwareInfo() {
		return fi;
	}

	public String toString() {
		return "[IP: " + ns.getAddress().toString() + " MAC: "+  NetworkUtil.toFormattedString(ns.getMacAddress(), true) +  "]";
	}


	
	public NetworkSettings getNetwork() {
		return ns;
	}

	public boolean restart() {
		return LantronixUtil.reboot(getModel(), NetworkUtil.addressToString(ns.getAddress()));
	}

	/**
	 * The while(true) with breaks is a single pass that stops at the first difference. It checks
	 * the address, then the gateway (null-aware), then the mask, then the type. When none differ,
	 * the method returns without contacting the device.
	 */
	public void applySettings(NetworkSettings newSettings) throws IOException {
		boolean change = false;
		while (true) {
			if (!ns.getAddress().equals(newSettings.getAddress())) {
				change = true;
				break;
			}
			if (ns.getGateway() == null ? newSettings.getGateway() != null
					: !ns.getGateway().equals(newSettings.getGateway())) {
				change = true;
				break;
			}
			if (!ns.getMask().equals(newSettings.getMask())) {
				change = true;
				break;
			}
			if (!ns.getType().equals(newSettings.getType())) {
				change = true;
				break;
			}
			break;
		}

		if (!change) {
			return;
		}

		String model = getModel();
		int port = getTelnetPort();
		// Listeners are notified and the held settings updated only if the helper reports success.
		// On a false result nothing changes.
		if (LantronixUtil.setNetworkSettings(model, newSettings, ns.getAddress().getHostAddress(), port)) {
			// The event's old settings are the same ns object that is overwritten just below, so
			// listeners see the old values only while notify runs.
			NetworkDeviceEvent event = new DummyNetworkDeviceEvent(NetworkDevice.NetworkDeviceEvent.Type.NETWORK_CHANGE, ns, newSettings);
			for (NetworkDeviceListener l : listeners) {
				l.notify(event);
			}
			ns.setAddress(newSettings.getAddress());
			ns.setMask(newSettings.getMask());
			ns.setGateway(newSettings.getGateway());
			ns.setType(newSettings.getType());
		}
	}

	public void register(NetworkDeviceListener listener) {
		listeners.add(listener);
		
	}

	public void remove(NetworkDeviceListener listener) {
		listeners.remove(listener);
		
	}

	public boolean isAlive() {
		// Passes -1 as the port and pingTimeout as the timeout.
		return LantronixDeviceUtil.isReachable(ns.getAddress(), getTelnetPort(), pingTimeout, true);
	}

	/**
	 * Carries the type of a settings change together with the settings before and after it.
	 */
	public class DummyNetworkDeviceEvent implements NetworkDeviceEvent{
		private NetworkDevice.NetworkDeviceEvent.Type type;
		private NetworkSettings olds,news;
		public DummyNetworkDeviceEvent(NetworkDevice.NetworkDeviceEvent.Type type,NetworkSettings olds,NetworkSettings news){
			this.type = type;
			this.olds = olds;
			this.news = news;
		}
		
		public NetworkDevice.NetworkDeviceEvent.Type getType() {
			return type;
		}

		public NetworkSettings getNewSettings() {
			return news;
		}

		public NetworkSettings getOldSettings() {
			return olds;
		}
		
	}

	public FirmwareInfo figureOutFirmware() throws DeviceConnectException {
		return null;
	}

	public void applyParams(WelmevioCode code) throws Exception {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}


	public boolean hasFirmware() {
		return false;
	}
}
