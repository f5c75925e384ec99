/*
 * Runs HTTPConsole against an in-process HTTP server that echoes each request's method, URI and
 * body inside a REST-style response, so each test reads back exactly what the console sent. A
 * fresh server is started before each test and stopped after it.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.ihg.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPConsoleTest {

	private HttpServer server;

	@Before
	public void startAgent() throws IOException {
		// Port 0 lets the system pick a free port, which console() reads back to pass with -p.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers the method, path and body it got, as the agent's REST API answers a result
		server.createContext("/", (HttpExchange ex) -> {
			String body = FileUtil.inputStreamToString(ex.getRequestBody());
			// Method, URI and body are joined by single spaces, so an empty GET body leaves "GET
			// /devices " with a trailing space.
			byte[] b = ("<response><status>OK</status><data><result>" + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body
					+ "</result></data></response>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		});
		server.start();
	}

	@After
	public void stopAgent() {
		server.stop(0);
	}

	private String console(String input, String expect) throws Exception {
		final String port = String.valueOf(server.getAddress().getPort());
		// HTTPConsole.main throws checked exceptions, which the Runnable the runner takes cannot,
		// so they are wrapped.
		return ConsoleRunner.run(input, expect, 10000, () -> {
			try {
				HTTPConsole.main(new String[] { "-h", "127.0.0.1", "-p", port });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void getPrintsTheBodyOfTheRelativeURL() throws Exception {
		String out = console("get\ndevices\n", "</response>");
		assertTrue(out, out.contains("<result>GET /devices </result>"));
	}

	@Test
	public void putAndPostSendTheLinesTypedUpToEOF() throws Exception {
		// The echoed PUT body shows the typed lines "<a>", "" and "</a>" sent as "<a></a>", and
		// the relative "devices/d1/start" sent as "/devices/d1/start"; the run waits for the POST,
		// the last request.
		String out = console("put\n/devices/d1/conf\n<a>\n\n</a>\nEOF\npost\ndevices/d1/start\n<b/>\nEOF\n", "POST /devices/d1/start <b/>");
		assertTrue(out, out.contains("<result>PUT /devices/d1/conf <a></a></result>"));
		assertTrue(out, out.contains("<result>POST /devices/d1/start <b/></result>"));
	}

	@Test
	public void aPutWithoutURLIsReportedAndTheConsoleGoesOn() throws Exception {
		// The put with no URL fails first; the get echo that follows shows the console kept
		// reading commands.
		String out = console("put\nEOF\nget\ndevices\n", "</response>");
		assertTrue(out, out.contains("Error executing"));
		assertTrue(out, out.contains("<result>GET /devices </result>"));
	}
}
