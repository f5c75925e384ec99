/*
 * Builds a ConditionBasedInventoryFilter from a nested config map: an And of a deviceId Equals
 * condition and a per-EPC TimeCondition with window 300. It then checks which reads of successive
 * inventories survive filter(). filter changes the inventory in place, so each assertion looks at
 * the items left afterwards. The filter keeps its EPC times across calls, so the steps must run in
 * this order.
 */
package com.welmevio.impl;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.HexStringX;

import org.junit.Test;

public class ConditionBasedInventoryFilterTest {

	private static Inventory inventory(String dev, String... epcs) {
		WelmevioObjectFactory f = WelmevioObjectFactory.getGlobal();
		List<ReadEvent> reads = new ArrayList<ReadEvent>();
		for (String e : epcs)
			reads.add(f.createReadEvent(f.createTagData(HexStringX.getArrayFromHexString(e), System.currentTimeMillis(), 1, -50, 0, 0, 1, 0, 0, null, null), dev, "127.0.0.1"));
		return f.createInventory(dev, reads, Inventory.Type.SYNCHRONOUS, System.currentTimeMillis());
	}

	/**
	 * kv holds alternating keys and values, and an odd count throws ArrayIndexOutOfBoundsException
	 * on the last key.
	 */
	private static Map<String, Object> cond(String clazz, String... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("class", clazz);
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void keepsTheReadsOfTheDeviceAndTheFirstOfEachEpcInItsWindow() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		Map<String, Object> and = cond("net.ihg.framework.condition.And");
		// The child conditions go in a list under conditions, then condition.
		and.put("conditions", Collections.singletonMap("condition", Arrays.asList(
				cond("net.ihg.framework.condition.Equals", "key", "deviceId", "value", "d1"),
				cond("net.ihg.framework.condition.TimeCondition", "keys", "EPC", "timeWindow", "300"))));
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", ConditionBasedInventoryFilter.class.getName());
		conf.put("condition", and);
		ConditionBasedInventoryFilter filter = (ConditionBasedInventoryFilter) ClassFactoryManager.getGlobal().getInstance(conf);

		// First sight of E1 and E2 for d1, so both are kept.
		Inventory inv = inventory("d1", "E1", "E2");
		filter.filter(inv);
		assertEquals(new TreeSet<String>(Arrays.asList("E1", "E2")), new TreeSet<String>(inv.getItems().keySet()));
		// E1 comes again within the window, so only the new E3 is kept.
		inv = inventory("d1", "E1", "E3");
		filter.filter(inv);
		assertEquals(Collections.singleton("E3"), inv.getItems().keySet());
		// d2 fails the deviceId condition, so its read is dropped.
		inv = inventory("d2", "E4");
		filter.filter(inv);
		assertEquals(0, inv.getItems().size());
		// A 400 ms sleep outlasts the window of 300, so E1 passes again.
		Thread.sleep(400);
		inv = inventory("d1", "E1");
		filter.filter(inv);
		assertEquals(Collections.singleton("E1"), inv.getItems().keySet());
	}
}
