/*
 * Tests DeviceUtil: wrapping an inventory in device events, replacing an inventory's reads in
 * place, and comparing firmware versions. Reads come from ProcessorUtilTest.read.
 */
package com.welmevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.InventoryEvent;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.reader.RFIDDeviceCallback;

import java.util.Arrays;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceUtilTest {

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		// Sets the deploy folder once, before any test in the class runs.
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	@Test
	public void createEventWrapsTheInventoryOfTheReaderEvent() {
		Inventory inv = DeviceUtil.createInventory("dev1", Arrays.asList(ProcessorUtilTest.read("AA01", 1)), Inventory.Type.ASYNCHRONOUS, 0);
		InventoryEvent read = DeviceUtil.createEvent("dev1", RFIDDeviceCallback.Event.EventType.TAG_READ, inv);
		// assertSame shows the event holds the very inventory instance passed in.
		assertSame(inv, read.getInventory());
		assertEquals("dev1", ((DeviceEvent) read).getDeviceId());
		assertEquals(DeviceEvent.EventType.TAG_READ, read.getType());
		// The reader's PARAM_CHANGE maps to DEVICE_INFO and READER_COMM_LOST maps to DEVICE_ERROR.
		assertEquals(DeviceEvent.EventType.DEVICE_INFO, DeviceUtil.createEvent("dev1", RFIDDeviceCallback.Event.EventType.PARAM_CHANGE, inv).getType());
		assertEquals(DeviceEvent.EventType.DEVICE_ERROR, DeviceUtil.createEvent("dev1", RFIDDeviceCallback.Event.EventType.READER_COMM_LOST, inv).getType());
	}

	@Test
	public void updateInventoryReplacesTheReadsInPlace() throws Exception {
		Inventory inv = DeviceUtil.createInventory("dev1", Arrays.asList(ProcessorUtilTest.read("AA01", 1), ProcessorUtilTest.read("AA02", 1)),
				Inventory.Type.SYNCHRONOUS, 10);
		ReadEvent kept = ProcessorUtilTest.read("AA03", 2);
		// Returns the same inventory object, now keyed only by AA03, while the SYNCHRONOUS type is
		// kept.
		assertSame(inv, DeviceUtil.updateInventory(inv, Arrays.asList(kept)));
		assertEquals(Arrays.asList("AA03"), Arrays.asList(inv.getItems().keySet().toArray()));
		assertEquals(Inventory.Type.SYNCHRONOUS, inv.getType());
	}

	@Test
	public void aGreaterFirmwareVersionPassesWhateverItsRevision() {
		// Version 3 revision 0 against version 2 revision 3 passes, so the greater version decides
		// before the revision is looked at.
		assertTrue(DeviceUtil.isFirmwareVersionGreaterEquals(new DefaultDeviceSpec.DefaultFirmwareVersion("3", "0"),
				new DefaultDeviceSpec.DefaultFirmwareVersion("2", "3")));
	}
}
