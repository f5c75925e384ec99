package com.welmevio.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * A UDP server on its own thread: start() opens the loop, startOperation() lets it answer
 * (packets before that are dropped), shutdown() closes it. Each packet goes to respond().
 */
public abstract class UDPServerSupport extends Thread {

	private final DatagramSocket socket;
	private volatile boolean operating;
	private volatile boolean stopped;

	public UDPServerSupport(int port) throws SocketException {
		super("UDPServer-" + port);
		setDaemon(true);
		DatagramSocket s = new DatagramSocket(null);
		try {
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(port));
		} catch (SocketException e) {
			s.close();
			throw e;
		}
		socket = s;
	}

	/** Answers one request; socket is the server's own. */
	public abstract void respond(DatagramPacket request, DatagramSocket socket) throws IOException;

	public void startOperation() {
		operating = true;
	}

	public void shutdown() {
		stopped = true;
		operating = false;
		socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[65535];
		while (!stopped) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				if (operating)
					respond(p, socket);
			} catch (IOException e) {
				if (stopped)
					return;
				System.err.println(getName() + ": " + e.getMessage());
			} catch (RuntimeException e) {
				System.err.println(getName() + ": error answering " + p.getAddress() + ": " + e);
			}
		}
	}
}
