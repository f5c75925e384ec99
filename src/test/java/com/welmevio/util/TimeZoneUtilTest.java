/*
 * Checks that TimeZoneUtil.getAlias keeps the raw offset of the fixed-offset short id EST.
 */
package com.welmevio.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class TimeZoneUtilTest {

	@Test
	public void aShortIdOfAFixedOffsetKeepsItsOffset() {
		// -5 hours is -18000000 ms.
		assertEquals(-5 * 3600000, TimeZoneUtil.getAlias(TimeZone.getTimeZone("EST")).getRawOffset());
	}
}
