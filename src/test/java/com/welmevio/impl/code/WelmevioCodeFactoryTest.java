/*
 * Checks that a version-zero code splits into version, family, code and revision, and that
 * malformed input is refused.
 */
package com.welmevio.impl.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.code.WelmevioCodeManager;

import org.junit.Test;

public class WelmevioCodeFactoryTest {

	private static WelmevioCode parse(String code) throws WelmevioCodeException {
		return WelmevioCodeManager.getGlobal().getFactoryForCode(code).parse(code);
	}

	@Test
	public void versionZeroCodesSplitIntoFamilyCodeAndRevision() throws Exception {
		WelmevioCode c = parse("0091202");
		assertEquals(new DefaultWelmevioCode(0, "09", "12", "02"), c);
		// The six-digit form, without the leading 0, parses to an equal code.
		assertEquals(c, parse("091202"));
		// Each of these must throw WelmevioCodeException: a leading 1, only five digits, and null.
		for (String bad : new String[] { "1091202", "09120", null }) {
			try {
				parse(bad);
				fail(bad);
			} catch (WelmevioCodeException expected) {
			}
		}
	}
}
