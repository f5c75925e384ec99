/*
 * Encodes one tag read with XMLEncoderAdvanNet2_3 and checks the XML event it writes. The checks
 * cover the byte count encode returns, the fixed TAG_READ header with the timestamp, and the EPC,
 * antenna, GPI and location slots.
 */
package com.welmevio.impl.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.model.TagDataXBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.junit.Test;

public class XMLEncoderAdvanNet2_3Test {

	@Test
	public void readFillsTheSlotsOfTheTagReadTemplate() throws Exception {
		// The deploy directory is set before the encoder is built and initialised, so the run sees
		// the aliases under deploy/conf.
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		XMLEncoderAdvanNet2_3 enc = new XMLEncoderAdvanNet2_3();
		enc.init(new HashMap<String, Object>());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = enc.encode(new TagDataXBuilder().setTimestamp(1234L).setAntenna(2).setGPI((short) 5)
				.setEPC(HexStringX.getArrayFromHexString("3035EA247C437CC0000003E8")).load(new DefaultTagDataX()), out);
		String xml = out.toString();
		assertEquals(n, out.size());
		assertTrue(xml, xml.startsWith("<event><class>TAG_READ</class><ts>1234</ts>"));
		assertTrue(xml, xml.contains("<epc>3035EA247C437CC0000003E8</epc>"));
		assertTrue(xml, xml.contains("<antenna>2</antenna>"));
		// The GPI value 5 is binary 0101, with bits 0 and 2 set, so read from bit 0 upward the
		// slot shows {1:0:1:0}.
		assertTrue(xml, xml.contains("<gpi>{1:0:1:0}</gpi>"));
		// a slot that cannot be filled (no device known here for the location) shows '?'
		assertTrue(xml, xml.endsWith("?<locTs>?</locTs></tag></event>"));
	}
}
