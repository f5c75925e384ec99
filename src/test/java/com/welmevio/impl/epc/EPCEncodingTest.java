/*
 * Exercises the EPC codecs. SGTIN-96 is decoded and encoded through the global EPCManager and the
 * GS1 object factory. The BC scheme is tested both through a factory configured from a deploy
 * directory's aliases and through BcApi directly. The header-stripping and EAS schemes are tested
 * last. Each test decodes a known value and checks the fields it yields; where the codec encodes,
 * it also checks that encoding the decoded value gives back the same string.
 */
package com.welmevio.impl.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmevio.impl.bc.DefaultBCObjectFactory;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.epc.EPCEncodingFactory;
import com.welmevio.spec.epc.EPCManager;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.spec.gs1.GS1Manager;
import com.welmevio.utils.epc.bc.BcApi;
import com.welmevio.utils.epc.bc.BcApiData;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EPCEncodingTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();


	@Test
	public void sgtin96DecodesThroughTheManagerAndEncodesFromAGtin13() throws Exception {
		// The GTIN96 factory is looked up on the global manager. The decoded value carries the
		// SKU, the serial and its URI form under the key URI.
		EPCDecoded d = EPCManager.getGlobal().getEncodingFactory(TagEncoding.GTIN96).decode("30543103A4379380000003E8");
		assertEquals("00803049569107", d.getSKU());
		assertEquals(1000, d.getSerial());
		assertEquals("urn:epc:tag:sgtin-96:2.0803049.056910.1000", d.getValue("URI"));
		// The cast to GS1EncodingFactory reaches its encode method, and the decoded value must
		// encode back to the exact hex it came from.
		assertEquals("30543103A4379380000003E8", ((GS1EncodingFactory) EPCManager.getGlobal().getEncodingFactory(TagEncoding.GTIN96)).encode(d));
		byte[] epc = GS1Manager.getGlobal().getObjectFactory().epcGen2FromGtin96("8030495691073", 7, 1000, 1);
		assertEquals("3035EA247C437CC0000003E8", HexStringX.printHex(epc));
	}

	@Test
	public void bcEpcDecodesThroughTheConfiguredFactoryAndEncodesBack() throws Exception {
		File deploy = tmp.newFolder("deploy");
		new File(deploy, "META-INF").mkdirs();
		// The aliases file registers DefaultBCObjectFactory as a singleton with a JSON conf.
		// bcSignificant true keeps leading zero symbols, so the 16-digit SKU with its leading
		// zeros decodes back unchanged.
		Files.write(new File(deploy, "META-INF/aliases.xml").toPath(), ("<aliases><BC_OBJECT_FACTORY scope=\"singleton\">"
				+ "<class>com.welmevio.impl.bc.DefaultBCObjectFactory</class>"
				+ "<conf>{\"bcSpec\":\"10/10,30\",\"bcSignificant\":\"true\",\"bcDictionary\":\"0123456789\","
				+ "\"bcSerialSpec\":\"10/10,30\",\"bcSerialBitsNumber\":\"32\",\"bcSerialSignificant\":\"true\",\"bcSerialDictionary\":\"0123456789\"}</conf>"
				+ "</BC_OBJECT_FACTORY></aliases>").getBytes("UTF-8"));
		// The deploy directory must point at the temporary folder before
		// getEncodingFactory(TagEncoding.BC) is called, so that the factory is set up from this
		// file.
		ApplicationName.setAppDeployDir(deploy.getAbsolutePath());
		EPCEncodingFactory bc = EPCManager.getGlobal().getEncodingFactory(TagEncoding.BC);

		String epc = ((BCEncodingFactory) bc).encode(new DefaultEPCDecoded("bc", "0008030495691073", null, 1000));
		assertTrue(epc, epc.startsWith("bc8"));
		EPCDecoded d = bc.decode(epc);
		assertEquals("0008030495691073", d.getSKU());
		assertEquals(1000, d.getSerial());
		// A value encoded without an EAS_ENABLED entry decodes with it TRUE. The lines below set
		// it FALSE, then check that it survives decoding and that re-encoding the decoded value
		// gives the same EPC.
		assertEquals(Boolean.TRUE, d.getValue("EAS_ENABLED"));
		// conforms answers true for the upper-case BC00, while encode produces a lower-case bc
		// prefix.
		assertTrue(bc.conforms("BC00"));
		DefaultEPCDecoded off = new DefaultEPCDecoded("bc", "0008030495691073", null, 1000);
		off.put("EAS_ENABLED", Boolean.FALSE);
		String offEpc = ((BCEncodingFactory) bc).encode(off);
		assertEquals(Boolean.FALSE, bc.decode(offEpc).getValue("EAS_ENABLED"));
		assertEquals(offEpc, ((BCEncodingFactory) bc).encode(bc.decode(offEpc)));
	}

	@Test
	public void bcCodecKeepsEveryBitOfAnEpcAndHonoursItsSettings() {
		Map<String, String> conf = new HashMap<String, String>();
		conf.put("bcSpec", "37/37,50");
		conf.put("bcDictionary", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.");
		conf.put("bcSerialSpec", "13/13,50");
		conf.put("bcSerialBitsNumber", "38");
		conf.put("bcSerialDictionary", "01234567890AB");
		// BcApi takes the same string keys as the factory's conf. Here bcSignificant is absent,
		// and the serial has 38 bits over a 13-symbol dictionary.
		BcApi api = new BcApi(conf);
		BcApiData d = api.decode("bc800000aba6000000004c67");
		assertTrue(d.getEasActive());
		assertEquals("bc800000aba6000000004c67", api.encode(d));
		// Only the EAS flag differs, and the third character turns from 8 to 0 while the rest of
		// the EPC stays the same.
		assertEquals("bc000000aba6000000004c67", api.encode(new BcApiData(d.getEan(), d.getSerial(), null, false)));

		// without bcSignificant, leading zero symbols are not kept
		assertEquals("42", api.decode(api.encode(new BcApiData("0042", "1", null, false))).getEan());
		// a serial must fit its bits; a code of more symbols than the spec allows is refused
		for (BcApiData bad : new BcApiData[] { new BcApiData("1", "BBBBBBBBBBBB", null, false),
				new BcApiData("1", "$", null, false) }) {
			try {
				api.encode(bad);
				fail(bad.toString());
			} catch (IllegalArgumentException expected) {
			}
		}
		// a long code makes the EPC longer, 16 bits at a time
		String longEpc = api.encode(new BcApiData("ABCDEFGHIJKLMNOPQRSTUVWXYZ", "1", null, true));
		// Each hex character is 4 bits, so a 24-character EPC is 96 bits. A longer code grows the
		// EPC by 16 bits, or 4 characters, at a time.
		assertEquals(0, (longEpc.length() * 4 - 96) % 16);
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", api.decode(longEpc).getEan());

		// an unconfigured factory answers null
		DefaultBCObjectFactory f = new DefaultBCObjectFactory();
		f.init(new HashMap<String, Object>());
		assertNull(f.decode("bc800000aba6000000004c67"));
	}

	@Test
	public void headerSchemesStripTheHeaderAndEasKeepsSkuAndSerialApart() throws Exception {
		MRaynorEncodingFactory mr = new MRaynorEncodingFactory();
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("name", "mraynor");
		conf.put("header", "0000");
		conf.put("passNonConforming", "false");
		mr.init(conf);
		// With header 0000 the header is removed, and the rest, 12345, is the SKU; the type is the
		// configured name.
		EPCDecoded d = mr.decode("000012345");
		assertEquals("12345", d.getSKU());
		assertEquals("mraynor", d.getType());
		// With passNonConforming set to false, 0000ABC decodes to null.
		assertNull(mr.decode("0000ABC"));
		// The MRAYNOR factory held by the global manager gives the same SKU and type for a longer
		// zero-prefixed value.
		EPCDecoded m = EPCManager.getGlobal().getEncodingFactory(TagEncoding.MRAYNOR).decode("0000000000000000000012345");
		assertEquals("12345", m.getSKU());
		assertEquals("mraynor", m.getType());

		EPCBasedEASEncodingFactory eas = new EPCBasedEASEncodingFactory();
		Map<String, Object> conf2 = new HashMap<String, Object>();
		conf2.put("name", "eas");
		eas.init(conf2);
		// An EAS value round-trips: encoding then decoding keeps the SKU, the serial 77 and the
		// configured type name.
		EPCDecoded e = eas.decode(eas.encode(new DefaultEPCDecoded("eas", "8030495691073", null, 77)));
		assertEquals("8030495691073", e.getSKU());
		assertEquals(77, e.getSerial());
		assertEquals("eas", e.getType());
	}
}
