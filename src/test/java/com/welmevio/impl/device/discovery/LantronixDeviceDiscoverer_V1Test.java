package com.welmevio.impl.device.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welmevio.impl.device.discovery.lantronix.MatchPort_AR;
import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.device.discovery.WelmevioDiscoveryProtocol;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ihg.util.ApplicationName;

import org.junit.After;
import org.junit.Test;

/**
 * UDP discovery of a Lantronix module, a peer on 127.0.0.2 at the ports the protocol fixes: the
 * query 00 00 00 F6 is answered by F7 with the software type and the MAC; the firmware is then
 * asked to the MCU behind the module's tunnel.
 */
public class LantronixDeviceDiscoverer_V1Test {

	private static final byte[] MAC = { 0x00, 0x20, 0x4A, 0x11, 0x22, 0x33 };

	private final ExecutorService peers = Executors.newFixedThreadPool(2);
	private DatagramSocket udp;
	private ServerSocket tcp;

	/**
	 * Closing the sockets makes the UDP loop and any pending accept throw, which ends them;
	 * shutdownNow then interrupts whatever is left.
	 */
	@After
	public void tearDown() throws Exception {
		udp.close();
		tcp.close();
		peers.shutdownNow();
	}

	@Test(timeout = 20000)
	public void queriedModuleIsResolvedWithItsMacAndFirmware() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		InetAddress module = InetAddress.getByName("127.0.0.2");
		udp = new DatagramSocket(new InetSocketAddress(module, LantronixUtil.PORT));
		tcp = new ServerSocket();
		// Set before bind so that the fixed port can be bound again while an earlier socket on it
		// lingers.
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(module, WelmevioDiscoveryProtocol.TCP_PORT));
		peers.submit(() -> {
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			while (true) {
				udp.receive(p);
				// Only a 4-byte packet with F6 at index 3 is answered. The reply is 30 bytes, with
				// F7 at index 3, two bytes at 8 and 9, and the MAC at 24 to 29.
				if (p.getLength() == 4 && p.getData()[3] == (byte) 0xF6) {
					byte[] reply = new byte[30];
					reply[3] = (byte) 0xF7;
					reply[8] = 'M';
					reply[9] = 'A';
					System.arraycopy(MAC, 0, reply, 24, 6);
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			}
		});
		peers.submit(() -> {
			try (Socket s = tcp.accept()) {
				InputStream in = s.getInputStream();
				// Consumes the request up to the byte pair 1D FF or end of stream, then answers.
				// Code bytes 09 14 01 become 091401, and the 2 after them becomes the firmware
				// version.
				int b, last = 0;
				while ((b = in.read()) != -1 && !(last == 0x1D && b == 0xFF)) last = b;
				s.getOutputStream().write(new byte[] { (byte) 0xFF, 5, (byte) 0xF0, 0, 0, 0x09, 0x14, 0x01, 2, 4, 0, 0 });
				// Holds the connection open until the discoverer sends more or closes.
				in.read();
			}
			return null;
		});

		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("doNotExecuteDiscovery", "true");
		LantronixDeviceDiscoverer_V1 dd = new LantronixDeviceDiscoverer_V1();
		dd.init(conf);
		NetworkDevice nd = dd.getNetworkDevice("127.0.0.2");
		assertEquals(MatchPort_AR.class, nd.getClass());
		assertArrayEquals(MAC, nd.getNetwork().getMacAddress());
		assertEquals("091401", nd.getFirmwareInfo().getWelmevioCode());
		assertEquals(2, nd.getFirmwareInfo().getFirmwareVersion());
	}
}
