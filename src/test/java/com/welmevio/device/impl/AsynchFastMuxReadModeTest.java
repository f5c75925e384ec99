package com.welmevio.device.impl;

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

	@SuppressWarnings("unchecked")
	@Test(timeout = 30000)
	public void readsWhileCyclingTheMuxPorts() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("mux@1", AsynchFastMuxReadMode.class.getName());
		List<Map<String, Object>> antennas = new ArrayList<Map<String, Object>>();
		for (String def : new String[] { "1:1-0;0;0", "1:2-0;0;0" }) {
			Map<String, Object> a = new HashMap<String, Object>();
			a.put("class", "com.welmevio.impl.model.DefaultAntenna");
			a.put("definition", def);
			antennas.add(a);
		}
		conf.put("antennas", new HashMap<String, Object>(Map.of("antenna", antennas)));
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		d.start();
		try {
			InventoryX inv = null;
			for (int i = 0; i < 50 && (inv == null || inv.getItems().isEmpty()); i++) {
				Thread.sleep(200);
				inv = d.inventoryX(EnumSet.noneOf(DeviceController.ReadOptions.class));
			}
			assertTrue("no read while multiplexing", inv != null && !inv.getItems().isEmpty());
		} finally {
			d.stop();
		}
	}
}
