/*
 * Network device for NUC boards that passes both constructors straight to LinuxNetworkDevice and
 * differs only by reporting its model as "Unknown".
 */
package com.welmevio.mcu.impl.nuc;

import com.welmevio.mcu.impl.linux.LinuxNetworkDevice;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.net.NetworkSettings;

public class NUCNetworkDevice extends LinuxNetworkDevice{

	public NUCNetworkDevice(NetworkSettings ns) {
		super(ns);
	}

	public NUCNetworkDevice(NetworkManagement n, String[] ifaces,
			boolean forceFirst) {
		super(n, ifaces, forceFirst);
	}

	public String getModel() {
		return "Unknown";
	}

}
