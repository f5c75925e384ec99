/*
 * Checks that the CSV stream from InventoryCoreUtil.getCSVInputStream gives the same text however
 * small the reads that drain it. The expected text covers the header row, two-digit antennas,
 * positive and negative RSSI, and the GTIN and serial decoded from an SGTIN-96 EPC.
 */
package com.welmevio.util;

import static org.junit.Assert.assertEquals;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.model.TagDataX;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.junit.Test;

public class CSVInputStreamTest {

	/**
	 * Asks for at most chunk bytes per read until the stream returns -1, so the whole output must
	 * fit in the 65536-byte buffer.
	 */
	private static String read(InputStream is, int chunk) throws Exception {
		byte[] b = new byte[1 << 16];
		int off = 0, n;
		while ((n = is.read(b, off, Math.min(chunk, b.length - off))) != -1) off += n;
		return new String(b, 0, off, StandardCharsets.US_ASCII);
	}

	@Test
	public void readInSevenByteChunksGivesTheRowsOfOneRead() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		List<TagDataX> tags = new ArrayList<TagDataX>();
		for (int i = 0; i < 12; i++) {
			TagDataX tag = new DefaultTagDataX();
			// Eleven tags differ only in the last EPC byte, and the twelfth is an SGTIN. Antenna 1
			// + i % 4 runs 1 to 4 and RSSI is -50 - i, so i = 11 gives antenna 4 and RSSI -61.
			TagDataUtil.createTagDataX(tag, HexStringX.getArrayFromHexString(i == 11 ? "30360172E4424C80000004D2" : "3036123412340000000011" + (10 + i)), 1 + i % 4, 1, 0, -50 - i, true);
			tag.setDeviceID(("device-" + i).getBytes());
			tags.add(tag);
		}
		List<CSVUtil.Header> columns = Arrays.asList(CSVUtil.Header.ID, CSVUtil.Header.HEX_EPC, CSVUtil.Header.DEVICE_ID,
				CSVUtil.Header.ANTENNA_PORT, CSVUtil.Header.RSSI, CSVUtil.Header.DECODED_SKU, CSVUtil.Header.DECODED_SERIAL);

		String whole = read(InventoryCoreUtil.getCSVInputStream(tags, columns), 1 << 16);
		// Thirteen rows are the header plus twelve tags, and split drops the empty string after
		// the last CRLF.
		String[] rows = whole.split("\r\n");
		assertEquals(13, rows.length);
		// an SGTIN-96 EPC gives its GTIN and serial in the decoded columns
		assertEquals("12,30360172E4424C80000004D2,device-11,4,-61,8412345678905,1234", rows[12]);
		// Reading in seven-byte chunks splits rows mid-field and must still give exactly the
		// single-read text.
		assertEquals(whole, read(InventoryCoreUtil.getCSVInputStream(tags, columns), 7));
	}

	@Test
	public void everyChunkSizeGivesTheSameRowsForTwoDigitAntennasAndPositiveRSSI() throws Exception {
		List<TagDataX> tags = new ArrayList<TagDataX>();
		StringBuilder expected = new StringBuilder("ID,ANTENNA_PORT,RSSI\r\n");
		for (int i = 0; i < 4; i++) {
			TagDataX tag = new DefaultTagDataX();
			// Antennas 9 to 12 cross into two digits. RSSI is 20 or 22 for even i and -51 or -53
			// for odd i.
			TagDataUtil.createTagDataX(tag, HexStringX.getArrayFromHexString("30361234123400000000111" + i), 9 + i, 0, 0, i % 2 == 0 ? 20 + i : -50 - i, true);
			tags.add(tag);
			expected.append((i + 1) + "," + (9 + i) + "," + (i % 2 == 0 ? 20 + i : -50 - i) + "\r\n");
		}
		List<CSVUtil.Header> columns = Arrays.asList(CSVUtil.Header.ID, CSVUtil.Header.ANTENNA_PORT, CSVUtil.Header.RSSI);
		// Tries every chunk size from 1 to one past the whole text, so every possible split point
		// is covered.
		for (int chunk = 1; chunk <= expected.length() + 1; chunk++)
			assertEquals("chunk " + chunk, expected.toString(), read(InventoryCoreUtil.getCSVInputStream(tags, columns), chunk));
	}
}
