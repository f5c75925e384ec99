/*
 * Checks the runtime manager's read timing and per-device runtimes, which are built from plain
 * maps through the class factory. One test sets a runtime for d1 with a 500 ms asynchronous cycle
 * wait, plus a catch-all template with 200 ms and priority 7, then checks when shouldRead turns
 * true after touchRead. The other test checks that a runtime's priority and cycle wait survive a
 * round trip through XML text.
 */
package com.welmevio.impl.device.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.xmap.XMapManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultDeviceRuntimeMgmTest {

	@BeforeClass
	public static void agentDeploy() {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
	}

	/** A device that only has an id and a read mode. */
	static Device device(final String id, final RFIDOperationMode mode) {
		// The read mode proxy answers only getMode. The device proxy answers getID and both
		// read-mode getters, hashes by id, compares by identity, and returns null for everything
		// else.
		final RFIDReadMode rm = (RFIDReadMode) Proxy.newProxyInstance(RFIDReadMode.class.getClassLoader(),
				new Class<?>[] { RFIDReadMode.class }, (p, m, a) -> "getMode".equals(m.getName()) ? mode : null);
		return (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getID": return id;
			case "getReadMode":
			case "getEffectiveReadMode": return rm;
			case "hashCode": return id.hashCode();
			case "equals": return p == a[0];
			default: return null;
			}
		});
	}

	/**
	 * Numbers are passed as strings, and the class entries tell the factory which type to build,
	 * both for the runtime and for its controller mode.
	 */
	private static Map<String, Object> runtime(String id, long cycleWaitTime, int priority) {
		Map<String, Object> mode = new LinkedHashMap<String, Object>();
		mode.put("class", "com.welmevio.impl.device.ControllerModeAsynch");
		mode.put("cycleWaitTime", String.valueOf(cycleWaitTime));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", id);
		m.put("class", DefaultDeviceRuntime.class.getName());
		m.put("controllerMode", mode);
		m.put("priority", String.valueOf(priority));
		return m;
	}

	@Test
	public void asynchDeviceIsDueOnlyOnceItsCycleWaitHasPassed() {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", DefaultDeviceRuntimeMgm.class.getName());
		conf.put("devices", Collections.singletonMap("device", runtime("d1", 500, 3)));
		conf.put("devicesy", Collections.singletonMap("device", Arrays.asList(runtime("___ANY_DEVICE_ID___", 200, 7))));
		conf.put("allowEmptyConfig", "false");
		// The factory builds the manager named by the class entry and hands it this map.
		DefaultDeviceRuntimeMgm mgm = (DefaultDeviceRuntimeMgm) ClassFactoryManager.getGlobal().getInstance(conf);

		Device d1 = device("d1", RFIDOperationMode.SEQUENTIAL);
		assertTrue("never read", mgm.shouldRead(d1));
		// A last read 100 ms ago is within d1's 500 ms wait, so d1 is not due; a last read 600 ms
		// ago is past the wait, so it is due.
		mgm.touchRead(d1, System.currentTimeMillis() - 100);
		assertFalse(mgm.shouldRead(d1));
		mgm.touchRead(d1, System.currentTimeMillis() - 600);
		assertTrue(mgm.shouldRead(d1));

		// autonomous devices always; others without a runtime only when empty config is allowed
		assertTrue(mgm.shouldRead(device("d9", RFIDOperationMode.AUTONOMOUS)));
		Device d2 = device("d2", RFIDOperationMode.SEQUENTIAL);
		assertFalse(mgm.shouldRead(d2));
		// the ___ANY_DEVICE_ID___ template of devicesy gives each device its own copy
		assertEquals(7, mgm.getRuntimeForDevice(d2).getPriority());
		assertNotSame(mgm.getRuntimeForDevice(d2), mgm.getRuntimeForDevice(device("d3", RFIDOperationMode.SEQUENTIAL)));
	}

	@Test
	public void runtimeKeepsItsPriorityThroughItsXMap() throws Exception {
		DefaultDeviceRuntime r = (DefaultDeviceRuntime) ClassFactoryManager.getGlobal().getInstance(runtime("d1", 500, 5));
		// Filled from a map parsed back out of the XML text written for the original runtime, not
		// from the map itself.
		DefaultDeviceRuntime copy = new DefaultDeviceRuntime();
		// as an exported configuration is imported: through its XML text
		copy.fromXMap(XMapManager.getDefaultParser().loadFromString(XMapManager.getDefaultParser().mapToString("runtime", r.toXMap(), true), true));
		assertEquals(5, copy.getPriority());
		assertEquals(500, copy.getControllerMode().getAsynchCycleWaitTime());
	}
}
