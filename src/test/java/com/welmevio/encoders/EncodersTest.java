/*
 * Loads tag encoders by short class name and checks two of them. One copies the last four EPC
 * bytes into user data, derives no EPC of its own and needs no TID. The other makes a fresh
 * 12-byte EPC on each call, with four bytes of user data.
 */
package com.welmevio.encoders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welmevio.spec.encoder.TagEncoder;

import net.ihg.util.HexStringX;

import org.junit.Test;

public class EncodersTest {

	/** Named as BulkEncodingReadMode names them: a short name in com.welmevio.encoders. */
	private static TagEncoder encoder(String name) throws Exception {
		// Reflection needs a public no-argument constructor, and an unknown name throws
		// ClassNotFoundException.
		return (TagEncoder) Class.forName("com.welmevio.encoders." + name).getDeclaredConstructor().newInstance();
	}

	@Test
	public void smlEncoderCopiesTheEpcTailToUserDataAndKeepsTheEpc() throws Exception {
		TagEncoder e = encoder("SMLEncoder001_v1");
		// An 8-byte prefix plus the 4-byte tail 0A0B0C0D, so the expected user data is exactly
		// that tail.
		byte[] epc = HexStringX.getArrayFromHexString("3034000000000000" + "0A0B0C0D");
		assertArrayEquals(HexStringX.getArrayFromHexString("0A0B0C0D"), e.getUserData(epc, null));
		assertNull(e.getEPC(null));
		assertFalse(e.requiresTID());
	}

	@Test
	public void randomEncoderGivesANewTwelveByteEpcEachTime() throws Exception {
		TagEncoder e = encoder("RandomEncoder_v1");
		byte[] a = e.getEPC(null);
		assertEquals(12, a.length);
		// Two consecutive calls must differ.
		assertFalse(java.util.Arrays.equals(a, e.getEPC(null)));
		assertEquals(4, e.getUserData(a, null).length);
	}
}
