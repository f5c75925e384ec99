/*
 * Tests ProcessorUtil: console echo of reads, EPC filtering by pattern and encoding, TTL-based
 * removal of repeats, CSV file naming, decoding of an SGTIN-96 EPC, and StatisticsUtil's per-port
 * log. The read and epcs helpers are package-visible and are also used by the other test classes
 * here.
 */
package com.welmevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import net.ihg.util.ApplicationName;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.log.ClassLog;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProcessorUtilTest {

	/** SGTIN-96 of GTIN 08412345678905, serial 1234. */
	static final String SGTIN = "30360172E4424C80000004D2";

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		// Sets the deploy folder once, before any test in the class runs.
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	static ReadEvent read(String epc, int antenna) {
		return WelmevioObjectFactory.getGlobal().createReadEvent(
				ReaderUtil.createTagData(epc, System.currentTimeMillis(), 1, -60, 0, 0, antenna, 0, 0, null, null), "dev1", "127.0.0.1");
	}

	/**
	 * Keeps the iteration order of the collection, so the asserts also check order.
	 */
	static List<String> epcs(Collection<ReadEvent> c) {
		List<String> l = new ArrayList<String>();
		for (ReadEvent re : c)
			l.add(re.getEPC());
		return l;
	}

	@Test
	public void echoReadsLogsEachReadDecodedWithItsAntenna() {
		Inventory inv = WelmevioObjectFactory.getGlobal().createInventory("dev1",
				Arrays.asList(read(SGTIN, 2), read("E2003412", 1)), Inventory.Type.SYNCHRONOUS, 40);
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures standard output with autoflush on; the finally block restores it even if the
		// call throws.
		System.setOut(new PrintStream(out, true));
		try {
			ProcessorUtil.echoReads(inv, false, true, false, "gtin96", null);
		} finally {
			System.setOut(old);
		}
		String log = out.toString();
		assertTrue(log, log.contains("device: dev1 type: SYNCHRONOUS reads: 2"));
		// The decoded value appears in brackets without the leading zero of the GTIN.
		assertTrue(log, log.contains(SGTIN + " [8412345678905____1234] antenna: 2"));
		assertTrue(log, log.contains("E2003412 antenna: 1"));
	}

	@Test
	public void processKeepsReadsPassingPrePatternEncodingAndRegex() {
		List<ReadEvent> reads = Arrays.asList(read(SGTIN, 1), read("3034AA", 1), read("E2B0", 1));
		// hex EPC rules, matched lower-cased
		assertEquals(Arrays.asList(SGTIN, "3034AA"), epcs(ProcessorUtil.process(reads, RegexpUtil.parseRegExp("3034.*;3036.*"), null, true, null, null, false)));
		// prePattern on the hex EPC
		assertEquals(Arrays.asList("3034AA"), epcs(ProcessorUtil.process(reads, RegexpUtil.parseRegExp("3.*"), null, true, Pattern.compile("3034.*"), null, false)));
		// with an encoding, reads that do not decode are dropped and the rules see the decoded value
		assertEquals(Arrays.asList(SGTIN), epcs(ProcessorUtil.process(reads, new ArrayList<Pattern>(), "gtin96", true, null, null, false)));
		// With gtin96 the rules see the decoded value, so the hex pattern 3036.* matches nothing.
		assertEquals(0, ProcessorUtil.process(reads, RegexpUtil.parseRegExp("3036.*"), "gtin96", true, null, null, false).size());
		// The decoded pattern 8412345.* matches only the SGTIN.
		assertEquals(1, ProcessorUtil.process(reads, RegexpUtil.parseRegExp("8412345.*"), "gtin96", true, null, null, false).size());
	}

	@Test
	public void removeCachedEntriesDropsRepeatsUntilTheirTTLEnds() throws Exception {
		// A new named cache, so no earlier entries affect the counts.
		ObjectCache cache = ObjectCacheManager.getNew("TEST_TTL", "TEST_TTL");
		// The first pass finds both EPCs new and keeps both.
		assertEquals(2, ProcessorUtil.removeCachedEntries(Arrays.asList(read("AA01", 1), read("AA02", 1)), cache, 200, false).size());
		// AA01 on antenna 2 is still dropped as a repeat, so the antenna does not make it new.
		assertEquals(Arrays.asList("AA03"), epcs(ProcessorUtil.removeCachedEntries(Arrays.asList(read("AA01", 2), read("AA03", 1)), cache, 200, false)));
		// After 300 ms the 200 TTL has ended, so AA01 passes again.
		Thread.sleep(300);
		assertEquals(1, ProcessorUtil.removeCachedEntries(Arrays.asList(read("AA01", 1)), cache, 200, false).size());
	}

	@Test
	public void csvFileNamesCutTheSuffixOfTheFileNameOnly() {
		// The dot in "my.dir" stays. Only ".csv" is cut from the file name and added back after
		// -D1-S1- and the four-digit year.
		assertTrue(ProcessorUtil.getFile("/tmp/my.dir/o.csv", "S1", null, "yyyy", null, false, false, "D1").getPath().matches("/tmp/my\\.dir/o-D1-S1-\\d{4}\\.csv"));
		assertTrue(ProcessorUtil.getCSVTmpFile("/tmp/my.dir/o", "S1", "yyyy", null).getPath().matches("/tmp/my\\.dir/o-S1-\\d{4}\\.csv"));
	}

	@Test
	public void decodedEPCFollowsItsFlagsForTheSameEPC() {
		// Flags change only the output form. With the second argument true the leading zero is
		// dropped; with the sixth true the serial is dropped; the seventh argument replaces "____"
		// as the separator. An EPC that does not decode gives a void result.
		assertEquals("08412345678905____1234", ProcessorUtil.getDecodedEPC(SGTIN, "gtin96", false, false, false, false));
		assertEquals("8412345678905____1234", ProcessorUtil.getDecodedEPC(SGTIN, "gtin96", true, false, false, false));
		assertEquals("8412345678905", ProcessorUtil.getDecodedEPC(SGTIN, "gtin96", true, false, false, true));
		assertEquals("8412345678905-1234", ProcessorUtil.getDecodedEPC(SGTIN, "gtin96", true, false, false, false, "-"));
		assertTrue(ObjectHelper.isVoid(ProcessorUtil.getDecodedEPC("E2003412", "gtin96", true, false, false, false)));
	}

	@Test
	public void statisticsLogReadsByPortPerTagAndInTotal() {
		ReadEvent a = read("AA01", 1);
		((TagDataSetter) a.getFirst()).addTagData(ReaderUtil.createTagData("AA01", System.currentTimeMillis() + 1000, 3, -40, 0, 0, 2, 0, 0, null, null));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			StatisticsUtil.generateStatistics(Arrays.asList(a, read("AA02", 2)), ClassLog.getClassLog("STATS"));
		} finally {
			System.setOut(old);
		}
		String log = out.toString();
		// AA01 has 1 + 3 = 4 reads: port 1 has 1 and port 2 has 3. Its RSSI mean is (-60 + -40) /
		// 2 = -50.0.
		assertTrue(log, log.contains("Tag EPC: AA01 reads: 4 ports: {1=1, 2=3} RSSI max: -40 min: -60 mean: -50.0"));
		// Adding AA02's one read on port 2 gives 5 reads in total and 4 on port 2.
		assertTrue(log, log.contains("TOTAL tags: 2 reads: 5 ports: {1=1, 2=4}"));
	}
}
