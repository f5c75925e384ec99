package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.welmevio.spec.model.TagDataX;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

/** URLMessagingServiceX sending reads as its JavaScript config says, to an HTTP server in the JVM. */
public class URLMessagingServiceXTest {

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	@Test(timeout = 30000)
	public void readIsPostedWithTheScriptedPathAndBody() throws Exception {
		final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", ex -> {
			posts.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		http.start();
		URLMessagingServiceX url = new URLMessagingServiceX();
		try {
			// declared without a script (which leaves it in error), then configured
			url.init(new HashMap<String, Object>());
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("enabled", "true");
			m.put("protocol", "http");
			m.put("host", "localhost");
			m.put("port", String.valueOf(http.getAddress().getPort()));
			m.put("method", "POST");
			m.put("config", "[{\"event\":\"TAG_READ\",\"path\":\"'/r'\",\"body\":\"var body=ctx_tags[0].getEPC();\"}]");
			url.fromXMap(m);
			url.start();
			url.process(new TagDataX[] { SQLServiceTest.tag("300833b2ddd9014000000001", 1) }, 1);
			String got = posts.poll(15, TimeUnit.SECONDS);
			if ("GET / ".equals(got)) got = posts.poll(15, TimeUnit.SECONDS); // the server test of fromXMap
			assertEquals("POST /r 300833B2DDD9014000000001", got);
		} finally {
			url.stop();
			http.stop(0);
		}
	}
}
