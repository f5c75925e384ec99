/*
 * Round-trips a tag alarm and a disabled tags event through toXMap and fromXMap. Events are
 * created through the global event management and read back into freshly constructed default event
 * classes. A second test captures standard output to check the XML that DefaultDeviceInfoEvent's
 * main prints.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.framework.spec.event.EventManagement;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DisabledTag;
import com.welmevio.spec.event.DisabledTagsChangedEvent;
import com.welmevio.spec.event.TagAlarmEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ApplicationName;

import org.junit.Test;

/** The device events as they travel: written to, and read back from, their XMap. */
public class DeviceEventsTest {

	@Test
	public void alarmAndDisabledTagsSurviveTheirXMap() {
		ApplicationName.setAppDeployDir("deploy/conf");
		EventManagement em = AdvanNetManager.getGlobal().getEventManagement();
		TagAlarmEvent a = em.createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
		a.setDeviceId("door@1");
		a.setAlarmType(AlarmEvent.AlarmType.EPC_EAS);
		a.setEPC("3008AB000000000000000001");
		a.setAntennaPort(1);
		Map m = a.toXMap();
		// The single EPC is written under the plural epcs key and the antenna port under
		// readerPort; the port is compared through String.valueOf so either a string or a number
		// passes.
		assertEquals("3008AB000000000000000001", m.get("epcs"));
		assertEquals("1", String.valueOf(m.get("readerPort")));
		TagAlarmEvent b = new DefaultTagAlarmEvent();
		b.fromXMap(m);
		assertEquals("door@1", b.getDeviceId());
		assertEquals(AlarmEvent.AlarmType.EPC_EAS, b.getAlarmType());
		assertEquals(a.getEPC(), b.getEPC());
		assertEquals(1, b.getAntennaPort());

		DisabledTagsChangedEvent d = em.createEvent(DisabledTagsChangedEvent.class, DeviceEvent.EventType.ALARM_INFO);
		Set<DisabledTag> tags = new LinkedHashSet<DisabledTag>();
		tags.add(new DisabledTag("E1", 1000));
		tags.add(new DisabledTag("E2", 2000));
		d.setDisabledTags(tags);
		m = d.toXMap();
		// The tags join in insertion order, which the LinkedHashSet keeps, as EPC:time pairs
		// separated by commas.
		assertEquals("E1:1000,E2:2000", m.get("epcsAndTimes"));
		DefaultDisabledTagsEvent back = new DefaultDisabledTagsEvent();
		back.fromXMap(m);
		assertEquals(2, back.getDisabledTags().size());
		// The alarm type was never set on d, yet it reads back as DISABLED_TAGS.
		assertEquals(AlarmEvent.AlarmType.DISABLED_TAGS, back.getAlarmType());
	}

	@Test
	public void infoEventDemoPrintsItsMessage() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush is on, so main's output is already in the buffer when main returns; the
		// finally restores the real stream even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			DefaultDeviceInfoEvent.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String s = out.toString();
		assertTrue(s, s.contains("<deviceId>tower@1</deviceId>"));
		assertTrue(s, s.contains("<info>info4</info>"));
		assertTrue(s, s.contains("<status>ERROR</status>"));
	}
}
