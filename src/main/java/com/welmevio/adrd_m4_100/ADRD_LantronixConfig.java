package com.welmevio.adrd_m4_100;

import com.welmevio.lantronix.LantronixUtil;

/**
 * The Lantronix serial-to-Ethernet bridge in front of a reader module: its model, its password,
 * and whether a connection that fails reboots the bridge and retries after rebootWaitTime ms.
 */
public class ADRD_LantronixConfig {

	private final LantronixUtil.Devices model;
	private String password;
	private final boolean handleReboot;
	private final long rebootWaitTime;

	public ADRD_LantronixConfig(LantronixUtil.Devices model, String password, boolean handleReboot, long rebootWaitTime) {
		this.model = model;
		this.password = password;
		this.handleReboot = handleReboot;
		this.rebootWaitTime = rebootWaitTime;
	}

	public LantronixUtil.Devices getModel() {
		return model;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isHandleReboot() {
		return handleReboot;
	}

	public long getRebootWaitTime() {
		return rebootWaitTime;
	}
}
