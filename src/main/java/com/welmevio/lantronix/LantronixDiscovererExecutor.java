package com.welmevio.lantronix;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * One round of Lantronix UDP discovery from a local address: start() opens a socket on that
 * address, sends the queries (type 0: 00 00 00 F6, firmware query answered with F7; type 1:
 * 00 00 00 F8, setup record query answered with F9) to the remote address and port, then runs
 * run(), which reads the answers from getSocket(). The socket is closed afterwards.
 */
public abstract class LantronixDiscovererExecutor {

	public static final byte[] PACKET_TYPE0 = {0x00, 0x00, 0x00, (byte) 0xF6};
	public static final byte[] PACKET_TYPE1 = {0x00, 0x00, 0x00, (byte) 0xF8};

	private final InetAddress local;
	private final InetAddress remote;
	private final int port;
	private final boolean sendPacketType0;
	private final boolean sendPacketType1;
	private DatagramSocket socket;

	public LantronixDiscovererExecutor(InetAddress local, InetAddress remote, int port, boolean sendPacketType0, boolean sendPacketType1) {
		this.local = local;
		this.remote = remote;
		this.port = port;
		this.sendPacketType0 = sendPacketType0;
		this.sendPacketType1 = sendPacketType1;
	}

	/** Reads the answers; what it returns is what start() returns. */
	public abstract Object run() throws Exception;

	protected DatagramSocket getSocket() {
		return socket;
	}

	public Object start() throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(local, 0));
		try {
			socket.setBroadcast(true);
			if (sendPacketType0) {
				socket.send(new DatagramPacket(PACKET_TYPE0, PACKET_TYPE0.length, remote, port));
			}
			if (sendPacketType1) {
				socket.send(new DatagramPacket(PACKET_TYPE1, PACKET_TYPE1.length, remote, port));
			}
			return run();
		} finally {
			socket.close();
		}
	}
}
