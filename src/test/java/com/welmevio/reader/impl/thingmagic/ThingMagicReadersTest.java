/*
 * Builds readers of two ThingMagicOEM serial classes through ClassFactoryManager. System
 * properties choose the tags the module holds and the model it reports. The tests check GPO masks,
 * an EPC write with read-back, power stepping on failed writes, and a Nano poll with GPO. The
 * after-method clears both properties so one test's tags and model do not reach the next, and
 * every test closes its reader in finally.
 */
package com.welmevio.reader.impl.thingmagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.ReaderParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.After;
import org.junit.Test;

/** ThingMagic M6e family over serial, against the simulated Mercury module of stubs/. */
public class ThingMagicReadersTest {

	static final String EPC = "E20000000000000000001234";

	@After
	public void clear() {
		System.clearProperty("thingmagic.sim.tags");
		System.clearProperty("thingmagic.sim.model");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static ThingMagicOEM reader(Class<?> c, String port, Object... kv) {
		Map m = new HashMap();
		m.put("class", c.getName());
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		ThingMagicOEM r = (ThingMagicOEM) ClassFactoryManager.getGlobal().getInstance(m);
		// The port is set after construction, not through the map.
		r.setIP(port);
		return r;
	}

	@Test
	public void aMaskSetsEachGPOLineFromItsBit() throws Exception {
		ThingMagicOEM r = reader(M6eSerial.class, "/dev/ttyS1");
		try {
			r.init();
			r.setGPO(5);
			boolean[] lines = r.getGPO();
			assertTrue(lines[0]);
			assertTrue(!lines[1]);
			assertTrue(lines[2]);
		} finally {
			r.close();
		}
	}

	@Test
	public void writeEPCIsVerifiedByReadingTheNewEPCBack() throws Exception {
		// Puts the tag on antenna 1, the only inventory antenna set below.
		System.setProperty("thingmagic.sim.tags", "1:" + EPC);
		ThingMagicOEM r = reader(M6eSerial.class, "/dev/ttyS1", "readTime", "50");
		try {
			r.setParameter(ReaderParam.INV_ANTENNAS, new int[] {1});
			byte[] newEpc = net.ihg.util.HexStringX.getArrayFromHexString("300000000000000000000042");
			// The write must return VERIFIED_OK, and a later poll must find the tag under its new
			// EPC.
			assertEquals(com.welmevio.spec.reader.RFIDReader.WriteOpReturn.VERIFIED_OK,
					r.writeEPC(net.ihg.util.HexStringX.getArrayFromHexString(EPC), newEpc));
			List<TagDataX> tags = new ArrayList<TagDataX>();
			r.poll(tags);
			assertEquals("300000000000000000000042", tags.get(0).getEPC().toString());
		} finally {
			r.close();
		}
	}

	@Test
	public void failedWritesRaiseThePowerFromTheWritePowerWhenNoReadPowerIsSet() throws Exception {
		ThingMagicOEM r = reader(M6eSerial.class, "/dev/ttyS1");
		try {
			// Only the write power is set, so the retries start from 25; after eight failed tries,
			// two at each power, the reader is expected to hold 29.
			r.setParameter(ReaderParam.RF_WRITE_POWER, new java.math.BigDecimal(25));
			// no tag answers: eight tries, two at each power
			assertEquals(com.welmevio.spec.reader.RFIDReader.WriteOpReturn.OP_ERROR,
					r.writeEPC(net.ihg.util.HexStringX.getArrayFromHexString(EPC), net.ihg.util.HexStringX.getArrayFromHexString(EPC)));
			assertEquals(29, r.getPower().intValue());
		} finally {
			r.close();
		}
	}

	@Test
	public void nanoPollsTheTagsOfItsAntennaAndDrivesItsGPO() throws Exception {
		// The model property makes the module report as an M6e Nano, to match M6eNanoSerial; this
		// tag entry carries a third field after the EPC.
		System.setProperty("thingmagic.sim.model", "M6e Nano");
		System.setProperty("thingmagic.sim.tags", "1:" + EPC + ":-50");
		ThingMagicOEM r = reader(M6eNanoSerial.class, "/dev/ttyUSB0", "readTime", "100");
		try {
			r.setParameter(ReaderParam.INV_ANTENNAS, new int[] {1});
			List<TagDataX> tags = new ArrayList<TagDataX>();
			// poll returns the count: one tag, read on antenna 1.
			assertEquals(1, r.poll(tags));
			assertEquals(EPC, tags.get(0).getEPC().toString());
			assertEquals(1, tags.get(0).getAntenna());

			r.setGPO(2, true);
			assertTrue(r.getGPO()[1]);
		} finally {
			r.close();
		}
	}
}
