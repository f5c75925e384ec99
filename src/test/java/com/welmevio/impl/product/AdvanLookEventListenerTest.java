/*
 * Checks that the listener turns a sendable tag-read event into one HTTP GET to a local server,
 * and that it sends nothing for a type it was not configured with. A JDK HttpServer on a free
 * loopback port puts each request line into a queue. The listener reads that server's host and
 * port from its configuration map.
 */
package com.welmevio.impl.product;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.welmevio.device.impl.DefaultTagEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;

import org.junit.Test;

public class AdvanLookEventListenerTest {

	@Test
	public void tagReadIsSentAsAGetWithTokenTargetAndEpc() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		// The queue holds up to 10 entries. Its add throws once it is full, so the handler must
		// see no more than a few requests.
		final BlockingQueue<String> got = new ArrayBlockingQueue<String>(10);
		// Port 0 lets the system pick a free port. It is read back from getAddress() when the
		// listener is configured.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			got.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			// A response length of -1 sends no body, so the exchange ends at once.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			Map<String, Object> sendable = new LinkedHashMap<String, Object>();
			sendable.put("eventTypeClass", DeviceEvent.EventType.class.getName());
			sendable.put("eventType", "TAG_READ");
			Map<String, Object> conf = new HashMap<String, Object>();
			// TAG_READ is the only sendable type here, so the later TAG_WRITE event must not
			// produce a request.
			conf.put("sendableEvents", Collections.singletonMap("sendableEvent", sendable));
			conf.put("server.host", "127.0.0.1");
			conf.put("server.host.port", String.valueOf(server.getAddress().getPort()));
			conf.put("token", "T");
			conf.put("toid", "I");
			AdvanLookEventListener l = new AdvanLookEventListener();
			l.init(conf);

			DefaultTagEvent te = new DefaultTagEvent();
			te.setType(DeviceEvent.EventType.TAG_READ);
			te.setDeviceId("d1");
			te.setTag(WelmevioObjectFactory.getGlobal().createTagData(new byte[] { (byte) 0xE1 }, System.currentTimeMillis(), 1, -50, 0, 0, 1, 0, 0, null, null));
			l.notify(te);
			assertEquals("GET /echo?token=T&toid=I&opid=read&content=E1", got.poll(5, TimeUnit.SECONDS));

			// a type that is not sendable goes nowhere
			DefaultTagEvent other = new DefaultTagEvent();
			other.setType(DeviceEvent.EventType.TAG_WRITE);
			other.setTag(te.getTag());
			l.notify(other);
			// A null after 300 ms means no request reached the server in that window.
			assertEquals(null, got.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
