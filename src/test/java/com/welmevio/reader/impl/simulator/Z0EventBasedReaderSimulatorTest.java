/*
 * Builds Z0EventBasedReaderSimulator from ClassFactoryManager maps. One test checks that a single
 * poll returns a burst within the read bounds, with every tag on a configured antenna and mux. The
 * other checks that the reader is inited again when init follows close.
 */
package com.welmevio.reader.impl.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.ReaderParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** The event based simulator's polled bursts. */
public class Z0EventBasedReaderSimulatorTest {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void pollGivesABurstOfBaseEPCTagsOnTheMuxPorts() throws Exception {
		Map m = new HashMap();
		m.put("class", Z0EventBasedReaderSimulator.class.getName());
		// With minReads 3 and maxReads 5 the assertion accepts only 3 or 4 reads, so maxReads is
		// treated as exclusive.
		m.put("minReads", "3");
		m.put("maxReads", "5");
		m.put("voidPeriod", "10");
		m.put("voidDeviation", "0");
		m.put("antennasNo", "4");
		Z0EventBasedReaderSimulator r = (Z0EventBasedReaderSimulator) ClassFactoryManager.getGlobal().getInstance(m);
		// The mux parameters are set before init; every tag must then report mux1 2, and its
		// antenna must lie in 1..4 to match antennasNo.
		r.setParameter(ReaderParam.TAG_OP_MUX1, 2);
		r.setParameter(ReaderParam.TAG_OP_MUX2, 0);
		r.init();
		List<TagDataX> tags = new ArrayList<TagDataX>();
		int n = r.poll(tags);
		assertTrue(n >= 3 && n < 5);
		// poll both fills the list and returns the count, so the two must agree.
		assertEquals(n, tags.size());
		for (TagDataX t : tags) {
			assertTrue(t.getEPC().toString(), t.getEPC().toString().toLowerCase().startsWith("dddddddddddddddddd"));
			assertTrue(t.getAntenna() >= 1 && t.getAntenna() <= 4);
			assertEquals(2, t.getMux1());
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void anInitAfterCloseConnectsTheReaderAgain() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf"); // the device controller that stopReading resets
		Map m = new HashMap();
		m.put("class", Z0EventBasedReaderSimulator.class.getName());
		Z0EventBasedReaderSimulator r = (Z0EventBasedReaderSimulator) ClassFactoryManager.getGlobal().getInstance(m);
		r.init();
		r.close();
		// close must clear the inited flag; otherwise the second init would prove nothing.
		assertFalse(r.isInited());
		r.init();
		try {
			assertTrue(r.isInited());
		} finally {
			// Closed in finally so a failed assertion still releases the reader.
			r.close();
		}
	}
}
