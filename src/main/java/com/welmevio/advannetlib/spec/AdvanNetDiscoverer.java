package com.welmevio.advannetlib.spec;

import java.net.InetAddress;
import java.util.Iterator;

/**
 * Finds the AdvanNet servers of the network.
 */
public interface AdvanNetDiscoverer {
	public Iterator<AdvanNetServerInstance> discover();

	public AdvanNetServerInstance discoverAtAddress(InetAddress address);

	public void clear();
}
