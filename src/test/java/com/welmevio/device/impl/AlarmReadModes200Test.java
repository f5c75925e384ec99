/*
 * Each test builds a door device with two simulated antennas and a 200-series EAS read mode,
 * registers it with the DeviceManager, starts it and takes the first TAG_ALARM event it raises
 * within 20 s. stolen decides by the parity of the EPC's last byte, and both the HTTP handler and
 * the database rows follow it, so a test can check that the alarmed EPC is one the server or table
 * marks. The H2 database lives in memory, and DB_CLOSE_DELAY=-1 keeps it open after the setup
 * connection closes, so the tables stay visible to the read mode.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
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

/**
 * The 200-series EAS modes: a tag that the sequence tracker sees on both antennas is checked with an HTTP
 * server (asked with the mode's user and password) or a database, and only a positive answer raises the alarm. Only the EPCs whose last byte is even are stolen.
 */
public class AlarmReadModes200Test {

	/**
	 * The stolen and paid tables have different names, so both database tests can share this
	 * database.
	 */
	private static final String URL = "jdbc:h2:mem:r1alarm200;DB_CLOSE_DELAY=-1";

	private static Device door(String id, Map<String, Object> mode) throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf(id);
		Map<String, Object> reader = (Map<String, Object>) conf.get("reader");
		// 256 EPCs over 600 reads a cycle, each on one of two antennas
		reader.put("baseEPC", "3008AB000000000000000001");
		reader.put("antennasNo", "2");
		reader.put("minReads", "600");
		reader.put("maxReads", "700");
		// The mode gets the antenna count and useAntennaPort alongside the reader's two antennas.
		mode.put("antennaNo", "2");
		mode.put("useAntennaPort", "true");
		conf.put("readModes", Map.of("readMode", mode));
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		DeviceManager.getGlobal().getManagement().addDevice(id, d);
		AdvanNetManager.getGlobal().getTagDataEngine().start();
		return d;
	}

	private static TagAlarmEvent firstAlarm(Device d) throws Exception {
		BlockingQueue<TagAlarmEvent> alarms = new ArrayBlockingQueue<TagAlarmEvent>(1000);
		EventListener l = e -> {
			if (e instanceof TagAlarmEvent && d.getID().equals(((TagAlarmEvent) e).getDeviceId())) alarms.offer((TagAlarmEvent) e);
		};
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_ALARM);
		d.start();
		try {
			// poll returns null after 20 s without an alarm; a.getEPC() in the caller then throws
			// and fails the test.
			return alarms.poll(20, TimeUnit.SECONDS);
		} finally {
			// The device is stopped and the listener removed whether or not an alarm came.
			d.stop();
			AdvanNetManager.getGlobal().getEventManagement().removeListener(l);
		}
	}

	private static boolean stolen(String epc) {
		// The last two hex digits are parsed as a byte: "...01" gives 1, odd, not stolen; "...FE"
		// gives 254, even, stolen.
		return Integer.parseInt(epc.substring(epc.length() - 2), 16) % 2 == 0;
	}

	@Test(timeout = 30000)
	public void httpServerAnswerRaisesTheAlarm() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpContext check = server.createContext("/check/", x -> {
			// substring(7) drops "/check/", seven characters, leaving the EPC that replaced ${epc}
			// in the mode's url.
			String epc = x.getRequestURI().getPath().substring(7);
			asked.add(epc);
			// 200 matches the mode's alarmStatus, so only even EPCs get the alarm answer; odd ones
			// get 404.
			x.sendResponseHeaders(stolen(epc) ? 200 : 404, -1);
			x.close();
		});
		// Requests are checked against the user and password the mode is given, so the handler
		// records only EPCs asked with those credentials.
		check.setAuthenticator(new BasicAuthenticator("door") {
			public boolean checkCredentials(String user, String password) {
				return "door".equals(user) && "s3cret".equals(password);
			}
		});
		server.start();
		try {
			TagAlarmEvent a = firstAlarm(door("door@52", new HashMap<String, Object>(Map.of("class", HTTPEAS200ReadMode.class.getName(),
					"protocol", "http", "host", "127.0.0.1", "port", "" + server.getAddress().getPort(), "method", "GET",
					"url", "/check/${epc}", "alarmStatus", "200", "user", "door", "password", "s3cret"))));
			// The alarmed EPC must be one the server was asked about, and one it answered 200.
			assertTrue(asked.contains(a.getEPC()));
			assertTrue(stolen(a.getEPC()));
		} finally {
			server.stop(0);
		}
	}

	@Test(timeout = 30000)
	public void databaseRowRaisesTheAlarmAndOnlySelectsAreRun() throws Exception {
		try (Connection c = DriverManager.getConnection(URL)) {
			// The rows cover every even last byte from 00 to FE, 128 in all, written as two
			// uppercase hex digits after the same 22 hex digits as baseEPC.
			c.createStatement().execute("CREATE TABLE stolen(epc VARCHAR(64))");
			for (int i = 0; i < 256; i += 2)
				c.createStatement().execute("INSERT INTO stolen VALUES('3008AB0000000000000000" + String.format("%02X", i) + "')");
		}
		TagAlarmEvent a = firstAlarm(door("door@72", sql("SELECT 1 FROM stolen WHERE epc=${epc}")));
		assertTrue(stolen(a.getEPC()));

		try {
			// A mode whose query is an UPDATE must make start fail with a DeviceException of error
			// code 17; reaching fail() means the device started.
			door("door@73", sql("UPDATE stolen SET epc=${epc}")).start();
			fail();
		} catch (DeviceException e) {
			assertEquals(17, e.getCodeError());
		}
	}

	@Test(timeout = 30000)
	public void invertedDatabaseModeAlarmsWhenNoRowIsFound() throws Exception {
		try (Connection c = DriverManager.getConnection(URL)) {
			c.createStatement().execute("CREATE TABLE paid(epc VARCHAR(64))");
			for (int i = 0; i < 256; i += 2)
				c.createStatement().execute("INSERT INTO paid VALUES('3008AB0000000000000000" + String.format("%02X", i) + "')");
		}
		Map<String, Object> mode = sql("SELECT 1 FROM paid WHERE epc=${epc}");
		// With invert set, a tag alarms when its query finds no row; paid holds the even EPCs, so
		// the alarmed EPC must be odd.
		mode.put("invert", "true");
		TagAlarmEvent a = firstAlarm(door("door@74", mode));
		assertFalse("only a tag without a row alarms", stolen(a.getEPC()));
	}

	private static Map<String, Object> sql(String query) {
		return new HashMap<String, Object>(Map.of("class", SQLAlarm200ReadMode.class.getName(), "driverClass", "org.h2.Driver",
				"connString", URL, "queryString", query));
	}
}
