/*
 * Builds ImpinjDevice instances through the class factory from maps shaped like the device files,
 * each with the event based reader simulator, a VoidMCU and one antenna. The tests check inventory
 * in the synchronous and auto modes, copying, refused starts, and parameter routing. deviceConf is
 * the shared builder: the other tests of this package call it and then edit the returned maps
 * before building a device. Every device id differs across tests, and every started device is
 * stopped in a finally block.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmevio.impl.model.DefaultSingleDeviceInventoryX;
import com.welmevio.spec.device.Device;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.model.InventoryX;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A device built from its configuration map, as the device files define it, driven through the
 * project's event based reader simulator.
 */
public class DeviceSupportTest {

	/**
	 * Runs once before any test of this class, so every getInstance below already sees the
	 * deploy/conf directory.
	 */
	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	/**
	 * Returns a fresh mutable map on each call, so callers may replace the reader, antennas or
	 * read modes. Each read mode class name becomes one map in a list under readModes.readMode,
	 * and with no names that list is empty. All leaf values are strings, as read from
	 * configuration files.
	 */
	static Map<String, Object> deviceConf(String id, String... readModes) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("class", ImpinjDevice.class.getName());
		m.put("id", id);
		m.put("ip", "127.0.0.1");
		Map<String, Object> reader = new HashMap<String, Object>();
		reader.put("class", "com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator");
		// minReads and maxReads bound how many tags the simulator reports; other tests raise both,
		// for example to 12 for twelve tags.
		reader.put("minReads", "3");
		reader.put("maxReads", "4");
		reader.put("antennasNo", "1");
		reader.put("voidPeriod", "50");
		reader.put("voidDeviation", "0");
		m.put("reader", reader);
		m.put("mcu", new HashMap<String, Object>(Map.of("class", "com.welmevio.mcu.impl.VoidMCU")));
		m.put("spec", new HashMap<String, Object>(Map.of("class", "DEVICE_SPEC", "family", "SIM", "numericalCode", "101001")));
		Map<String, Object> antenna = new HashMap<String, Object>();
		antenna.put("class", "com.welmevio.impl.model.DefaultAntenna");
		// One antenna on reader port 1, given here as a single map under the antenna key, whereas
		// other tests put a list there.
		antenna.put("definition", "1:0-0;0;0");
		m.put("antennas", new HashMap<String, Object>(Map.of("antenna", antenna)));
		List<Map<String, Object>> modes = new ArrayList<Map<String, Object>>();
		for (String rm : readModes) {
			Map<String, Object> mode = new HashMap<String, Object>();
			mode.put("class", rm);
			modes.add(mode);
		}
		m.put("readModes", new HashMap<String, Object>(Map.of("readMode", modes)));
		return m;
	}

	@Test(timeout = 20000)
	public void inventoryThroughTheActiveReadMode() throws Exception {
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(deviceConf("tower@1", SynchReadMode.class.getName()));
		EnumSet<DeviceController.ReadOptions> opts = EnumSet.noneOf(DeviceController.ReadOptions.class);
		// Before start, inventoryX returns null rather than an empty inventory.
		assertNull("a stopped device gives no inventory", d.inventoryX(opts));

		d.start();
		try {
			assertTrue(d.isStarted());
			DefaultSingleDeviceInventoryX inv = (DefaultSingleDeviceInventoryX) d.inventoryX(opts);
			assertEquals("tower@1", inv.getDeviceId());
			assertEquals(InventoryX.Type.SYNCHRONOUS, inv.getType());
			assertFalse("the simulator's tags are read", inv.getItems().isEmpty());
		} finally {
			d.stop();
		}
		assertFalse(d.isStarted());
		// After stop, the configured SynchReadMode still defines the active mode, which is
		// SEQUENTIAL.
		assertEquals(RFIDOperationMode.SEQUENTIAL, d.getActiveReadMode());
	}

	@Test(timeout = 20000)
	public void autoModeReadsAutonomouslyWithoutMuxes() throws Exception {
		// No read mode names are given, so the empty readModes list is replaced below by a single
		// AutoReadMode map.
		Map<String, Object> conf = deviceConf("tower@5");
		Map<String, Object> auto = new HashMap<String, Object>();
		auto.put("class", AutoReadMode.class.getName());
		List<Map<String, Object>> options = new ArrayList<Map<String, Object>>();
		options.add(new HashMap<String, Object>(Map.of("class", SynchReadMode.class.getName())));
		options.add(new HashMap<String, Object>(Map.of("class", AsynchReadMode.class.getName())));
		// The two options nest under options.option, the same way read modes nest under
		// readModes.readMode.
		auto.put("options", new HashMap<String, Object>(Map.of("option", options)));
		conf.put("readModes", new HashMap<String, Object>(Map.of("readMode", auto)));
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		// With no muxes configured, the auto mode resolves to AUTONOMOUS before start, and the
		// inventory it later gives is asynchronous.
		assertEquals(RFIDOperationMode.AUTONOMOUS, d.getReadMode().getEffectiveMode());
		d.start();
		try {
			DefaultSingleDeviceInventoryX inv = (DefaultSingleDeviceInventoryX) d.inventoryX(EnumSet.noneOf(DeviceController.ReadOptions.class));
			assertEquals(InventoryX.Type.ASYNCHRONOUS, inv.getType());
		} finally {
			d.stop();
		}
	}

	@Test
	public void copyHasItsOwnReadModes() throws Exception {
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(deviceConf("tower@4", SynchReadMode.class.getName()));
		Device c = d.copy();
		assertEquals("tower@4", c.getID());
		assertEquals(RFIDOperationMode.SEQUENTIAL, c.getActiveReadMode());
		// The copy keeps the id and the kind of mode, but it must not share the same read mode
		// instance.
		assertNotSame(d.getReadMode(), c.getReadMode());
	}

	@Test(timeout = 20000)
	public void startIsRefusedForAModeItLacksOrWhenDisabled() throws Exception {
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(deviceConf("tower@2", SynchReadMode.class.getName()));
		try {
			// Only SynchReadMode is configured, so asking for AUTONOMOUS is refused with code 3
			// and the device stays stopped.
			d.start(RFIDOperationMode.AUTONOMOUS);
			fail();
		} catch (DeviceException e) {
			assertEquals(3, e.getCodeError());
		}
		assertFalse(d.isStarted());

		Map<String, Object> conf = deviceConf("tower@6", SynchReadMode.class.getName());
		// With disabled set to true the device can still be built, but start fails with code 14.
		conf.put("disabled", "true");
		Device disabled = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		try {
			disabled.start();
			fail();
		} catch (DeviceException e) {
			assertEquals(14, e.getCodeError());
		}
	}

	@Test
	public void parametersAreRoutedCoercedAndChecked() throws Exception {
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(deviceConf("tower@3", SynchReadMode.class.getName()));
		// The string 3 is coerced on set and reads back as an Integer.
		d.setParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_LINE, "3");
		assertEquals(Integer.valueOf(3), d.getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_LINE));

		// an MCU param goes to the MCU, and bounds the GPI line once the trigger is enabled
		d.setParameter(MCUParam.MCU_GPI_NUMBER, 4);
		assertEquals(4, d.getMCU().getParameter(MCUParam.MCU_GPI_NUMBER));
		d.setParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_ENABLE, "true");
		try {
			d.setParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_LINE, 5);
			fail();
		} catch (ParamException e) {
			assertTrue(e.getMessage().contains("INVALID_GPI_LINE"));
		}
		try {
			// The serial is read only; the failure is caught as any RuntimeException whose message
			// starts with PARAM_IS_READ_ONLY.
			d.setParameter(DeviceParam.DEVICE_INSTANCE_SERIAL, "S1");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("PARAM_IS_READ_ONLY"));
		}
	}
}
