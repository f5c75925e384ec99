package com.welmevio.impl.advannetlib;

import com.welmevio.framework.spec.stats.StatsInfo;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.csv.CSVExporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class TCPClientSocketAdvanNetLibX extends InitializableBase implements StatsInfo {
	public static final long MAX_WAIT_TIME = 2500;
	public static final long WAIT_TIME = 80;
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNETLIB_SOCKET]");

	private static final int SOCKET_BUFF_SIZE = 1400;

	private boolean servingClient;

	private Socket socket;

	private ThroughputX receivedMessagesTh = ThroughputX.getThroughput(30000);
	private ThroughputX sentMessagesTh = ThroughputX.getThroughput(30000);
	private AdvanNetLibSocketListener parent;
	private static long staticTotalConnects = 0L;
	private int readTimeout = 1000;
	private long lastReadExport;

	public TCPClientSocketAdvanNetLibX() {
		super();
	}

	public TCPClientSocketAdvanNetLibX(AdvanNetLibSocketListener parent) {
		this.setParent(parent);
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		readTimeout = ch.getInt("readTimeout", 1000);
	}

	public void setParent(AdvanNetLibSocketListener parent) {
		this.parent = parent;
	}

	private void resetStats() {
		receivedMessagesTh.clear();
		sentMessagesTh.clear();
	}

	/**
	 * Checks whehther the client is connected or not.
	 * 
	 * @return True in case the client is currently connected, otherwise false.
	 */
	public boolean isConnected() {
		return servingClient;
	}

	/**
	 * Get the connection socket data.
	 * 
	 * @return The current socket where the client is connected, otherwise <b>null</b>.
	 */
	public Socket getClientSocket() {
		return socket;
	}

	/**
	 * Closes the client socket, if any, and marks the client as no longer served.
	 */
	public void shutdown() {
		if (socket != null) {
			try {
				log.info("shutdown() Client[" + socket.getInetAddress() + ":" + socket.getPort() + "] closing connection.");
				socket.close();
				socket = null;
			} catch (IOException closeException) {
				log.error("", closeException);
			}
		}
		servingClient = false;
	}

	/**
	 * Starts serving the given client socket. In case a client is already being served the method has no effect.
	 * 
	 * @param clientSocket
	 *            The remote client socket to serve data to.
	 * @return True in case the client was accepted, false in case another client is already being served.
	 * @throws IOException
	 */
	public synchronized boolean serveClient(Socket clientSocket) throws IOException {
		// Only one client is served at a time. A second call returns false and leaves the current
		// socket and streams untouched.
		if (servingClient) {
			return false;
		}
		socket = clientSocket;
		socket.setKeepAlive(true);
		// Reads block for at most readTimeout ms. This is 1000 unless onInit ran first and read
		// "readTimeout" from configuration.
		socket.setSoTimeout(readTimeout);
		out = socket.getOutputStream();
		in = socket.getInputStream();
		log.info("Client[" + socket.getInetAddress() + ":" + socket.getPort() + "] Accepted remote connection.");
		// Static, so this counts accepted connections across all instances.
		staticTotalConnects++;
		servingClient = true;
		return true;
	}

	private OutputStream out = null;
	private InputStream in = null;

	private long lastSent = System.currentTimeMillis();

	public String getStatsInfo() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	public long getLastReadExport() {
		return lastReadExport;
	}

	public void process(byte[] byteArrayReference, int size) {
		// With no client, the bytes are dropped without error.
		if (!servingClient) {
			return;
		}
		try {
			// Write in chunks of at most SOCKET_BUFF_SIZE bytes
			int offset = 0;
			// The strict ">" leaves the last chunk, even a full one, to the write after the loop.
			// For size 2800 the loop writes bytes 0..1399 and stops at offset 1400, because 2800 >
			// 2800 is false. The tail then writes the remaining 1400 bytes.
			for (offset = 0; size > (offset+SOCKET_BUFF_SIZE); offset += SOCKET_BUFF_SIZE) {
				out.write(byteArrayReference, offset, SOCKET_BUFF_SIZE);
			}
			// Writes the remaining 0..SOCKET_BUFF_SIZE bytes. A size of 0 gives a zero-length
			// write.
			out.write(byteArrayReference, offset, size - offset);
		} catch (IOException e) {
			// A failed write closes the socket and notifies parent so another client can be
			// served. This path needs parent to have been set through the constructor or
			// setParent.
			try {
				log.info("Client[" + socket.getInetAddress() + ":" + socket.getPort() + "] closing connection.");
				socket.close();
				socket = null;
			} catch (IOException closeException) {
				log.error("", closeException);
			}
			servingClient = false;
			parent.clientReleased();
			e.printStackTrace();
		}
	}

	public void process(CSVExporter exporter) {
		if (!servingClient) {
			return;
		}
		try {
			exporter.export(out, false, false);
		} catch (IOException e) {
			try {
				log.info("Client[" + socket.getInetAddress() + ":" + socket.getPort() + "] closing connection.");
				socket.close();
				socket = null;
			} catch (IOException closeException) {
				log.error("", closeException);
			}
			servingClient = false;
			parent.clientReleased();
			e.printStackTrace();
		}
	}
}
