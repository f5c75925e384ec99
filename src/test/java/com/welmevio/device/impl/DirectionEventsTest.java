/*
 * Configures the autonomous read mode with direction events on a simulated reader with two
 * antennas, one oriented -1 and one +1. It registers the device with the device management and
 * waits until TAG_DIRECTION events of both OUT_LIMIT and IN_LIMIT arrive for it. The tag data
 * engine is started before the device so that reads reach the read mode. The wait loop has no
 * bound of its own, so the 30 s timeout fails any run that never sees both events.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DirectionEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** AsynchReadMode with direction events: the reads of two antennas of opposite orientation give TAG_DIRECTION events. */
public class DirectionEventsTest {

	@Test(timeout = 30000)
	public void opposedAntennasGiveDirectionEvents() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("hall@1", AsynchReadMode.class.getName());
		// twelve simulated tags, each read on one of the two antennas, with no multiplexer
		((Map<String, Object>) conf.get("reader")).put("minReads", "12");
		((Map<String, Object>) conf.get("reader")).put("maxReads", "12");
		((Map<String, Object>) conf.get("reader")).put("antennasNo", "2");
		((Map<String, Object>) conf.get("reader")).put("muxNo", "0");
		((Map<String, Object>) conf.get("reader")).put("changeEPCPeriod", "500");
		// The first read mode entry from deviceConf, the AsynchReadMode, receives the direction
		// settings.
		Map<String, Object> mode = ((List<Map<String, Object>>) ((Map<String, Object>) conf.get("readModes")).get("readMode")).get(0);
		mode.put("generateDirectionEvents", "true");
		mode.put("resolutionPeriod", "300");
		// asynchAdvanced is a JSON string of further settings: an inactivity period of 300, the
		// same as resolutionPeriod, and a direction max time of 1.
		mode.put("asynchAdvanced", "{\"tag.direction.inactivityPeriod\":300,\"tag.direction.maxTime\":1}");
		Map<String, Object> antenna1 = new HashMap<String, Object>(Map.of("class", "com.welmevio.impl.model.DefaultAntenna", "definition", "1:0-0;0;0", "orientation", "-1"));
		Map<String, Object> antenna2 = new HashMap<String, Object>(Map.of("class", "com.welmevio.impl.model.DefaultAntenna", "definition", "2:0-0;0;0", "orientation", "1"));
		// The list of two antennas, on reader ports 1 and 2 with no mux part, replaces the single
		// antenna from deviceConf; their opposite orientations are what separate in from out.
		conf.put("antennas", new HashMap<String, Object>(Map.of("antenna", List.of(antenna1, antenna2))));
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		// The device is also registered under its id with the global device management.
		DeviceManager.getGlobal().getManagement().addDevice("hall@1", d);
		Set<Object> seen = ConcurrentHashMap.newKeySet();
		// Each event is recorded as direction type at device id, so the set holds only distinct
		// pairs however many events arrive.
		EventListener l = e -> seen.add(((DirectionEvent) e).getDirectionType() + "@" + ((DirectionEvent) e).getDeviceId());
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_DIRECTION);
		AdvanNetManager.getGlobal().getTagDataEngine().start();
		d.start();
		try {
			// a tag seen only on the antenna oriented -1 went out, one seen only on the +1 antenna came in
			while (!seen.containsAll(Set.of("OUT_LIMIT@hall@1", "IN_LIMIT@hall@1"))) {
				Thread.sleep(100);
			}
		} finally {
			d.stop();
		}
	}
}
