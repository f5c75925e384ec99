package com.welmevio.os.linux;

import com.welmevio.os.OSService;

/**
 * A systemd unit of the host, named as systemctl names it.
 */
public class SystemdLinuxOSService implements OSService {

	private final String name;

	private SystemdLinuxOSService(String name) {
		this.name = name;
	}

	public static SystemdLinuxOSService createServiceByName(String name) {
		return new SystemdLinuxOSService(name);
	}

	public String getName() {
		return name;
	}
}
