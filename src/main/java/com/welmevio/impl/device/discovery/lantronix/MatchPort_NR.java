/*
 * Binds the Lantronix base device to MATCHPORT_NR, so getModel gives "MATCHPORT_NR" and its
 * command line is reached on telnet port 23.
 */
package com.welmevio.impl.device.discovery.lantronix;

import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.util.net.NetworkSettings;

/**
 * Device behind a Lantronix MatchPort NR module.
 */
public class MatchPort_NR extends LantronixNetworkDevice_V1 {

	public MatchPort_NR(NetworkSettings ns) {
		super(ns);
	}

	@Override
	protected LantronixUtil.Devices getDevice() {
		return LantronixUtil.Devices.MATCHPORT_NR;
	}
}
