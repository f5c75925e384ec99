/*
 * Starts HTTPEASServer's main on a daemon thread and queries it over plain HTTP on loopback port
 * 8080.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HTTPEASServerTest {

	@Test
	public void anAlarmedEpcAnswersTrueAndAnUnknownPathAnError() throws Exception {
		Thread server = new Thread(() -> HTTPEASServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
		HttpURLConnection c = null;
		// The server binds on its own thread, so connecting is retried up to 50 times, 100 ms
		// apart, about 5 s in all.
		for (int i = 0; i < 50 && c == null; i++) {
			try {
				c = open("/alarms/000000000000000000000001");
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertEquals("true", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(500, open("/alarms/999").getResponseCode());
	}

	private static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
		c.setReadTimeout(5000);
		// Asking for the response code sends the request, so a refused connection surfaces here as
		// ConnectException, which the retry loop catches.
		c.getResponseCode();
		return c;
	}
}
