package com.welmevio.device.impl.event;

import static org.junit.Assert.assertEquals;

import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.event.DeviceEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** The shipped deploy registers DEVICE_EVENT_LISTENER with the event management: queued device events run their actions. */
public class RegisteredDeviceEventListenerTest {

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test(timeout = 20000)
	public void deviceStartAndEASAlarmRunTheirActions() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		Map<String, Object> conf = map("class", "com.welmevio.device.impl.ImpinjDevice", "id", "door@7", "ip", "127.0.0.1",
				"reader", map("class", "com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator", "minReads", "3", "maxReads", "4",
						"antennasNo", "1", "voidPeriod", "50", "voidDeviation", "0", "baseEPC", "3008AB000000000000000001"),
				"mcu", map("class", "com.welmevio.mcu.impl.VoidMCU"),
				"spec", map("class", "DEVICE_SPEC", "family", "SIM", "numericalCode", "101001"),
				"antennas", map("antenna", map("class", "com.welmevio.impl.model.DefaultAntenna", "definition", "1:0-0;0;0")),
				"readModes", map("readMode", map("class", "com.welmevio.device.impl.EPCAlarmReadMode")));
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		DeviceManager.getGlobal().getManagement().addDevice("door@7", d);
		List<Map<String, Object>> actuators = new ArrayList<Map<String, Object>>();
		for (String event : new String[] { "DEVICE_START", "TAG_ALARM" }) {
			actuators.add(map("class", "com.welmevio.framework.impl.actuator.DefaultActuatorMap", "event", event,
					"action", map("class", DeviceEventListenerTest.RecordingAction.class.getName())));
		}
		DeviceMode mode = (DeviceMode) ClassFactoryManager.getGlobal().getInstance(
				map("class", "com.welmevio.conf.DefaultDeviceMode", "id", "m", "actuators", map("actuator", actuators)));
		AdvanNetManager.getGlobal().getConfRuntime().setDeviceMode(d, mode);
		AdvanNetManager.getGlobal().getTagDataEngine().start();

		d.start();
		try {
			Set<EventBaseType> ran = new HashSet<EventBaseType>();
			while (ran.size() < 2) {
				ActuatorEvent e = DeviceEventListenerTest.RecordingAction.ran.poll(15, TimeUnit.SECONDS);
				ran.add(e.getType());
			}
			assertEquals(Set.of(DeviceEvent.EventType.DEVICE_START, DeviceEvent.EventType.TAG_ALARM), ran);
		} finally {
			d.stop();
		}
	}
}
