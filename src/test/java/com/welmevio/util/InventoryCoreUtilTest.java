/*
 * Tests InventoryCoreUtil.fromCSV and ProcessorUtil.exportFile. fromCSV turns CSV rows into an
 * inventory owned by a proxy device. exportFile writes reads to a file through an in-memory
 * exporter with fixed columns. The test checks row counts, decoded columns and the per-layer
 * values that come out.
 */
package com.welmevio.util;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.ProcessorUtil.TagKey;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.InMemoryCSVExporter;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InventoryCoreUtilTest {

	/**
	 * The rule gives each test its own fresh temporary folder for export files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	@Test
	public void fromCSVMakesOneReadPerEPCWithALayerPerRow() throws Exception {
		// The fake device answers only getID and getIP; every other call returns null.
		Device nordic = (Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
				(p, m, a) -> "getID".equals(m.getName()) ? "NORDIC_ID" : "getIP".equals(m.getName()) ? "127.0.0.1" : null);
		// Maps value ids to column names; the "Tag Count" column in the file header has no
		// mapping.
		Map<TagDataValueId, String> header = new HashMap<TagDataValueId, String>();
		header.put(TagDataValueId.EPC, "EPC (HEX)");
		header.put(TagDataValueId.TIME_STAMP, "Time Stamp (ms)");
		header.put(TagDataValueId.RSSI, "RSSI %");
		String[] fileHeader = { "Time Stamp (ms)", "Tag Count", "EPC (HEX)", "RSSI %" };
		// The trailing blank line must not produce a read.
		String csv = "Time Stamp (ms),Tag Count,EPC (HEX),RSSI %\n1000,1,3034AA,55\n1500,1,E20011,40\n1800,1,3034AA,60\n\n";

		Inventory inv = InventoryCoreUtil.fromCSV(nordic, new StringReader(csv), fileHeader, header);

		assertEquals("NORDIC_ID", inv.getDeviceId());
		// Elapsed time is the last timestamp minus the first: 1800 - 1000 = 800.
		assertEquals(800, inv.getEllapsedTime());
		// Keys keep the order of first appearance, and the second 3034AA row joins the first key
		// instead of adding one.
		assertEquals(Arrays.asList("3034AA", "E20011"), Arrays.asList(inv.getItems().keySet().toArray()));
		TagData td = inv.getItems().get("3034AA").getFirst();
		assertEquals(2, td.getLength());
		// The two rows of 3034AA become two layers, whose RSSI values 55 and 60 sum to 115.
		assertEquals(55 + 60, td.getIntDataForId(TagDataValueId.RSSI, 0) + td.getIntDataForId(TagDataValueId.RSSI, 1));
		assertEquals("NORDIC_ID", inv.getItems().get("E20011").getDeviceId());
	}

	/**
	 * Resolves each column name through CSVUtil.Header.valueOf, so names must match enum constants
	 * exactly.
	 */
	private static CSVExporter exporter() {
		return new InMemoryCSVExporter() {
			public CSVHeader fromString(String s) {
				return CSVUtil.Header.valueOf(s);
			}
		};
	}

	private static List<String> export(Map<TagKey, Collection<TagData>> tags, File f, boolean unique, boolean allReads) throws Exception {
		List<String> columns = Arrays.asList("EVENT_TYPE", "HEX_EPC", "DECODED_SKU", "DECODED_SERIAL", "DEVICE_ID", "ANTENNA_PORT", "RSSI", "READ_COUNT");
		// Only the unique and allReads arguments vary between calls. The exported file is read
		// back as UTF-8 lines.
		ProcessorUtil.exportFile(exporter(), f, tags, null, "gtin96", true, 0, false, unique, columns, DeviceEvent.EventType.TAG_READ, false, true, allReads);
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void exportFileWritesARowPerReadOrPerLayerWithDecodedColumns() throws Exception {
		// The first layer is antenna 2 with RSSI -60. A second layer, one second later, is antenna
		// 3 with RSSI -50 and read count 3.
		ReadEvent sgtin = ProcessorUtilTest.read(ProcessorUtilTest.SGTIN, 2);
		((TagDataSetter) sgtin.getFirst()).addTagData(ReaderUtil.createTagData(ProcessorUtilTest.SGTIN, System.currentTimeMillis() + 1000, 1, -50, 0, 0, 3, 0, 0, null, null));
		Map<TagKey, Collection<TagData>> tags = new LinkedHashMap<TagKey, Collection<TagData>>();
		// The same TagData appears twice under one key.
		tags.put(new TagKey(ProcessorUtilTest.SGTIN, "dev1"), Arrays.asList(sgtin.getFirst(), sgtin.getFirst()));

		List<String> rows = export(tags, tmp.newFile("a.csv"), true, false);
		assertEquals(2, rows.size());
		assertEquals("EVENT_TYPE,HEX_EPC,DECODED_SKU,DECODED_SERIAL,DEVICE_ID,ANTENNA_PORT,RSSI,READ_COUNT", rows.get(0));
		// In unique mode there is one data row. It shows the first layer's antenna 2 and RSSI -60,
		// and a read count of 2, equal to the number of layers.
		assertEquals("TAG_READ," + ProcessorUtilTest.SGTIN + ",8412345678905,1234,dev1,2,-60,2", rows.get(1));

		rows = export(tags, tmp.newFile("b.csv"), false, true);
		// Five lines: the header plus 2 entries times 2 layers.
		assertEquals(5, rows.size());
		// The third line is the second layer of the first entry: antenna 3, RSSI -50, count 1.
		assertEquals("TAG_READ," + ProcessorUtilTest.SGTIN + ",8412345678905,1234,dev1,3,-50,1", rows.get(2));
	}
}
