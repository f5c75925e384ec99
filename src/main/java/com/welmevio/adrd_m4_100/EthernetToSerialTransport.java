package com.welmevio.adrd_m4_100;

import com.welmevio.lantronix.LantronixUtil;
import com.thingmagic.ReaderException;
import com.thingmagic.SerialTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * The serial line of a reader board reached through its Lantronix serial-to-Ethernet bridge: a TCP
 * connection to the bridge's data port ("host" or "host:port", port 10001 by default). Bytes pass
 * as on the serial line. When the connection fails and the bridge is set to handle reboots, the
 * bridge is rebooted and the connection is tried once more after the reboot wait time.
 */
public class EthernetToSerialTransport implements SerialTransport {

	private static final ClassLog log = ClassLogFactory.getLog("[LANTRONIX]");

	public static final int DEFAULT_PORT = 10001;

	private final String host;
	private final int port;
	private final ADRD_LantronixConfig lantronix;
	private int baudRate = 115200;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	public EthernetToSerialTransport(String address, ADRD_LantronixConfig lantronix) {
		int c = address.lastIndexOf(':');
		this.host = c > 0 ? address.substring(0, c) : address;
		this.port = c > 0 ? Integer.parseInt(address.substring(c + 1)) : DEFAULT_PORT;
		this.lantronix = lantronix;
	}

	public ADRD_LantronixConfig getLantronix() {
		return lantronix;
	}

	public synchronized void open() throws ReaderException {
		if (socket != null)
			return;
		try {
			connect();
		} catch (IOException e) {
			if (lantronix == null || !lantronix.isHandleReboot())
				throw new ReaderException("Unable to connect to " + host + ":" + port + ": " + e.getMessage(), e);
			log.warn("Rebooting the bridge at " + host + " after: " + e.getMessage());
			LantronixUtil.reboot(String.valueOf(lantronix.getModel()), host);
			try {
				Thread.sleep(lantronix.getRebootWaitTime());
				connect();
			} catch (Exception e2) {
				throw new ReaderException("Unable to connect to " + host + ":" + port + " after reboot: " + e2.getMessage(), e2);
			}
		}
	}

	private void connect() throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), 5000);
		s.setTcpNoDelay(true);
		socket = s;
		in = s.getInputStream();
		out = s.getOutputStream();
	}

	public synchronized void shutdown() {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			log.warn("Closing " + host + ": " + e.getMessage());
		}
		socket = null;
	}

	public synchronized void sendBytes(byte[] data, int offset, int length) throws ReaderException {
		if (socket == null)
			throw new ReaderException("Transport to " + host + " not open");
		try {
			out.write(data, offset, length);
			out.flush();
		} catch (IOException e) {
			shutdown();
			throw new ReaderException("Send to " + host + " failed: " + e.getMessage(), e);
		}
	}

	/** Fills data from offset with length bytes, waiting up to timeout ms in all. */
	public synchronized void receiveBytes(byte[] data, int offset, int length, int timeout) throws ReaderException {
		if (socket == null)
			throw new ReaderException("Transport to " + host + " not open");
		long end = System.currentTimeMillis() + timeout;
		try {
			while (length > 0) {
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				int n = in.read(data, offset, length);
				if (n < 0) {
					shutdown();
					throw new ReaderException("Connection to " + host + " closed");
				}
				offset += n;
				length -= n;
			}
		} catch (SocketTimeoutException e) {
			throw new ReaderException("Timeout: no answer from " + host);
		} catch (IOException e) {
			shutdown();
			throw new ReaderException("Receive from " + host + " failed: " + e.getMessage(), e);
		}
	}

	/** The rate of the bridge's serial side. */
	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int rate) throws ReaderException {
		if (rate <= 0)
			throw new ReaderException("Invalid baud rate: " + rate);
		baudRate = rate;
	}
}
