/*
 * Binds the Lantronix base device to MATCHPORT_BG, so getModel gives "MATCHPORT_BG" and its
 * command line is reached on telnet port 9999.
 */
package com.welmevio.impl.device.discovery.lantronix;

import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.util.net.NetworkSettings;

/**
 * Device behind a Lantronix MatchPort BG module.
 */
public class MatchPort_BG extends LantronixNetworkDevice_V1 {

	public MatchPort_BG(NetworkSettings ns) {
		super(ns);
	}

	@Override
	protected LantronixUtil.Devices getDevice() {
		return LantronixUtil.Devices.MATCHPORT_BG;
	}
}
