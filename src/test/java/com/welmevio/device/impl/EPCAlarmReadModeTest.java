/*
 * Runs the EPC alarm read mode on simulated doors and listens on the global event management for
 * TAG_ALARM events carrying each door's id. The first test gives the simulator a 3008AB base EPC,
 * persists the anti-repeat filter to a temporary file, and expects an EPC_EAS alarm on port 1. The
 * second reads four fixed tags for 2.5 s and checks that every tag alarms, never twice within 900
 * ms. The third uses the simulator's default tags and expects no alarm. Each test starts the tag
 * data engine before the device and removes its listener after stopping it.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EAS alarms raised by the EPC of the tags that go through the door. */
public class EPCAlarmReadModeTest {

	/**
	 * A fresh folder for each test, deleted afterwards, so the filter file of one run does not
	 * carry over to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void taggedEPCRaisesAnEASAlarm() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("door@40", EPCAlarmReadMode.class.getName());
		((Map<String, Object>) conf.get("reader")).put("baseEPC", "3008AB000000000000000001");
		// with the anti-repeat filter: a tag seen for the first time alarms
		Map<String, Object> mode = ((List<Map<String, Object>>) ((Map<String, Object>) conf.get("readModes")).get("readMode")).get(0);
		mode.put("enableADFilter", "true");
		// newFile creates the filter's state file empty in the temporary folder.
		mode.put("deviceConfigDir", tmp.newFile("adfilter.bin").getAbsolutePath());
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		// started by the agent on boot: hands each read to the running read mode
		AdvanNetManager.getGlobal().getTagDataEngine().start();
		BlockingQueue<TagAlarmEvent> alarms = new ArrayBlockingQueue<TagAlarmEvent>(100);
		EventListener l = e -> {
			// Filtered by device id because the event management is global and may deliver alarms
			// of other devices to this listener.
			if (e instanceof TagAlarmEvent && "door@40".equals(((TagAlarmEvent) e).getDeviceId())) alarms.offer((TagAlarmEvent) e);
		};
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_ALARM);
		d.start();
		try {
			// Takes the first alarm within 15 s; its EPC must start with the 3008AB base, and it
			// must come from antenna port 1, the only antenna that deviceConf defines.
			TagAlarmEvent a = alarms.poll(15, TimeUnit.SECONDS);
			assertEquals(AlarmEvent.AlarmType.EPC_EAS, a.getAlarmType());
			assertTrue(a.getEPC(), a.getEPC().startsWith("3008AB"));
			assertEquals(1, a.getAntennaPort());
		} finally {
			d.stop();
			AdvanNetManager.getGlobal().getEventManagement().removeListener(l);
		}
	}

	@Test(timeout = 20000)
	public void everyTaggedEPCAlarmsOncePerCachePeriod() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("door@42", EPCAlarmReadMode.class.getName());
		Map<String, Object> reader = (Map<String, Object>) conf.get("reader");
		// the same four tags (two random bytes each) read every 50 ms
		reader.put("baseEPC", "3008AB000000000000000001");
		reader.put("randomSize", "4");
		reader.put("minReads", "4");
		// With changeEPCPeriod at one hour no tag is replaced during the 2.5 s run, so exactly
		// four EPCs can alarm.
		reader.put("changeEPCPeriod", "3600000");
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		AdvanNetManager.getGlobal().getTagDataEngine().start();
		// Concurrent collections, because the listener adds to them while events arrive and the
		// test thread reads the map afterwards.
		Map<String, List<Long>> alarms = new ConcurrentHashMap<String, List<Long>>();
		EventListener l = e -> {
			if (e instanceof TagAlarmEvent && "door@42".equals(((TagAlarmEvent) e).getDeviceId()))
				alarms.computeIfAbsent(((TagAlarmEvent) e).getEPC(), k -> new CopyOnWriteArrayList<Long>()).add(e.getTimeStamp());
		};
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_ALARM);
		d.start();
		try {
			// 2.5 s of reading gives each tag time for up to three alarms at a one second cache
			// period.
			Thread.sleep(2500);
		} finally {
			d.stop();
			AdvanNetManager.getGlobal().getEventManagement().removeListener(l);
		}
		// Exactly four keys means that every one of the four tags alarmed and no other EPC did;
		// the map is printed if the count differs.
		assertEquals(alarms.toString(), 4, alarms.size());
		// a tag read again within the event cache period (1 s) raises no second alarm
		for (List<Long> times : alarms.values())
			for (int i = 1; i < times.size(); i++)
				assertTrue(alarms.toString(), times.get(i) - times.get(i - 1) >= 900);
	}

	@Test(timeout = 20000)
	public void epcOutsideTheMaskRaisesNothing() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		// No baseEPC is set here, so the simulator's default tags are read.
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(DeviceSupportTest.deviceConf("door@41", EPCAlarmReadMode.class.getName()));
		AdvanNetManager.getGlobal().getTagDataEngine().start();
		BlockingQueue<TagAlarmEvent> alarms = new ArrayBlockingQueue<TagAlarmEvent>(100);
		EventListener l = e -> {
			if (e instanceof TagAlarmEvent && "door@41".equals(((TagAlarmEvent) e).getDeviceId())) alarms.offer((TagAlarmEvent) e);
		};
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_ALARM);
		d.start();
		// Waits 1.5 s, and a null from poll means no alarm came in that time.
		try {
			// the simulator's DDDD... tags are read, but are no 3008 ones
			assertNull(alarms.poll(1500, TimeUnit.MILLISECONDS));
		} finally {
			d.stop();
			AdvanNetManager.getGlobal().getEventManagement().removeListener(l);
		}
	}
}
