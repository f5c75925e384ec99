package com.welmevio.advannetlib.spec;

import java.net.InetAddress;

/**
 * Sets where an AdvanNet server instance is reached.
 */
public interface AdvanNetServerInstanceSetter {
	public void setAddress(InetAddress address);
}
