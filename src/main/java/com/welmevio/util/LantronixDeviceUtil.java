package com.welmevio.util;

import com.welmevio.lantronix.LantronixDiscovererExecutor;
import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Checks on the Lantronix network modules inside the readers.
 */
public class LantronixDeviceUtil {

	private LantronixDeviceUtil() {
	}

	/** The module a product carries: XPort in series 50, MatchPort BG (wifi) or AR in series 100. */
	public static LantronixUtil.Devices getModel(DeviceSpec spec) {
		if (CodeUtil.isTechSeries(spec, "50"))
			return LantronixUtil.Devices.XPORT;
		if (CodeUtil.isTechSeries(spec, "100"))
			return CodeUtil.hasWifi(spec.getCode()) ? LantronixUtil.Devices.MATCHPORT_BG : LantronixUtil.Devices.MATCHPORT_AR;
		return null;
	}

	/**
	 * True when the device answers: a TCP connection to telnetPort when it is above 0, else (or
	 * also, with ping, when the connection fails) an ICMP/echo reachability test.
	 */
	public static boolean isReachable(InetAddress address, int telnetPort, int timeout, boolean ping) {
		if (address == null)
			return false;
		if (telnetPort > 0 && NetworkUtil.isSocketOpened(address, telnetPort, timeout))
			return true;
		if (telnetPort > 0 && !ping)
			return false;
		try {
			return address.isReachable(timeout);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sends the discovery query to the module at address and waits for its answer (an F7 reply
	 * with a MAC) for up to rounds times socketTimeout ms.
	 */
	public static boolean pingDeviceReal(final InetAddress address, int port, boolean sendPacketType0, boolean sendPacketType1,
			final int socketTimeout, final int rounds) throws Exception {
		Object r = new LantronixDiscovererExecutor(InetAddress.getByName("0.0.0.0"), address, port, sendPacketType0, sendPacketType1) {
			public Object run() throws Exception {
				getSocket().setSoTimeout(socketTimeout);
				for (int i = 0; i < Math.max(1, rounds); i++) {
					DatagramPacket p = new DatagramPacket(new byte[256], 256);
					try {
						getSocket().receive(p);
					} catch (SocketTimeoutException e) {
						continue;
					}
					if (address.equals(p.getAddress()) && NetworkUtil.getMacAddress(p) != null)
						return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
		}.start();
		return Boolean.TRUE.equals(r);
	}
}
