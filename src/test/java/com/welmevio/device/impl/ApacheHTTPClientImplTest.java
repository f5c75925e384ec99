package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The HTTP transport of the HTTP alarm modes, against a server on loopback. */
public class ApacheHTTPClientImplTest {

	@Test(timeout = 10000)
	public void testServerReleasesItsPooledConnection() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/check/", x -> {
			asked.incrementAndGet();
			byte[] body = "ok".getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		try {
			HTTPTransport t = new ApacheHTTPClientImpl.Builder().build("http", "127.0.0.1", server.getAddress().getPort(), "GET", "/check/${epc}", 2000, "text/plain");
			// more probes than the pool holds connections to one server
			for (int i = 0; i < 12; i++)
				t.testServer("3008AB000000000000000001");
			assertEquals(12, asked.get());
		} finally {
			server.stop(0);
		}
	}
}
