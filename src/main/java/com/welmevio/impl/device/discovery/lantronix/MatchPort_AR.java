/*
 * Binds the Lantronix base device to MATCHPORT_AR, so getModel gives "MATCHPORT_AR" and its
 * command line is reached on telnet port 23.
 */
package com.welmevio.impl.device.discovery.lantronix;

import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.util.net.NetworkSettings;

/**
 * Device behind a Lantronix MatchPort AR module.
 */
public class MatchPort_AR extends LantronixNetworkDevice_V1 {

	public MatchPort_AR(NetworkSettings ns) {
		super(ns);
	}

	@Override
	protected LantronixUtil.Devices getDevice() {
		return LantronixUtil.Devices.MATCHPORT_AR;
	}
}
