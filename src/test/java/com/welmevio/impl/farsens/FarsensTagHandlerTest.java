/*
 * Drives three Farsens sensor tag handlers through convert and checks the measure each makes from
 * the raw words it is given. It also checks that convert refuses a result list with two entries
 * and a result whose divider word is 9. Each handler is configured alike by handler(), and
 * shouldRead shows whether a tag is due for another sensor read.
 */
package com.welmevio.impl.farsens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmevio.spec.model.TagHandlerException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FarsensTagHandlerTest {

	/**
	 * Enables the handler for EPC E1 with a 60000 ms refresh period. It returns the same instance
	 * with its concrete type, so the tests call subclass methods without casts.
	 */
	private static <T extends FarsensTagHandlerSupport> T handler(T h) {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("enabled", "true");
		conf.put("epcs", "E1");
		conf.put("refreshReadPeriod", "60000");
		h.init(conf);
		return h;
	}

	@Test
	public void sensorWordsConvertToTheirMeasures() throws Exception {
		FarsensFenixVortexTagHandler vortex = handler(new FarsensFenixVortexTagHandler());
		assertTrue(vortex.shouldRead("E1"));
		Map<String, Object> m = vortex.convert("E1", Collections.<Object>singletonList(new short[] { 0x00E0, 0x0001 }));
		assertEquals(43.5, (Double) m.get("FARSENS_VORTEX_tmp"), 1e-6);
		// A successful convert marks E1 as read, so within the refresh period shouldRead is false.
		assertFalse("read just now", vortex.shouldRead("E1"));

		Map<String, Object> p = handler(new FarsensPyros0373TagHandler()).convert("E1",
				Collections.<Object>singletonList(new short[] { 0, 4, 0, 93 }));
		assertEquals(25.0, (Double) p.values().iterator().next(), 1e-6);

		Map<String, Object> k = handler(new FarsensKineoTagHandler()).convert("E1",
				Collections.<Object>singletonList(new short[] { 0, 0x40, 0, 0, 0, (short) 0xE0 }));
		assertArrayEquals(new float[] { 1.0f, 0f, -0.5f }, (float[]) k.values().iterator().next(), 1e-6f);
	}

	@Test
	public void badResultsAreRefused() {
		FarsensPyros0373TagHandler pyros = handler(new FarsensPyros0373TagHandler());
		try {
			// Two word arrays for one tag are refused with TagHandlerException.
			pyros.convert("E1", Arrays.<Object>asList(new short[4], new short[4]));
			fail();
		} catch (TagHandlerException expected) {
		}
		try {
			pyros.convert("E1", Collections.<Object>singletonList(new short[] { 0, 9, 0, 93 }));
			fail("divider 9");
		} catch (Exception expected) {
		}
		assertTrue("a failed conversion leaves the tag due", pyros.shouldRead("E1"));
	}
}
