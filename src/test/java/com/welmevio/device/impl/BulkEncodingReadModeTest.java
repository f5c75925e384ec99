/*
 * Runs the bulk encoding read mode on a simulated ThingMagic M6e module whose tags come from a
 * system property. It collects one TagWriteEvent per tag, then reads the user and reserved banks
 * back through the module itself. A second test checks that start fails with error code 9 when the
 * reader is the event based simulator instead of a ThingMagic module.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.reader.impl.thingmagic.M6eSerial;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagWriteEvent;
import com.thingmagic.Gen2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.HexStringX;

import org.junit.After;
import org.junit.Test;

/** Bulk encoding on a ThingMagic module: every tag in the field is commissioned once. */
public class BulkEncodingReadModeTest {

	/**
	 * Three EPCs of 24 hex digits, which is 96 bits, differing only in their last digits; the
	 * readback later expects the user bank to hold the last eight digits of EPCS[1].
	 */
	static final String[] EPCS = {"303400000000000000000A01", "303400000000000000000A02", "303400000000000000000A03"};

	@After
	public void clear() {
		// Cleared after each test, so the simulated tag list set by one test does not reach later
		// tests that build a ThingMagic reader.
		System.clearProperty("thingmagic.sim.tags");
	}

	@SuppressWarnings("unchecked")
	@Test(timeout = 25000)
	public void threeTagsAreEncodedWithTheirUserDataAndPassword() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		// The property lists the three EPCs, one comma-separated entry each, for the simulated
		// module to report.
		System.setProperty("thingmagic.sim.tags", "1:" + EPCS[0] + ":-40,1:" + EPCS[1] + ":-50,1:" + EPCS[2] + ":-60");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("encoder@1", BulkEncodingReadMode.class.getName());
		// Swaps the reader for the M6e serial class; the cast to ThingMagicOEM after the run
		// depends on this.
		conf.put("reader", new HashMap<String, Object>(Map.of("class", M6eSerial.class.getName())));
		Map<String, Object> mode = ((List<Map<String, Object>>) ((Map<String, Object>) conf.get("readModes")).get("readMode")).get(0);
		mode.put("encoder", "SMLEncoder001_v1");
		mode.put("onTime", "100");
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		BlockingQueue<TagWriteEvent> writes = new ArrayBlockingQueue<TagWriteEvent>(100);
		EventListener l = e -> {
			if (e instanceof TagWriteEvent && "encoder@1".equals(((TagWriteEvent) e).getDeviceId())) writes.offer((TagWriteEvent) e);
		};
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_WRITE);
		// as when the discovery sees the board
		DeviceManager.getGlobal().getMonitor().reportSeen(d);
		d.start();
		try {
			Set<String> written = new HashSet<String>();
			// One event per tag is expected, each within 10 s; the order is not checked, because
			// the EPCs go into a set that is compared as a whole.
			for (int i = 0; i < EPCS.length; i++) {
				TagWriteEvent w = writes.poll(10, TimeUnit.SECONDS);
				assertNotNull("tag " + i + " encoded", w);
				// the SML encoder keeps the EPC
				assertEquals(w.getOldEpc(), w.getNewEpc());
				written.add(w.getOldEpc());
			}
			// Equal sets also rule out one tag being written twice in place of another, since
			// three events must yield three distinct EPCs.
			assertEquals(Set.of(EPCS), written);
		} finally {
			d.stop();
			AdvanNetManager.getGlobal().getEventManagement().removeListener(l);
		}
		// on the tag: user data from the EPC tail, and the encoder's access password
		com.thingmagic.Reader module = ((ThingMagicOEM) d.getReader()).getInternal();
		byte[] epc = HexStringX.getArrayFromHexString(EPCS[1]);
		// Selects the tag on its EPC bank from bit 32, past the 16-bit CRC and PC words, over 96
		// bits, so the reads below reach only the tag with EPCS[1].
		Gen2.Select select = new Gen2.Select(false, Gen2.Bank.EPC, 32, 96, epc);
		// Reading two 16-bit words from user bank word 0 gives four bytes, which must be the
		// 00000A02 tail of EPCS[1].
		assertArrayEquals(HexStringX.getArrayFromHexString("00000A02"), (byte[]) module.executeTagOp(new Gen2.ReadData(Gen2.Bank.USER, 0, (byte) 2), select));
		// Reserved bank words 2 and 3 hold the Gen2 access password, so these four bytes must be
		// the password the encoder wrote.
		assertArrayEquals(HexStringX.getArrayFromHexString("12345678"), (byte[]) module.executeTagOp(new Gen2.ReadData(Gen2.Bank.RESERVED, 2, (byte) 2), select));
	}

	@SuppressWarnings("unchecked")
	@Test(timeout = 20000)
	public void onlyAThingMagicModuleCanEncode() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("encoder@2", BulkEncodingReadMode.class.getName());
		((List<Map<String, Object>>) ((Map<String, Object>) conf.get("readModes")).get("readMode")).get(0).put("encoder", "SMLEncoder001_v1");
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		try {
			d.start();
			fail("the simulator has no ThingMagic module");
		} catch (DeviceException e) {
			// Code 9 is what start reports here, where the reader is still the default simulator
			// class from deviceConf.
			assertEquals(9, e.getCodeError());
		} finally {
			// stop is called even though start threw.
			d.stop();
		}
	}
}
