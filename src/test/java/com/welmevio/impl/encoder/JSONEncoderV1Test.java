/*
 * Builds the encoder set from a one-factory configuration and checks that one tag read is written
 * as a single JSON inventory line ending in CRLF.
 */
package com.welmevio.impl.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.encoder.AdvanNetEncoderFactory;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.util.JSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.junit.Test;

public class JSONEncoderV1Test {

	@Test
	public void readIsStreamedAsOneJsonInventoryLine() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		Map<String, Object> fac = new LinkedHashMap<String, Object>();
		fac.put("id", "json");
		fac.put("class", JSONEncoderV1.class.getName());
		fac.put("def", "");
		DefaultAdvanNetEncoder enc = new DefaultAdvanNetEncoder();
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("facs", Collections.singletonMap("fac", fac));
		enc.init(conf);
		// The configuration holds only the json factory, so it is also the default one.
		AdvanNetEncoderFactory f = enc.getDefaultFactory();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Timestamp 1234 and antenna 1 are expected back under ts and antenna.
		int n = ((JSONEncoderV1) f).encode(new TagDataXBuilder().setTimestamp(1234L).setAntenna(1)
				.setEPC(HexStringX.getArrayFromHexString("3035EA247C437CC0000003E8")).load(new DefaultTagDataX()), out);
		String line = out.toString("US-ASCII");
		// In US-ASCII each character is one byte, so the returned count equals the line length.
		assertEquals(n, line.length());
		assertTrue(line.endsWith("}\r\n"));
		// trim drops the trailing CRLF before parsing.
		Map m = (Map) JSONUtil.fromJSON(line.trim());
		assertEquals("inventory", m.get("type"));
		assertEquals("jv1", m.get("version"));
		Map data = (Map) m.get("data");
		// Upper-cased because the test fixes the hex digits but not their case.
		assertEquals("3035EA247C437CC0000003E8", String.valueOf(data.get("epc")).toUpperCase());
		assertEquals(1, ((Number) data.get("antenna")).intValue());
		assertEquals(1234L, ((Number) data.get("ts")).longValue());
	}
}
