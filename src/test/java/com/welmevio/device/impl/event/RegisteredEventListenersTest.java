package com.welmevio.device.impl.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventManagement;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.impl.advannet.DefaultAdvanNetInstance;
import com.welmevio.impl.advannet.StatusLedDiagnostics;
import com.welmevio.impl.event.AdvanNetEventManagement;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.os.io.RecordingGPIO;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.model.TagDataEngine;
import com.welmevio.spec.model.TagDataXBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** The listeners that the event management's configuration names get the queued device events. */
public class RegisteredEventListenersTest {

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A simulated device of the agent's registry, reading tags of the given EPC with its only read mode; its mode runs the recording action on the events. */
	private static Device device(String id, String readMode, String epc, String... events) throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		Map<String, Object> conf = map("class", "com.welmevio.device.impl.ImpinjDevice", "id", id, "ip", "127.0.0.1",
				"reader", map("class", "com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator", "minReads", "3", "maxReads", "4",
						"antennasNo", "1", "voidPeriod", "50", "voidDeviation", "0", "baseEPC", epc),
				"mcu", map("class", "com.welmevio.mcu.impl.VoidMCU"),
				"spec", map("class", "DEVICE_SPEC", "family", "SIM", "numericalCode", "101001"),
				"antennas", map("antenna", map("class", "com.welmevio.impl.model.DefaultAntenna", "definition", "1:0-0;0;0")),
				"readModes", map("readMode", map("class", readMode)));
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		DeviceManager.getGlobal().getManagement().addDevice(id, d);
		// the listener keeps the actions of an event type for every device: the started ones have the same mode
		List<Map<String, Object>> actuators = new ArrayList<Map<String, Object>>();
		for (String event : events) {
			actuators.add(map("class", "com.welmevio.framework.impl.actuator.DefaultActuatorMap", "event", event,
					"action", map("class", DeviceEventListenerTest.RecordingAction.class.getName())));
		}
		DeviceMode mode = (DeviceMode) ClassFactoryManager.getGlobal().getInstance(
				map("class", "com.welmevio.conf.DefaultDeviceMode", "id", "m", "actuators", map("actuator", actuators)));
		AdvanNetManager.getGlobal().getConfRuntime().setDeviceMode(d, mode);
		return d;
	}

	/** The shipped deploy registers DEVICE_EVENT_LISTENER: DEVICE_START and an EAS alarm run the actions of the device's mode. */
	@Test(timeout = 20000)
	public void deviceStartAndEASAlarmRunTheirActions() throws Exception {
		Device d = device("door@7", "com.welmevio.device.impl.EPCAlarmReadMode", "3008AB000000000000000001", "DEVICE_START", "TAG_ALARM");
		AdvanNetManager.getGlobal().getTagDataEngine().start();

		d.start();
		try {
			Set<EventBaseType> ran = new HashSet<EventBaseType>();
			while (!ran.containsAll(Set.of(DeviceEvent.EventType.DEVICE_START, DeviceEvent.EventType.TAG_ALARM))) {
				ran.add(DeviceEventListenerTest.RecordingAction.ran.poll(15, TimeUnit.SECONDS).getType());
			}
		} finally {
			d.stop();
		}
	}

	/** A ChangeModeListener named in the configuration: a short button pulse on its GPI line stops the device, the next starts it. */
	@Test(timeout = 20000)
	public void buttonPulseStopsThenStartsTheDevice() throws Exception {
		Device d = device("door@8", "com.welmevio.device.impl.AsynchReadMode", "DDDD00000000000000000001", "DEVICE_START", "TAG_ALARM");
		EventManagement em = (EventManagement) ClassFactoryManager.getGlobal().getInstance(map("class", AdvanNetEventManagement.class.getName(),
				"listeners", map("listener", map("class", ChangeModeListener.class.getName(), "events", "GPI", "gpiLine", "1", "voidPeriodMs", "0"))));
		d.start();
		try {
			for (boolean started : new boolean[] { false, true }) {
				GPIEvent release = em.createEvent(GPIEvent.class, DeviceEvent.EventType.GPI);
				release.setDeviceId(d.getDeviceID());
				release.setLine(1);
				release.setLowToHigh(false);
				release.setPulseDuration(300);
				em.queueEvent(release, null);
				assertEquals(started, d.isStarted());
			}
		} finally {
			d.stop();
		}
	}

	/** A ModifiedSystemEventListener named in the configuration hands a hardware error to the agent's status: LED 1 blinks 100 ms on. */
	@Test(timeout = 20000)
	public void hardwareErrorBlinksTheStatusLed() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		Map<String, Object> status = map("class", DefaultAdvanNetInstance.class.getName(),
				"diagnostics", map("class", StatusLedDiagnostics.class.getName(), "gpioType", RecordingGPIO.class.getName()));
		EventManagement em = (EventManagement) ClassFactoryManager.getGlobal().getInstance(map("class", AdvanNetEventManagement.class.getName(),
				"listeners", map("listener", map("class", ModifiedSystemEventListener.class.getName(), "events", "SYSTEM_HW_OTHER_ERROR",
						"actuators", map("actuator", map("event", "SYSTEM_HW_OTHER_ERROR", "action", status))))));
		EventBase error = em.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_HW_OTHER_ERROR);
		Thread.sleep(50);
		em.queueEvent(error, null);
		while (RecordingGPIO.writes.size() < 2) {
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList("1=true", "1=false"), RecordingGPIO.writes.subList(0, 2));
		long on = RecordingGPIO.times.get(1) - RecordingGPIO.times.get(0);
		assertTrue("on for " + on + " ms", on >= 90 && on < 1000);
	}

	/** DEVICE_EVENT_LISTENER as the tag engine's real-time consumer runs the TAG_READ actions, also once the engine has been idle. */
	@Test(timeout = 20000)
	public void realTimeListenerActsOnReadsAfterTheEngineWasIdle() throws Exception {
		device("door@9", "com.welmevio.device.impl.AsynchReadMode", "DDDD00000000000000000009", "TAG_READ");
		TagDataEngine engine = (TagDataEngine) ClassFactoryManager.getGlobal().getInstance(
				map("class", "com.welmevio.impl.model.DisruptorBasedTagDataEngine", "realTime", "DEVICE_EVENT_LISTENER"));
		engine.start();
		DeviceEventListenerTest.RecordingAction.ran.clear();
		for (int i = 0; i < 2; i++) {
			engine.publish(new TagDataXBuilder().setEPC(new byte[] { 9, (byte) i }).setAntenna(1).setDeviceID("door@9".getBytes())
					.load(new DefaultTagDataX()));
			assertEquals(DeviceEvent.EventType.TAG_READ, DeviceEventListenerTest.RecordingAction.ran.poll(5, TimeUnit.SECONDS).getType());
			// idle: the engine hands its consumers a null
			Thread.sleep(300);
		}
	}
}
