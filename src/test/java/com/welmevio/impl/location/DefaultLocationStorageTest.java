/*
 * Checks that the global location storage returns a stored location for a later tag object with
 * the same EPC, stamped with the time it was added. It answers null for another EPC and forgets
 * everything on clear.
 */
package com.welmevio.impl.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.LocationStorage;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;

import net.ihg.util.HexStringX;

import org.junit.Test;

public class DefaultLocationStorageTest {

	private static TagDataX tag(String epc) throws Exception {
		// Each call builds a new TagDataX, so a lookup can match only by EPC and not by object
		// identity.
		return new TagDataXBuilder().setTimestamp(System.currentTimeMillis()).setAntenna(1)
				.setEPC(HexStringX.getArrayFromHexString(epc)).load(new DefaultTagDataX());
	}

	@Test
	public void storedLocationIsGivenBackForTheSameEpcOnly() throws Exception {
		LocationStorage ls = AdvanNetManager.getGlobal().getLocStorage();
		Location where = new Location(1, 2, 3, "A");
		long before = System.currentTimeMillis();
		ls.addLocation(tag("3035EA247C437CC0000003E8"), where);
		Location got = ls.getLocation(tag("3035EA247C437CC0000003E8"));
		assertEquals("A", got.getLocID());
		assertEquals(2, got.getY());
		assertTrue(got.ts >= before);
		// This EPC differs from the stored one only in its last hex digit.
		assertNull(ls.getLocation(tag("3035EA247C437CC0000003E9")));
		ls.clear();
		assertNull(ls.getLocation(tag("3035EA247C437CC0000003E8")));
	}
}
