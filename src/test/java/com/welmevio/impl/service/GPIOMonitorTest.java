package com.welmevio.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManagement;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUFeature;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GPIO watchdog: a GPI line that differs from its expected value raises DEVICE_ERROR with
 * code 38, a right line beside it does not clear it, and the alarm is cleared when the line
 * returns to normal.
 */
public class GPIOMonitorTest {

	/** Records what the agent's alarm management is told (ALARM_MANAGEMENT of the test deploy). */
	public static class Alarms implements AlarmManagement {
		/**
		 * This list is static, so the test can read what the instance built from the alias
		 * records. It is synchronized because the monitor's thread adds to it while the test
		 * thread scans it.
		 */
		static final List<String> told = Collections.synchronizedList(new ArrayList<String>());

		public void notify(AlarmCode alarm, String msg, AlarmLevel level) {
			// Entries look like "DEVICE_ERROR:null:Device error code 38" for a raise with a null
			// level, and "DEVICE_ERROR:NONE:null" for a clear.
			told.add(alarm + ":" + level + ":" + msg);
		}

		/**
		 * The strategy is ignored, so both overloads record the same string.
		 */
		public void notify(AlarmCode alarm, String msg, AlarmLevel level, AlarmStrategy strategy) {
			notify(alarm, msg, level);
		}

		public void registerListener(AlarmListener al) {
		}

		public void removeListener(AlarmListener al) {
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GPIOMonitor monitor;

	/**
	 * The field is volatile because the proxy handler reads it on the monitor's thread, while the
	 * test writes it.
	 */
	private volatile boolean gpi1 = true;

	@After
	public void tearDown() {
		// Stopping the monitor ends its polling before the next test. The deploy dir is then reset
		// to the shared relative path the other tests use.
		if (monitor != null) monitor.stop();
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	/**
	 * This loop has no limit of its own; the 20 s timeout on the test bounds it.
	 */
	private static void waitFor(List<String> l, String item) throws InterruptedException {
		while (!l.contains(item)) Thread.sleep(10);
	}

	@Test(timeout = 20000)
	public void gpiMismatchRaisesDeviceErrorUntilTheLineIsBack() throws Exception {
		File meta = tmp.newFolder("META-INF");
		String connectors = new String(Files.readAllBytes(new File("deploy/conf/META-INF/connectors.xml").toPath()), "UTF-8");
		// Replacing the closing aliases tag keeps every shipped alias and adds the stub alarm
		// management.
		Files.writeString(new File(meta, "connectors.xml").toPath(), connectors.replace("</aliases>",
				"<ALARM_MANAGEMENT><class>" + Alarms.class.getName() + "</class></ALARM_MANAGEMENT></aliases>"));
		ApplicationName.setAppDeployDir(tmp.getRoot().getAbsolutePath());

		final GPIFeature line1 = (GPIFeature) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { GPIFeature.class },
				(p, m, a) -> "getFeatureNumber".equals(m.getName()) ? (Object) 1 : "execute".equals(m.getName()) ? (Object) gpi1 : null);
		final GPIFeature line2 = (GPIFeature) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { GPIFeature.class },
				(p, m, a) -> "getFeatureNumber".equals(m.getName()) ? (Object) 2 : "execute".equals(m.getName()) ? (Object) false : null);
		final Map<String, MCUFeature> features = new LinkedHashMap<String, MCUFeature>();
		features.put("GPI1", line1);
		features.put("GPI2", line2);
		final MCU mcu = (MCU) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MCU.class },
				(p, m, a) -> "getFeatures".equals(m.getName()) ? features : null);
		// hashCode and equals are answered by identity, because the null default would fail to
		// unbox when the device is used as a key.
		Device d = (Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getID":
				return "dev";
			case "getMCU":
				return mcu;
			case "hashCode":
				return System.identityHashCode(p);
			case "equals":
				return p == a[0];
			default:
				return null;
			}
		});
		DeviceManagement dm = DeviceManager.getGlobal().getManagement();
		// The loop works on a copy, so removing devices does not change the collection being
		// iterated.
		for (Device other : new ArrayList<Device>(dm.getDevices())) dm.removeDevice(other);
		dm.addDevice("dev", d);

		Map<String, Object> line = new HashMap<String, Object>();
		line.put("number", "1");
		line.put("value", "true");
		Map<String, Object> low = new HashMap<String, Object>();
		low.put("number", "2");
		low.put("value", "false");
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", GPIOMonitor.DeviceConf.class.getName());
		conf.put("id", "dev");
		conf.put("gpi", Collections.singletonMap("lines", Collections.singletonMap("line", Arrays.asList(line, low))));
		Map<String, Object> service = new HashMap<String, Object>();
		service.put("startTimeout", "0");
		service.put("sleepTime", "10");
		service.put("devices", Collections.singletonMap("device", conf));
		monitor = new GPIOMonitor();
		monitor.init(service);
		monitor.start();

		gpi1 = false;
		waitFor(Alarms.told, "DEVICE_ERROR:null:Device error code 38");
		while (Alarms.told.size() < 3) Thread.sleep(10);
		assertFalse(Alarms.told.toString(), Alarms.told.contains("DEVICE_ERROR:NONE:null"));
		gpi1 = true;
		waitFor(Alarms.told, "DEVICE_ERROR:NONE:null");
		// The first entry must be the raise, so nothing was told before the mismatch.
		assertEquals("DEVICE_ERROR:null:Device error code 38", Alarms.told.get(0));
	}
}
