package com.welmevio.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;

/**
 * UDP helpers.
 */
public class UDPutil {

	private UDPutil() {
	}

	/**
	 * Sends one datagram from the local address to remote:port. config: SOCKET_OUT_PORT (Integer,
	 * source port; default any), IGNORE_RESPONSE (Boolean; default false: waits for one reply),
	 * TIMEOUT (Integer ms to wait, default 2000). Returns the reply, or null when ignored or when
	 * none came in time.
	 */
	public static byte[] sendUnique(InetAddress local, InetAddress remote, int port, byte[] data, Map config) throws IOException {
		Object o = config == null ? null : config.get("SOCKET_OUT_PORT");
		int outPort = o instanceof Number ? ((Number) o).intValue() : 0;
		boolean ignore = config != null && Boolean.TRUE.equals(config.get("IGNORE_RESPONSE"));
		Object t = config == null ? null : config.get("TIMEOUT");
		int timeout = t instanceof Number ? ((Number) t).intValue() : 2000;

		try (DatagramSocket socket = new DatagramSocket(null)) {
			socket.setReuseAddress(true);
			try {
				if (local != null && NetworkInterface.getByInetAddress(local) == null)
					throw new SocketException("not a local address");
				socket.bind(new InetSocketAddress(local, outPort));
			} catch (SocketException e) {
				// the address is not one of this host's interfaces: any local address
				socket.bind(new InetSocketAddress(outPort));
			}
			socket.send(new DatagramPacket(data, data.length, remote, port));
			if (ignore)
				return null;
			socket.setSoTimeout(timeout);
			DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
			try {
				socket.receive(reply);
			} catch (SocketTimeoutException e) {
				return null;
			}
			return Arrays.copyOfRange(reply.getData(), reply.getOffset(), reply.getOffset() + reply.getLength());
		}
	}
}
