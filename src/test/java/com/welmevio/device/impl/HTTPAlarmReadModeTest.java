/*
 * Starts a local HttpServer, behind basic authentication, that answers 200 for paths under
 * /check/3008AB and 404 for all others. A device built from DeviceSupportTest's configuration gets
 * an HTTPAlarmReadMode aimed at that server, with ${epc} in its URL and 200 as the alarm status. A
 * listener on the global event management queues the TAG_ALARM events of door@50. The test waits
 * up to 20 s for the first one and checks that its type is HTTP_EAS and that the server was asked
 * about its EPC.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** EAS alarms decided by an HTTP server that is asked about each EPC, with the mode's user and password. */
public class HTTPAlarmReadModeTest {

	@Test(timeout = 30000)
	public void serverAnswerRaisesTheAlarm() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		// The server's handler thread writes this list and the test thread reads it, hence the
		// copy-on-write list.
		List<String> asked = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpContext check = server.createContext("/check/", x -> {
			String path = x.getRequestURI().getPath();
			asked.add(path);
			// stolen: the EPCs of the 3008AB range
			x.sendResponseHeaders(path.startsWith("/check/3008AB") ? 200 : 404, -1);
			// A length of -1 sends no body, and closing the exchange ends the response.
			x.close();
		});
		// the server asks for the mode's user and password
		check.setAuthenticator(new BasicAuthenticator("door") {
			public boolean checkCredentials(String user, String password) {
				return "door".equals(user) && "s3cret".equals(password);
			}
		});
		server.start();
		// The reader gets a base EPC in the 3008AB range, so its reads should meet the 200 answer.
		Map<String, Object> conf = DeviceSupportTest.deviceConf("door@50");
		((Map<String, Object>) conf.get("reader")).put("baseEPC", "3008AB000000000000000001");
		Map<String, Object> mode = new HashMap<String, Object>();
		mode.put("class", HTTPAlarmReadMode.class.getName());
		mode.put("protocol", "http");
		mode.put("host", "127.0.0.1");
		// The port is known only after the server is bound, so it is read back from the server's
		// address.
		mode.put("port", "" + server.getAddress().getPort());
		mode.put("method", "GET");
		// ${epc} stands for each tag's EPC, so a read asks for /check/<EPC>, the exact path the
		// final assertion looks for.
		mode.put("url", "/check/${epc}");
		mode.put("alarmStatus", "200");
		mode.put("user", "door");
		mode.put("password", "s3cret");
		conf.put("readModes", new HashMap<String, Object>(Map.of("readMode", mode)));
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		AdvanNetManager.getGlobal().getTagDataEngine().start();
		BlockingQueue<TagAlarmEvent> alarms = new ArrayBlockingQueue<TagAlarmEvent>(1000);
		EventListener l = e -> {
			// Only alarms of door@50 are queued. offer never blocks, and it drops events once 1000
			// are held.
			if (e instanceof TagAlarmEvent && "door@50".equals(((TagAlarmEvent) e).getDeviceId())) alarms.offer((TagAlarmEvent) e);
		};
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_ALARM);
		d.start();
		try {
			// This returns null when no alarm comes within 20 s, and the test then fails on the
			// next line.
			TagAlarmEvent a = alarms.poll(20, TimeUnit.SECONDS);
			assertEquals(AlarmEvent.AlarmType.HTTP_EAS, a.getAlarmType());
			assertTrue(asked.contains("/check/" + a.getEPC()));
		} finally {
			// The cleanup runs in finally so that the device, the listener and the server don't
			// outlive a failed test. stop(0) closes the server without waiting for open exchanges.
			d.stop();
			AdvanNetManager.getGlobal().getEventManagement().removeListener(l);
			server.stop(0);
		}
	}
}
