package com.welmevio.mcu.impl.adrdm250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.op.GPOMultipleOp;
import com.welmevio.spec.op.GPOOp;

import org.junit.Test;

/** The reader's GPO line refuses an op it cannot drive with the code that names why. */
public class ADRD_M2_50GPOFeatureTest {

	private static int refusal(GPOOp op) {
		try {
			new ADRD_M2_50GPOFeature().execute(op, null);
		} catch (MCUException e) {
			return e.getCodeError();
		}
		fail("accepted " + op);
		return 0;
	}

	@Test
	public void aMultiLineOrNegativeTotalOpIsRefusedWithItsOwnCode() {
		assertEquals(4, refusal(new GPOMultipleOp(new int[] { 1, 2 }, new boolean[] { true, true }, 0, 0, 100)));
		assertEquals(3, refusal(new GPOOp(1, true, 0, 0, -1)));
	}
}
