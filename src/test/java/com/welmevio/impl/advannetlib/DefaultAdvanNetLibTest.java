/*
 * Starts the AdvanNet library with a multi-client TCP connector on a free port and connects a
 * client. It processes one tag, flushes, and then parses what the client receives: a protocol
 * line, a Content-Length header, a Content-Type line, a blank line and an XML body of the stated
 * length that holds the EPC.
 */
package com.welmevio.impl.advannetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.impl.service.SQLServiceTest;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

/** The AdvanNet data stream: a client connects and gets each read as one framed XML message. */
public class DefaultAdvanNetLibTest {

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	/**
	 * Reads bytes up to a newline and drops it but keeps any carriage return, hence the trailing
	 * \r in the expected lines.
	 */
	private static String line(DataInputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') sb.append((char) c);
		return sb.toString();
	}

	@Test(timeout = 20000)
	public void readIsStreamedToTheConnectedClient() throws Exception {
		int port;
		// Takes a free port from the OS and releases it, so the connector can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Map<String, Object> connector = new HashMap<String, Object>();
		connector.put("class", TCPNIOSocketMultiClientAdvanNetLibConnector.class.getName());
		connector.put("port", String.valueOf(port));
		connector.put("clientThread", new HashMap<String, Object>(Map.of("class", TCPClientNIOSocketAdvanNetLibX.class.getName())));
		DefaultAdvanNetLib lib = new DefaultAdvanNetLib();
		// init(map) takes the config and the no-argument init() follows it; the client connects
		// only after both.
		lib.init(new HashMap<String, Object>(Map.of("connector", connector)));
		lib.init();
		try (Socket client = connect(port)) {
			while (!lib.hasOpenConnections()) Thread.sleep(50);
			lib.process(SQLServiceTest.tag("300833b2ddd9014000000001", 2));
			// Pushes out the buffered message before the client reads.
			lib.flushBuffers();
			DataInputStream in = new DataInputStream(client.getInputStream());
			assertEquals("ADVANNET/1.1\r", line(in));
			String len = line(in);
			assertTrue(len, len.startsWith("Content-Length:"));
			assertEquals("Content-Type:text/xml\r", line(in));
			assertEquals("\r", line(in));
			// substring(15) skips the 15 characters of Content-Length:, and the rest, trimmed of
			// spaces and \r, is the body length.
			byte[] body = new byte[Integer.parseInt(len.substring(15).trim())];
			in.readFully(body);
			String xml = new String(body, StandardCharsets.UTF_8);
			// Upper-cased, since the test does not fix the hex case of the EPC in the XML.
			assertTrue(xml, xml.toUpperCase().contains("300833B2DDD9014000000001"));
		} finally {
			lib.shutdown();
		}
	}

	/**
	 * Retries while the connector may not be listening yet: at most 52 attempts, 100 ms apart,
	 * after which the ConnectException propagates.
	 */
	private static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("localhost", port);
			} catch (java.net.ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}
}
