/*
 * Checks the fast multiplexing read mode against the event based reader simulator. A device with
 * two antennas on mux ports 1 and 2 of reader port 1 is built from the shared configuration map
 * and started. One test polls the inventory until a read arrives, and the other samples the
 * reader's GPO lines while the mux switches. Both tests stop the device in a finally block, so
 * reading ends even when an assertion fails.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.model.InventoryX;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** Fast multiplexing: the reader cycles the mux ports of the antennas and reads autonomously on each. */
public class AsynchFastMuxReadModeTest {

	@Test(timeout = 30000)
	public void readsWhileCyclingTheMuxPorts() throws Exception {
		Device d = muxDevice();
		d.start();
		try {
			InventoryX inv = null;
			// Polls up to 50 times, 200 ms apart, which is about 10 s and well inside the 30 s
			// timeout, and stops at the first inventory that is not empty; a null or empty result
			// only means no read has arrived yet.
			for (int i = 0; i < 50 && (inv == null || inv.getItems().isEmpty()); i++) {
				Thread.sleep(200);
				inv = d.inventoryX(EnumSet.noneOf(DeviceController.ReadOptions.class));
			}
			assertTrue("no read while multiplexing", inv != null && !inv.getItems().isEmpty());
		} finally {
			d.stop();
		}
	}

	/** Ports 1 and 2 pack to outputs 0 and 1, so a switch drives only GPO line 1, as start does. */
	@Test(timeout = 30000)
	public void switchWritesTheSameOutputAsStart() throws Exception {
		Device d = muxDevice();
		d.start();
		boolean line1 = false;
		try {
			// Samples the outputs 100 times at 10 ms, about one second in all; index 0 must be
			// high at least once, and index 1 must never be set in any sample.
			for (int i = 0; i < 100; i++) {
				boolean[] gpo = d.getReader().getGPO();
				line1 |= gpo[0];
				assertFalse("switch selected the wrong port", gpo[1]);
				Thread.sleep(10);
			}
		} finally {
			d.stop();
		}
		assertTrue("mux never switched", line1);
	}

	@SuppressWarnings("unchecked")
	private static Device muxDevice() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("mux@1", AsynchFastMuxReadMode.class.getName());
		List<Map<String, Object>> antennas = new ArrayList<Map<String, Object>>();
		// Both definitions start with reader port 1 and differ only after the colon, giving the
		// mux ports 1 and 2 that the switch test relies on.
		for (String def : new String[] { "1:1-0;0;0", "1:2-0;0;0" }) {
			Map<String, Object> a = new HashMap<String, Object>();
			a.put("class", "com.welmevio.impl.model.DefaultAntenna");
			a.put("definition", def);
			antennas.add(a);
		}
		// Replaces the single antenna map of deviceConf with a list of two under the same antenna
		// key.
		conf.put("antennas", new HashMap<String, Object>(Map.of("antenna", antennas)));
		return (Device) ClassFactoryManager.getGlobal().getInstance(conf);
	}
}
