/*
 * Creates the frame exporter through the class factory and checks three outputs. A first read is
 * framed with start byte, two-byte length, separated fields, CRC and end byte. Exporting the same
 * read again writes nothing, and a null read gives a four-byte frame.
 */
package com.welmevio.impl.advannetlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.HexStringX;

import org.junit.Test;

public class AdvanNetLibFrameExporterTest {

	/** The exporter as a connector's "exporter" entry names it: STX 02, ETX 03, CRC16CCITT. */
	@Test
	public void framesAReadWithItsCRCOnceInTheNoRepeatPeriodAndASynchAsABeacon() throws Exception {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("class", AdvanNetLibFrameExporter.class.getName());
		m.put("startFrameHex", "02");
		m.put("endFrameHex", "03");
		m.put("crc", "CRC16CCITT");
		m.put("frame", "epc,antenna,rssi");
		m.put("fieldSeparator", ";");
		AdvanNetLibFrameExporter exporter = (AdvanNetLibFrameExporter) ClassFactoryManager.getGlobal().getInstance(m);
		// A 12-byte EPC, antenna 1 and RSSI -70, in the order of the epc,antenna,rssi field list.
		TagDataX read = new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString("DDDDDDDDDDDDDDDDDDDDDD0C")).setAntenna(1)
				.setRSSI((short) -70).load(new DefaultTagDataX());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export(read, out, false);
		// 02, length 30, "DDDDDDDDDDDDDDDDDDDDDD0C;1;-70", CRC-16/CCITT of length and payload, 03
		assertEquals("02001E" + HexStringX.printHex("DDDDDDDDDDDDDDDDDDDDDD0C;1;-70".getBytes()) + "2A4B03",
				HexStringX.printHex(out.toByteArray()).replace(" ", "").toUpperCase());

		out.reset();
		// A second export of the same read within the no-repeat period writes nothing.
		exporter.export(read, out, false);
		assertEquals(0, out.size());

		// The cast selects the TagDataX overload for null, and the expected frame is STX, FF FF,
		// ETX.
		exporter.export((TagDataX) null, out, false);
		assertArrayEquals(new byte[] { 2, (byte) 0xff, (byte) 0xff, 3 }, out.toByteArray());
	}
}
