package com.welmevio.lantronix;

import com.welmevio.util.net.NetworkSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lantronix communications modules. Discovery and IP assignment use the UDP configuration port
 * 30718 (00 00 00 F6 firmware query, answered by F7 with the 16 first bytes of the firmware image,
 * whose software type is at bytes 8-9 of the answer; 00 00 00 03 node reset; 00 00 00 FC
 * "IP-SETUP" IP assignment). Settings go through the module's command line over telnet.
 */
public class LantronixUtil {

	/** UDP configuration port of the modules. */
	public static final int PORT = 30718;

	private static final int TIMEOUT = 5000;

	/** Module models: telnet port of their command line and software type of their firmware. */
	public static enum Devices {
		MATCHPORT_AR(23, "MA"),
		MATCHPORT_BG(9999, "MB"),
		MATCHPORT_NR(23, "MN"),
		XPORT(9999, "X5");

		private final int telnetPort;
		private final String softwareType;

		private Devices(int telnetPort, String softwareType) {
			this.telnetPort = telnetPort;
			this.softwareType = softwareType;
		}

		public int getTelnetPort() {
			return telnetPort;
		}

		public String getSoftwareType() {
			return softwareType;
		}
	}

	/** The model that sent the F7 answer, null for other answers or unknown firmware. */
	public static Devices getModel(byte[] data) {
		if (data == null || data.length < 10 || data[3] != (byte) 0xF7) {
			return null;
		}
		String type = new String(data, 8, 2, StandardCharsets.ISO_8859_1);
		for (Devices d : Devices.values()) {
			if (d.softwareType.equals(type)) {
				return d;
			}
		}
		return null;
	}

	/** Sends a UDP command to the module and returns its answer, null when it does not answer. */
	private static byte[] udp(InetAddress local, InetAddress address, int port, byte[] cmd, boolean answer) throws IOException {
		try (DatagramSocket s = local != null ? new DatagramSocket(new InetSocketAddress(local, 0)) : new DatagramSocket()) {
			s.setBroadcast(true);
			s.setSoTimeout(TIMEOUT);
			s.send(new DatagramPacket(cmd, cmd.length, address, port));
			if (!answer) {
				return null;
			}
			DatagramPacket p = new DatagramPacket(new byte[256], 256);
			try {
				s.receive(p);
			} catch (SocketTimeoutException e) {
				return null;
			}
			byte[] ret = new byte[p.getLength()];
			System.arraycopy(p.getData(), 0, ret, 0, ret.length);
			return ret;
		}
	}

	/**
	 * Assigns the new address to the module with the MAC (its serial number is the last two MAC
	 * bytes), broadcast from the local address; true when the module answers at the new address.
	 */
	public static boolean changeIP(String model, InetAddress local, InetAddress oldAddress, int port, byte[] mac, InetAddress newAddress) throws IOException {
		byte[] ip = newAddress.getAddress();
		byte[] cmd = new byte[20];
		cmd[3] = (byte) 0xFC;
		System.arraycopy("IP-SETUP".getBytes(StandardCharsets.ISO_8859_1), 0, cmd, 4, 8);
		cmd[14] = mac[4];
		cmd[15] = mac[5];
		System.arraycopy(ip, 0, cmd, 16, 4);
		udp(local, InetAddress.getByName("255.255.255.255"), port, cmd, false);
		long end = System.currentTimeMillis() + 4 * TIMEOUT;
		while (System.currentTimeMillis() < end) {
			if (udp(local, newAddress, port, LantronixDiscovererExecutor.PACKET_TYPE0, true) != null) {
				return true;
			}
		}
		return false;
	}

