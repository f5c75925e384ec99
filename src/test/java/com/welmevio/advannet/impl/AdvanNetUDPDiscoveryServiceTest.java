/*
 * Starts the discovery service on a free port with its replies pointed at a client socket's port
 * on loopback, sends a V1 request and decodes the first reply. One test checks the OK status, the
 * loopback address and the version from the test resources. The other lowers protocolMaxVersion to
 * 0, so the same request gets a protocol error. tearDown stops the service and closes the client
 * that ask left in the fields.
 */
package com.welmevio.advannet.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welmevio.spec.device.discovery.v1.RequestPacket_V1;
import com.welmevio.spec.device.discovery.v1.ResponsePacket_V1;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.SoftwareVersion;

import org.junit.After;
import org.junit.Test;

/**
 * The agent's UDP discovery responder on loopback: a request on its port is answered on the
 * remote port with this host's address and the agent version (src/test/resources gives the
 * version that a built jar carries).
 */
public class AdvanNetUDPDiscoveryServiceTest {

	private AdvanNetUDPDiscoveryService service;
	private DatagramSocket client;

	@After
	public void tearDown() {
		if (service != null) service.stop();
		if (client != null) client.close();
	}

	/**
	 * Binding port 0 and closing the socket again picks a port that is free at that moment for the
	 * service to use.
	 */
	private ResponsePacket_V1 ask(int protocolMaxVersion) throws Exception {
		int port;
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Bounds the receive below, so a missing reply fails by exception within the test's 20000
		// ms timeout rather than blocking.
		client.setSoTimeout(10000);
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("port", String.valueOf(port));
		// The service answers on remotePort, so it is set to the client's own port.
		conf.put("remotePort", String.valueOf(client.getLocalPort()));
		conf.put("protocolMaxVersion", String.valueOf(protocolMaxVersion));
		service = new AdvanNetUDPDiscoveryService();
		service.init(conf);
		service.start();
		RequestPacket_V1 request = new RequestPacket_V1();
		// The request carries the library version; the version expected in the reply comes from
		// the test resources, not from this request.
		request.setAdvanNetLibVersion(new SoftwareVersion("2.5", "7"));
		byte[] b = request.getBytes();
		client.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
		DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
		client.receive(reply);
		return new ResponsePacket_V1(reply.getData());
	}

	@Test(timeout = 20000)
	public void requestIsAnsweredWithAddressAndVersion() throws Exception {
		ResponsePacket_V1 r = ask(1);
		assertEquals(AdvanNetUDPDiscoveryService.STATUS_OK, r.getStatus());
		assertArrayEquals(new byte[] { 127, 0, 0, 1 }, r.getAddress());
		assertEquals("2.5.7", r.getVersion().getVersion());
	}

	@Test(timeout = 20000)
	public void newerProtocolIsAnsweredWithProtocolError() throws Exception {
		// A V1 request exceeds a maximum protocol version of 0, so the service answers
		// PROTOCOL_ERROR instead of an address and version.
		assertEquals(AdvanNetUDPDiscoveryService.PROTOCOL_ERROR, ask(0).getStatus());
	}
}
