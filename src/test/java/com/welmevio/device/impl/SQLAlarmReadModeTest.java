/*
 * Tests SQLAlarmReadMode against an in-memory H2 database. door builds a device from
 * DeviceSupportTest's configuration, with a base EPC in the 3008AB range and a read mode that runs
 * a query containing ${epc}. firstAlarm starts that device, returns its first TAG_ALARM and stops
 * it again. One test fills a table with 256 EPCs and expects an SQL_EAS alarm, then expects start
 * to fail with error code 17 for an UPDATE. The other test uses an empty table with invert set and
 * expects an alarm because no row is found.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** EAS alarms decided by a database query per EPC, on a database without user or password. */
public class SQLAlarmReadModeTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open. Tables
	 * made through the closed setup connection are therefore still there for the read mode. They
	 * also outlive each test, which is why the two tests create differently named tables.
	 */
	private static final String URL = "jdbc:h2:mem:r1alarm;DB_CLOSE_DELAY=-1";

	/**
	 * more holds extra mode options as key, value pairs. An odd count ends in an
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Device door(String id, String query, String... more) {
		Map<String, Object> conf = DeviceSupportTest.deviceConf(id);
		((Map<String, Object>) conf.get("reader")).put("baseEPC", "3008AB000000000000000001");
		Map<String, Object> mode = new HashMap<String, Object>();
		mode.put("class", SQLAlarmReadMode.class.getName());
		mode.put("driverClass", "org.h2.Driver");
		mode.put("connString", URL);
		mode.put("queryString", query);
		for (int i = 0; i < more.length; i += 2)
			mode.put(more[i], more[i + 1]);
		conf.put("readModes", new HashMap<String, Object>(Map.of("readMode", mode)));
		return (Device) ClassFactoryManager.getGlobal().getInstance(conf);
	}

	/** Starts the door and gives its first tag alarm (null after 20 s), then stops it. */
	private static TagAlarmEvent firstAlarm(Device d) throws Exception {
		AdvanNetManager.getGlobal().getTagDataEngine().start();
		BlockingQueue<TagAlarmEvent> alarms = new ArrayBlockingQueue<TagAlarmEvent>(1000);
		EventListener l = e -> {
			// The listener matches on this device's own id, so alarms from other doors on the
			// global event management are ignored.
			if (e instanceof TagAlarmEvent && d.getID().equals(((TagAlarmEvent) e).getDeviceId())) alarms.offer((TagAlarmEvent) e);
		};
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_ALARM);
		d.start();
		try {
			// This returns null when no alarm comes within 20 s. Either way, finally stops the
			// device and removes the listener before the next door is used.
			return alarms.poll(20, TimeUnit.SECONDS);
		} finally {
			d.stop();
			AdvanNetManager.getGlobal().getEventManagement().removeListener(l);
		}
	}

	@Test(timeout = 30000)
	public void rowFoundRaisesTheAlarmAndOnlySelectsAreRun() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		try (Connection c = DriverManager.getConnection(URL)) {
			c.createStatement().execute("CREATE TABLE stolen(epc VARCHAR(64))");
			// The rows cover every last-byte value from 00 to FF after the fixed prefix; for
			// example, i = 10 formats as "0A".
			for (int i = 0; i < 256; i++)
				c.createStatement().execute("INSERT INTO stolen VALUES('3008AB0000000000000000" + String.format("%02X", i) + "')");
		}
		Device d = door("door@60", "SELECT 1 FROM stolen WHERE epc=${epc}");
		assertEquals(AlarmEvent.AlarmType.SQL_EAS, firstAlarm(d).getAlarmType());

		// A query that is not a SELECT must make start throw a DeviceException with code 17.
		// fail() catches the case where start succeeds instead.
		Device bad = door("door@61", "UPDATE stolen SET epc=${epc}");
		try {
			bad.start();
			fail();
		} catch (DeviceException e) {
			assertEquals(17, e.getCodeError());
		}
	}

	@Test(timeout = 30000)
	public void invertedModeAlarmsWhenNoRowIsFound() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		try (Connection c = DriverManager.getConnection(URL)) {
			c.createStatement().execute("CREATE TABLE paid(epc VARCHAR(64))");
		}
		// invert, passed as an extra key, value pair, turns the condition round: the paid table
		// stays empty, so every read finds no row and should alarm.
		Device d = door("door@62", "SELECT 1 FROM paid WHERE epc=${epc}", "invert", "true");
		assertNotNull("an unpaid tag alarms", firstAlarm(d));
	}
}
