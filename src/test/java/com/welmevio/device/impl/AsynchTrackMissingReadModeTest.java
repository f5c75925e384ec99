/*
 * Starts a shelf device in the track-missing read mode, with a simulated tag set that is replaced
 * every second, and waits for a TAG_MISSED alarm from the global event management. The tag data
 * engine is started before the device so that reads reach the read mode. The listener is removed
 * after the device stops.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertNotNull;

import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** Tags of a shelf that stop being read are reported missing. */
public class AsynchTrackMissingReadModeTest {

	@SuppressWarnings("unchecked")
	@Test(timeout = 30000)
	public void tagThatIsNoLongerReadIsMissed() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("shelf@70");
		// every second the simulated tags are replaced by others
		((Map<String, Object>) conf.get("reader")).put("changeEPCPeriod", "1000");
		((Map<String, Object>) conf.get("reader")).put("changeEPCDeviation", "0");
		Map<String, Object> mode = new HashMap<String, Object>();
		mode.put("class", AsynchTrackMissingReadMode.class.getName());
		// The mode's times are set well below the 1000 ms tag change period, so a replaced tag
		// stays unread long enough to be reported missed.
		mode.put("calTime", "300");
		mode.put("missingTime", "400");
		mode.put("useSKU", "false");
		// A single mode map, not a list, is placed under readMode; deviceConf was called here with
		// no read mode at all.
		conf.put("readModes", new HashMap<String, Object>(Map.of("readMode", mode)));
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		AdvanNetManager.getGlobal().getTagDataEngine().start();
		BlockingQueue<TagAlarmEvent> missed = new ArrayBlockingQueue<TagAlarmEvent>(1000);
		// Only TAG_MISSED alarms are kept, and other tag alarms of the same event type are
		// dropped; offer on the bounded queue of 1000 never blocks the thread that delivers the
		// event.
		EventListener l = e -> {
			if (e instanceof TagAlarmEvent && ((TagAlarmEvent) e).getAlarmType() == AlarmEvent.AlarmType.TAG_MISSED) missed.offer((TagAlarmEvent) e);
		};
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_ALARM);
		d.start();
		try {
			// Waits up to 20 s for the first missed tag, inside the 30 s timeout; a null from poll
			// fails the assertion.
			assertNotNull(missed.poll(20, TimeUnit.SECONDS));
		} finally {
			d.stop();
			AdvanNetManager.getGlobal().getEventManagement().removeListener(l);
		}
	}
}