	/** Resets the module: the reset command carries the software type of its firmware. */
	public static boolean reboot(String model, String address) {
		try {
			InetAddress a = InetAddress.getByName(address);
			byte[] info = udp(null, a, PORT, LantronixDiscovererExecutor.PACKET_TYPE0, true);
			if (info == null || info.length < 10) {
				return false;
			}
			udp(null, a, PORT, new byte[] {0, 0, 0, 0x03, info[8], info[9]}, false);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A command line session on the module's telnet port. */
	private static class Cli implements AutoCloseable {
		private final Socket socket;
		private final InputStream in;
		private final OutputStream out;
		private final StringBuilder log = new StringBuilder();

		Cli(String host, int port) throws IOException {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(1000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			read();
		}

		/** Reads until the module is quiet for a second, dropping telnet negotiation. */
		String read() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try {
				int c;
				while ((c = in.read()) >= 0) {
					if (c == 0xFF) {
						in.read();
						in.read();
						continue;
					}
					b.write(c);
				}
			} catch (SocketTimeoutException e) {
				// the answer is complete
			}
			String s = b.toString(StandardCharsets.ISO_8859_1);
			log.append(s);
			return s;
		}

		String send(String line) throws IOException {
			out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return read();
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	private static boolean run(String host, int port, List<String> commands) throws IOException {
		try (Cli cli = new Cli(host, port)) {
			for (String c : commands) {
				String answer = cli.send(c);
				if (answer.contains("ERROR") || answer.contains("Invalid")) {
					return false;
				}
			}
			return true;
		}
	}

	private static int prefix(InetAddress mask) {
		int n = 0;
		for (byte b : mask.getAddress()) {
			n += Integer.bitCount(b & 0xFF);
		}
		return n;
	}

	/** The command line port of the model; 23 for modules that are not in Devices. */
	private static int telnetPort(String model) {
		for (Devices d : Devices.values()) {
			if (d.name().equals(model)) {
				return d.getTelnetPort();
			}
		}
		return 23;
	}

	/** Applies address, mask, gateway and DHCP to the module and saves them. */
	public static boolean setNetworkSettings(String model, NetworkSettings settings, String host, int telnetPort) throws IOException {
		List<String> c = new ArrayList<String>();
		c.add("enable");
		c.add("config");
		c.add("if 1");
		if (NetworkSettings.Type.DHCP == settings.getType()) {
			c.add("dhcp enable");
		} else {
			c.add("dhcp disable");
			c.add("ip address " + settings.getAddress().getHostAddress() + "/" + prefix(settings.getMask()));
			if (settings.getGateway() != null) {
				c.add("default gateway " + settings.getGateway().getHostAddress());
			}
		}
		c.add("write");
		c.add("exit");
		c.add("exit");
		return run(host, telnetPort > 0 ? telnetPort : telnetPort(model), c);
	}

	/** Turns on the serial flush of tunnel 1 on accept and on connect, and saves it. */
	public static void enableSerialFlush(String model, String host) throws Exception {
		List<String> c = new ArrayList<String>();
		c.add("enable");
		c.add("tunnel 1");
		c.add("accept");
		c.add("flush serial enable");
		c.add("exit");
		c.add("connect");
		c.add("flush serial enable");
		c.add("exit");
		c.add("write");
		c.add("exit");
		if (!run(host, telnetPort(model), c)) {
			throw new IOException("Module at " + host + " refused the serial flush settings");
		}
	}

	/** The XML configuration record of the group ("xcr": all of it), as the module dumps it. */
	public static String getXMLConfig(Devices model, InetAddress address, String group) throws IOException {
		try (Cli cli = new Cli(address.getHostAddress(), model.getTelnetPort())) {
			cli.send("enable");
			cli.send("xml");
			String dump = cli.send("xcr".equals(group) ? "xcr dump" : "xcr dump \"" + group + "\"");
			int start = dump.indexOf("<?xml");
			int end = dump.lastIndexOf("</configrecord>");
			if (start < 0 || end < start) {
				throw new IOException("No XML configuration from " + address);
			}
			return dump.substring(start, end + "</configrecord>".length());
		}
	}
}
