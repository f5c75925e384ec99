/*
 * Builds a proxy device, registers it in the global device registry, and binds it to a mode whose
 * only actuator maps TAG_READ to RecordingAction. It then drives DeviceEventListener through its
 * event path (notify) and its tag-data path (process). RecordingAction is where results are
 * observed: each action run lands in its static queue, which the test polls with a timeout. The
 * queue is static and never cleared here, and RegisteredEventListenersTest polls the same queue,
 * so events left over from other tests in the same JVM can reach these polls.
 */
package com.welmevio.device.impl.event;

import static org.junit.Assert.assertEquals;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.impl.model.DefaultDeviceID;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManagement;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.model.TagDataXBuilder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

public class DeviceEventListenerTest {

	/** An action that keeps the events it runs for. */
	public static class RecordingAction implements ActuatorAction {
		/**
		 * Holds at most 10 events; add throws IllegalStateException once the queue is full, so
		 * more than 10 runs without polls fail inside execute.
		 */
		static final BlockingQueue<ActuatorEvent> ran = new ArrayBlockingQueue<ActuatorEvent>(10);

		public ActionFuture execute(ActuatorEvent event) {
			ran.add(event);
			return null;
		}

		public long getExpectedDuration() {
			return 0;
		}

		public long getRunningContext(ActuatorEvent event) {
			return 0;
		}

		public void stop() {
		}

		public boolean isCompatible(EventBaseType type) {
			return true;
		}

		public void verify(Map xmap, Map<String, Object> ctx) {
		}

		public void addHiddenAttribute(String att) {
		}

		public void addHiddenAttributes(Collection<String> atts) {
		}

		public String getID() {
			return "RECORDING";
		}

		public Map toXMap() {
			return null;
		}

		public void fromXMap(Map m) {
		}
	}

	/** A TAG_READ on antenna 1 of a device runs the TAG_READ actions of the device's mode, as event and as real-time read. */
	@Test
	public void tagReadOnAntenna1RunsTheTagReadActions() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		// The ID is the three bytes of "dev" (offset 0, length 3), the same bytes that process
		// later receives through setDeviceID.
		final DefaultDeviceID id = new DefaultDeviceID("dev".getBytes(), 0, 3);
		Map<String, Object> version = new HashMap<String, Object>();
		version.put("class", "DEVICE_SPEC_VERSION");
		version.put("major", "1");
		version.put("minor", "0");
		Map<String, Object> specConf = new HashMap<String, Object>();
		specConf.put("class", "DEVICE_SPEC");
		specConf.put("family", "SIM");
		specConf.put("familyCode", "SIM");
		specConf.put("numericalCode", "101001");
		specConf.put("version", version);
		// ClassFactoryManager builds the spec from the map's class alias and the nested version
		// map; the aliases resolve through the deploy directory set above.
		final Object spec = ClassFactoryManager.getGlobal().getInstance(specConf);
		// Answers only the calls listed; any other method returns null. hashCode and equals are
		// answered explicitly because a proxy that returns null from a method with a primitive
		// return type throws NullPointerException.
		Device d = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getID":
				return "dev";
			case "getDeviceID":
				return id;
			case "getSpec":
				return spec;
			case "hashCode":
				return System.identityHashCode(p);
			case "equals":
				return p == a[0];
			default:
				return null;
			}
		});
		DeviceManagement dm = DeviceManager.getGlobal().getManagement();
		// Registered under "dev", so a read carrying those ID bytes resolves to this device; the
		// "gone" read at the end does not.
		dm.addDevice("dev", d);

		// the device's mode maps TAG_READ to the recording action
		Map<String, Object> action = new LinkedHashMap<String, Object>();
		action.put("class", RecordingAction.class.getName());
		Map<String, Object> actuator = new LinkedHashMap<String, Object>();
		actuator.put("class", "com.welmevio.framework.impl.actuator.DefaultActuatorMap");
		actuator.put("event", "TAG_READ");
		actuator.put("action", action);
		Map<String, Object> modeConf = new HashMap<String, Object>();
		modeConf.put("class", "com.welmevio.conf.DefaultDeviceMode");
		modeConf.put("id", "m");
		modeConf.put("actuators", Collections.singletonMap("actuator", actuator));
		DeviceMode mode = (DeviceMode) ClassFactoryManager.getGlobal().getInstance(modeConf);
		// The listener finds the device's TAG_READ actions through this binding of mode to device.
		AdvanNetManager.getGlobal().getConfRuntime().setDeviceMode(d, mode);

		DeviceEventListener l = new DeviceEventListener();
		l.init(new HashMap<String, Object>());

		TagEventX write = AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_WRITE);
		write.setDeviceId(id);
		write.setTagDataX(new TagDataXBuilder().setEPC(new byte[] { 1 }).setAntenna(1).load(new DefaultTagDataX()));
		// The mode has no TAG_WRITE actuator, so this write must run nothing, and the next poll
		// must see the read.
		l.notify(write);
		TagEventX read = AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_READ);
		read.setDeviceId(id);
		read.setTagDataX(new TagDataXBuilder().setEPC(new byte[] { 1 }).setAntenna(1).load(new DefaultTagDataX()));
		l.notify(read);
		// poll returns null after 5 seconds without a run, which fails the comparison instead of
		// hanging the test.
		assertEquals(read, RecordingAction.ran.poll(5, TimeUnit.SECONDS));

		// The tag-data path: the listener builds its own TAG_READ event from the read and finds
		// the device by the ID bytes.
		l.process(new TagDataXBuilder().setEPC(new byte[] { 2 }).setAntenna(1).setDeviceID("dev".getBytes()).load(new DefaultTagDataX()));
		ActuatorEvent e = RecordingAction.ran.poll(5, TimeUnit.SECONDS);
		assertEquals(DeviceEvent.EventType.TAG_READ, e.getType());
		// The read's antenna (1) must carry through into the event the listener built.
		assertEquals(1, ((TagEventX) e).getTagData().getAntenna());
		// a read of a device the registry does not know runs nothing
		l.process(new TagDataXBuilder().setEPC(new byte[] { 3 }).setAntenna(1).setDeviceID("gone".getBytes()).load(new DefaultTagDataX()));
		// No run within 200 ms counts as nothing run.
		assertEquals(null, RecordingAction.ran.poll(200, TimeUnit.MILLISECONDS));
	}
}
