package com.welmevio.util;

import com.welmevio.impl.model.DefaultSingleDeviceInventory;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryException;
import com.welmevio.spec.model.ReadEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.log.ClassLog;

/**
 * Helpers on inventories: grouping by device, merging and printing.
 */
public class InventoryUtil {

	private static final ClassLog log = ClassLog.getClassLog(InventoryUtil.class);

	private InventoryUtil() {
	}

	/** The inventories grouped by device id, in order of first appearance. */
	public static Map<String, Collection<Inventory>> breakDownByDevice(Collection<Inventory> inventories) {
		Map<String, Collection<Inventory>> m = new LinkedHashMap<String, Collection<Inventory>>();
		for (Inventory i : inventories)
			m.computeIfAbsent(i.getDeviceId(), k -> new ArrayList<Inventory>()).add(i);
		return m;
	}

	/**
	 * One inventory for each group: the group's inventories merged (reads of an EPC in several
	 * become one read). A group that cannot be merged is logged and left out.
	 */
	public static Collection<Inventory> consolidate(Collection<Collection<Inventory>> groups) {
		List<Inventory> r = new ArrayList<Inventory>();
		for (Collection<Inventory> g : groups) {
			if (g.size() == 1) {
				r.add(g.iterator().next());
				continue;
			}
			try {
				Inventory first = g.iterator().next();
				DefaultSingleDeviceInventory merged = new DefaultSingleDeviceInventory(first.getDeviceId(), new ArrayList<ReadEvent>(),
						first.getType(), -1);
				for (Inventory i : g)
					merged.addInventory(i);
				r.add(merged);
			} catch (InventoryException e) {
				log.error("Cannot consolidate inventories: " + e.getMessage(), e);
			}
		}
		return r;
	}

	/** The inventory's device, type, time and EPCs. */
	public static String printInv(Inventory inv) {
		return "Inventory[device: " + inv.getDeviceId() + " type: " + inv.getType() + " time: " + inv.getEllapsedTime() + " size: "
				+ inv.getItems().size() + " tags: " + ReadEventUtil.toEPCs(inv.getItems().values()) + "]";
	}
}
