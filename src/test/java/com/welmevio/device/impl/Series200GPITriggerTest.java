package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.trigger.ADRD_Series200_GPITrigger;
import com.welmevio.device.impl.trigger.ReadTriggerEventGPI;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** The Series200 GPI trigger of a device's configuration: a GPI pulse starts the reading, which stops onTime after the line falls. */
public class Series200GPITriggerTest {

	@Test(timeout = 20000)
	public void readingStopsOnTimeAfterTheLineFalls() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("gate@1", AsynchReadMode.class.getName());
		Map<String, Object> trigger = new HashMap<String, Object>();
		trigger.put("class", ADRD_Series200_GPITrigger.class.getName());
		trigger.put("enabled", "true");
		trigger.put("gpiLine", "1");
		trigger.put("onTime", "300");
		conf.put("trigger", trigger);
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		BlockingQueue<Long> starts = new ArrayBlockingQueue<Long>(10), stops = new ArrayBlockingQueue<Long>(10);
		((DeviceSetter) d).getEffectiveTrigger().addListener(new ReadTrigger.ReadTriggerListener() {
			// Only the first event of each notification is examined: a high level counts as a
			// start and a low one as a stop.
			public void notifyReadTrigger(List<ReadTrigger.ReadTriggerEvent> events) {
				(((ReadTriggerEventGPI) events.get(0)).isHigh() ? starts : stops).add(System.currentTimeMillis());
			}

			public void notifyReadTriggerError(ReadTrigger.ReadTriggerEvent event) {
			}
		});
		d.start();
		try {
			// Both edges are queued back to back, so any delay before the stop comes from the
			// trigger's onTime.
			for (boolean high : new boolean[] { true, false }) {
				GPIEvent gpi = AdvanNetManager.getGlobal().getEventManagement().createEvent(GPIEvent.class, DeviceEvent.EventType.GPI);
				gpi.setDeviceId(d.getDeviceID());
				gpi.setLine(1);
				gpi.setLowToHigh(high);
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(gpi, null);
			}
			// This time is taken after both edges are queued, and the start must be stamped at or
			// before it.
			long fell = System.currentTimeMillis();
			assertTrue(starts.poll(5, TimeUnit.SECONDS) <= fell);
			long stop = stops.poll(5, TimeUnit.SECONDS) - fell;
			// With onTime 300, a stop 320 ms after fell passes, while one at 200 ms fails.
			assertTrue("stopped " + stop + " ms after the line fell", stop >= 250 && stop < 2000);
			// A second stop within 500 ms would mean the fall was handled twice.
			assertEquals(null, stops.poll(500, TimeUnit.MILLISECONDS));
			// the trigger, subscribed to GPI events by itself and by the device, sees each edge once
			assertEquals(0, starts.size());
		} finally {
			d.stop();
		}
	}
}
