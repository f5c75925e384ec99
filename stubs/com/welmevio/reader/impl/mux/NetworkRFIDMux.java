// Stand-in for the external antenna multiplexer that a reader's <muxDevice> names (a Speedway's
// antenna switch at an IP, whose protocol the repository does not hold). The class factory builds
// it from <muxDevice> and its <ip>; the reader inits it, switches its input 1 to the multiplexer
// port of each read and closes it at disconnect. Nothing is sent: a switch is only logged.
package com.welmevio.reader.impl.mux;

import com.welmevio.spec.reader.ControllableRFIDMux;

import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class NetworkRFIDMux extends InitializableBase implements ControllableRFIDMux {

	private static ClassLog log = ClassLogFactory.getLog("NetworkRFIDMux");

	private String ip;
	private boolean inited;

	@Override
	public void onInit() {
		ip = getConfigurationHelper().getString("ip");
	}

	public boolean isInited() {
		return inited;
	}

	public boolean init() {
		inited = true;
		log.info("mux[" + ip + "] inited");
		return true;
	}

	public boolean close() {
		inited = false;
		log.info("mux[" + ip + "] closed");
		return true;
	}

	public String getIP() {
		return ip;
	}

	/** A closed multiplexer does not answer. */
	public boolean setAntennaPort(int input, int port) {
		if (!inited) return false;
		log.info("mux[" + ip + "] input " + input + " switched to port " + port);
		return true;
	}
}
