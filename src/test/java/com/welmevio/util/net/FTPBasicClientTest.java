/*
 * Checks that FTPBasicClient can be disconnected after a refused connect and then reports not
 * connected.
 */
package com.welmevio.util.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class FTPBasicClientTest {

	@Test
	public void disconnectAfterARefusedConnectCloses() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int port;
		// Binds a free loopback port and closes it at once, so nothing listens there when the
		// client connects.
		try (ServerSocket ss = new ServerSocket(0, 1, loopback)) {
			port = ss.getLocalPort();
		}
		FTPBasicClient client = new FTPBasicClient.Builder(loopback).setPort(port).setTimeout(2000).buildClient();
		try {
			client.connect();
			fail("connected to a closed port");
		} catch (IOException e) {
			// refused
		}
		// Must not throw even though connect failed.
		client.disconnect();
		assertFalse(client.isConnected());
	}
}
