package com.welmevio.impl.advannetlib;

import static org.junit.Assert.assertEquals;

import com.welmevio.agent.impl.service.SQLServiceTest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The frames the serial clients write for a read (the serial port itself is the device's). */
public class SerialClientFramesTest {

	@Test
	public void defaultFrameIsStxHexEtxIdalizaDropsTheHeaderAndEndsWithCrLf() throws Exception {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("stx", "0x02");
		conf.put("etx", "0x03");
		DefaultSerialClient def = new DefaultSerialClient();
		def.init(conf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		def.doExport(SQLServiceTest.tag("300833b2ddd9014000000001", 1), out);
		assertEquals("\u0002300833B2DDD9014000000001\u0003", new String(out.toByteArray(), StandardCharsets.US_ASCII).toUpperCase());

		IdalizaSerialClient idaliza = new IdalizaSerialClient();
		idaliza.init(new HashMap<String, Object>());
		out.reset();
		idaliza.doExport(SQLServiceTest.tag("300833b2ddd9014000000001", 1), out);
		assertEquals("33B2DDD9014000000001\r\n", new String(out.toByteArray(), StandardCharsets.US_ASCII).toUpperCase());
	}
}
