/*
 * Binds the Lantronix base device to XPORT, so getModel gives "XPORT" and its command line uses
 * telnet port 9999.
 */
package com.welmevio.impl.device.discovery.lantronix;

import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.util.net.NetworkSettings;

/**
 * Device behind a Lantronix XPort module.
 */
public class XPort extends LantronixNetworkDevice_V1 {

	public XPort(NetworkSettings ns) {
		super(ns);
	}

	@Override
	protected LantronixUtil.Devices getDevice() {
		return LantronixUtil.Devices.XPORT;
	}
}
