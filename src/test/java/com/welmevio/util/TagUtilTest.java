package com.welmevio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The EPC mask of the read modes: no mask (a read mode's default) accepts every tag, a mask compares its bits. */
public class TagUtilTest {

	@Test
	public void noMaskAcceptsEveryTagAndAMaskComparesItsBits() {
		byte[] epc = { 0x30, 0x08, 0x12 };
		assertTrue(TagUtil.acceptsBits(epc, null, 32, 0, false));
		assertTrue(TagUtil.acceptsBits(epc, new byte[] { 0x30, 0x08 }, 0, 16, false));
		assertFalse(TagUtil.acceptsBits(epc, new byte[] { 0x30, 0x09 }, 0, 16, false));
	}
}
