/*
 * Checks ImpinjUtil's conversion of dBm power and sensitivity to reader indexes, including
 * clamping. It also checks that the LLRP session constants and LLRPUtil agree on session numbers.
 */
package com.welmevio.reader.util;

import static org.junit.Assert.assertEquals;

import com.welmevio.reader.impl.impinj.ImpinjUtil;
import com.welmevio.spec.protocol.EpcGen2;

import java.math.BigDecimal;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

import org.junit.Test;

/** dBm and sensitivity to the reader's indexes, and the session bits of the ROSpec. */
public class LLRPHelpersTest {

	static final ClassLog log = ClassLogFactory.getLog("test");

	@Test
	public void powerAndSensitivityBecomeReaderIndexesClampedToTheirRange() {
		// compareTo rather than equals, so a BigDecimal with a different scale still matches; 20
		// maps to 41 and 35 to 87, while 5 lies below the range and is clamped to 1.
		assertEquals(0, new BigDecimal(41).compareTo(ImpinjUtil.translatePowerToReader(new BigDecimal(20), log)));
		assertEquals(0, new BigDecimal(87).compareTo(ImpinjUtil.translatePowerToReader(new BigDecimal(35), log)));
		assertEquals(0, BigDecimal.ONE.compareTo(ImpinjUtil.translatePowerToReader(new BigDecimal(5), log)));
		assertEquals(0, new BigDecimal(22).compareTo(ImpinjUtil.translateSensitivityToReader(new BigDecimal(-50), log)));
	}

	@Test
	public void sessionConstantsCarryTheSessionNumber() {
		assertEquals(1, LLRPConstants.Session.SESSION_1.getValue().intValue());
		assertEquals(2, LLRPConstants.Session.SESSION_2.getValue().intValue());
		// Maps the EpcGen2 session through LLRPUtil and expects the same number as the LLRP
		// constant.
		assertEquals(LLRPUtil.toLLRPSession(EpcGen2.SESSION.S2).intValue(), LLRPConstants.Session.SESSION_2.getValue().intValue());
	}
}
