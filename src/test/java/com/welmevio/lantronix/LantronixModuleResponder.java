package com.welmevio.lantronix;

import com.welmevio.spec.device.discovery.WelmevioDiscoveryProtocol;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test peer: a Lantronix module on the UDP configuration port of one loopback address. It hears
 * the broadcast queries too (on the broadcast address, so that only broadcasts reach it there), answers 00 00 00 F6 with F7 (software type at bytes 8-9, MAC at
 * 24-29) from its own address, and takes the address of an "IP-SETUP" command (FC) whose serial
 * (bytes 14-15) is the last two bytes of its MAC.
 */
public class LantronixModuleResponder implements AutoCloseable {

	private final byte[] mac;
	private final String softwareType;
	private volatile InetAddress address;
	private volatile DatagramSocket own;
	private final DatagramSocket any;
	private ServerSocket mcu;
	private ServerSocket cli;
	private final List<String> commands = new CopyOnWriteArrayList<String>();

	public LantronixModuleResponder(InetAddress address, byte[] mac, String softwareType) throws Exception {
		this.mac = mac;
		this.softwareType = softwareType;
		any = bind(InetAddress.getByName("255.255.255.255"));
		own = bind(address);
		this.address = address;
		listen(any);
		listen(own);
	}

	/**
	 * The MCU behind the module's tunnel (TCP 10001 of its address): answers each GET_INFO request
	 * with the 3-byte code, firmware version and revision.
	 */
	public LantronixModuleResponder withMcu(final byte[] code, final int version, final int revision) throws Exception {
		mcu = new ServerSocket();
		mcu.setReuseAddress(true);
		mcu.bind(new InetSocketAddress(address, WelmevioDiscoveryProtocol.TCP_PORT));
		Thread t = new Thread(() -> {
			while (!mcu.isClosed()) {
				try (Socket s = mcu.accept()) {
					InputStream in = s.getInputStream();
					int b, last = 0;
					while ((b = in.read()) != -1) {
						if (last == 0x1D && b == 0xFF) {
							s.getOutputStream().write(new byte[] { (byte) 0xFF, 5, (byte) 0xF0, 0, 0, code[0], code[1], code[2], (byte) version, (byte) revision, 0, 0 });
						}
						last = b;
					}
				} catch (Exception e) {
					// closed
				}
			}
		}, "lantronix-mcu");
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** The module's command line on its telnet port: each line typed is kept and answered by a prompt. */
	public LantronixModuleResponder withCli(int port) throws Exception {
		cli = new ServerSocket();
		cli.setReuseAddress(true);
		cli.bind(new InetSocketAddress(address, port));
		Thread t = new Thread(() -> {
			while (!cli.isClosed()) {
				try (Socket s = cli.accept()) {
					s.getOutputStream().write("> ".getBytes(StandardCharsets.ISO_8859_1));
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					String line;
					while ((line = in.readLine()) != null) {
						commands.add(line);
						s.getOutputStream().write("\r\n> ".getBytes(StandardCharsets.ISO_8859_1));
					}
				} catch (Exception e) {
					// closed
				}
			}
		}, "lantronix-cli");
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** The lines typed on the command line, in order. */
	public List<String> getCommands() {
		return commands;
	}

	public InetAddress getAddress() {
		return address;
	}

	private static DatagramSocket bind(InetAddress a) throws SocketException {
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(a, LantronixUtil.PORT));
		return s;
	}

	private void listen(final DatagramSocket s) {
		Thread t = new Thread(() -> {
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			while (!s.isClosed()) {
				try {
					s.receive(p);
					answer(p);
				} catch (Exception e) {
					// closed
				}
			}
		}, "lantronix-module");
		t.setDaemon(true);
		t.start();
	}

	private synchronized void answer(DatagramPacket p) throws Exception {
		byte[] d = p.getData();
		if (p.getLength() == 4 && d[3] == (byte) 0xF6) {
			byte[] reply = new byte[30];
			reply[3] = (byte) 0xF7;
			reply[8] = (byte) softwareType.charAt(0);
			reply[9] = (byte) softwareType.charAt(1);
			System.arraycopy(mac, 0, reply, 24, 6);
			own.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
		} else if (p.getLength() >= 20 && d[3] == (byte) 0xFC && d[14] == mac[4] && d[15] == mac[5]) {
			InetAddress next = InetAddress.getByAddress(new byte[] { d[16], d[17], d[18], d[19] });
			DatagramSocket old = own;
			own = bind(next);
			address = next;
			listen(own);
			old.close();
		}
	}

	public void close() throws Exception {
		if (mcu != null) mcu.close();
		if (cli != null) cli.close();
		any.close();
		own.close();
	}
}
