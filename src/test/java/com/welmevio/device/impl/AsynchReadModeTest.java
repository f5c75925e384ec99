/*
 * Exercises the autonomous read mode on simulated devices. Reads pushed by the reader must reach
 * the cached inventory, tagged with the device id. A reader parameter the reader rejects must make
 * start throw a DeviceException. An EnsureRFOff block must see the device stopped while it runs
 * and started again afterwards. Each test uses its own device id.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmevio.impl.model.DefaultSingleDeviceInventoryX;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.model.InventoryX;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** Autonomous reading: the reader pushes its reads, the read mode keeps the recent ones. */
public class AsynchReadModeTest {

	@Test(timeout = 20000)
	public void pushedReadsAreServedFromTheCache() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(DeviceSupportTest.deviceConf("tower@30", AsynchReadMode.class.getName()));
		d.start();
		try {
			DefaultSingleDeviceInventoryX inv;
			// Polls the cache every 100 ms until the first pushed read lands; the loop has no
			// count bound, so only the 20 s timeout ends a run in which nothing ever arrives.
			do {
				Thread.sleep(100);
				inv = (DefaultSingleDeviceInventoryX) d.inventoryCached(EnumSet.noneOf(DeviceController.ReadOptions.class));
			} while (inv.size() == 0);
			assertEquals(InventoryX.Type.ASYNCHRONOUS, inv.getType());
			assertEquals("tower@30", inv.getItems().get(0).getDeviceID().toString());
		} finally {
			d.stop();
		}
	}

	@Test(timeout = 20000)
	public void aParameterTheReaderRejectsFailsTheStart() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		// readerParams is put on the first and only read mode entry that deviceConf built, with
		// the non-numeric value many given for a retries parameter.
		Map<String, Object> conf = DeviceSupportTest.deviceConf("tower@32", AsynchReadMode.class.getName());
		((List<Map<String, Object>>) ((Map<String, Object>) conf.get("readModes")).get("readMode")).get(0)
				.put("readerParams", new HashMap<String, Object>(Map.of("RF_WRITE_RETRIES", "many")));
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		try {
			d.start();
			// Reached only if start returns normally; the message carries isStarted, so a failure
			// shows whether reading began.
			fail("started: " + d.isStarted());
		} catch (DeviceException e) {
			// the mode did not start reading, and says so
		} finally {
			// stop is called even after the failed start.
			d.stop();
		}
	}

	@Test(timeout = 20000)
	public void tagOperationRunsWithTheReaderStoppedAndRestartsIt() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		final Device d = (Device) ClassFactoryManager.getGlobal().getInstance(DeviceSupportTest.deviceConf("tower@31", AsynchReadMode.class.getName()));
		d.start();
		try {
			// The anonymous EnsureRFOff runs its run() body from start() and hands back its
			// result; here the body records isStarted while the operation holds the reader.
			Object startedDuringOp = new EnsureRFOff(d) {
				public Object run() {
					return d.isStarted();
				}
			}.start();
			// False during the operation and true afterwards shows that the reader was stopped for
			// the operation and started again once it finished.
			assertEquals(Boolean.FALSE, startedDuringOp);
			assertTrue(d.isStarted());
		} finally {
			d.stop();
		}
	}
}
