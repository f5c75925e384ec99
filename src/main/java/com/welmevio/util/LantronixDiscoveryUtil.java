/*
 * Discovers Lantronix modules by sending query packets through a LantronixDiscovererExecutor. Its
 * run() reads replies on the executor's socket. Each reply that carries a MAC is wrapped in a
 * DummyNetworkInterface, a model is chosen from the reply bytes, and the matching device object is
 * stored under the formatted MAC.
 */
package com.welmevio.util;

import com.welmevio.impl.device.discovery.lantronix.MatchPort_AR;
import com.welmevio.impl.device.discovery.lantronix.MatchPort_BG;
import com.welmevio.impl.device.discovery.lantronix.MatchPort_NR;
import com.welmevio.impl.device.discovery.lantronix.XPort;
import com.welmevio.lantronix.LantronixDiscovererExecutor;
import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the Lantronix modules on the local networks by broadcasting the discovery query.
 */
public class LantronixDiscoveryUtil {

	private LantronixDiscoveryUtil() {
	}

	/**
	 * The modules that answer, by MAC (AA:BB:...). Query packets 0xF6 and/or 0xF8 are sent to
	 * 255.255.255.255 when broadcast, else to this host only (127.0.0.1), and answers are read
	 * until rounds waits of timeout ms have passed without one.
	 */
	public static Map<String, NetworkDevice> foundDevices(boolean sendPacketType0, boolean sendPacketType1, boolean broadcast,
			final int timeout, final int rounds) {
		final Map<String, NetworkDevice> devices = new LinkedHashMap<String, NetworkDevice>();
		try {
			// When not broadcasting, the query goes to the loopback address.
			InetAddress remote = InetAddress.getByName(broadcast ? "255.255.255.255" : "127.0.0.1");
			new LantronixDiscovererExecutor(InetAddress.getByName("0.0.0.0"), remote, LantronixUtil.PORT, sendPacketType0, sendPacketType1) {
				public Object run() throws Exception {
					getSocket().setSoTimeout(timeout);
					// i is advanced only on a timeout and is never reset, so the loop ends after
					// rounds timeouts in total. For example, rounds 3 with timeout 500 waits at
					// least 1.5 s. A rounds value below 1 is treated as 1.
					for (int i = 0; i < Math.max(1, rounds);) {
						DatagramPacket p = new DatagramPacket(new byte[256], 256);
						try {
							getSocket().receive(p);
						} catch (SocketTimeoutException e) {
							i++;
							continue;
						}
						byte[] mac = NetworkUtil.getMacAddress(p);
						// Replies without a MAC are skipped and do not count toward rounds.
						if (mac == null)
							continue;
						DummyNetworkInterface ns = new DummyNetworkInterface();
						ns.setAddress(p.getAddress());
						ns.setMacAddress(mac);
						// Only the received bytes are passed on, not the whole 256-byte buffer.
						LantronixUtil.Devices model = LantronixUtil.getModel(java.util.Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()));
						// Any model other than XPort, BG or NR, including null, becomes a
						// MatchPort_AR.
						NetworkDevice nd = model == LantronixUtil.Devices.XPORT ? new XPort(ns)
								: model == LantronixUtil.Devices.MATCHPORT_BG ? new MatchPort_BG(ns)
								: model == LantronixUtil.Devices.MATCHPORT_NR ? new MatchPort_NR(ns) : new MatchPort_AR(ns);
						// A module that answers more than once is stored again under the same MAC,
						// replacing the earlier object while keeping its first position.
						devices.put(NetworkUtil.getMacAddress(mac), nd);
					}
					return null;
				}
			}.start();
		} catch (Exception e) {
			// Devices found before a failure are still returned.
			System.err.println("Discovery error: " + e.getMessage());
		}
		return devices;
	}
}
