/*
 * Unit tests for the inventory processor chain. Each processor is initialised from a map built by
 * conf, receives inventories made by inventory, and hands on what it passes to a Sink slave named
 * by its class. Sink records the sorted EPC set of each inventory it receives in a static list
 * cleared before every test, so assertions index that list in arrival order. The helpers
 * inventory, conf, sink and init are package-private and reused by the CSV and SQL exporter tests.
 */
package com.welmevio.device.impl.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.validator.FakeDevice;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.op.GPOOp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.ihg.util.HexStringX;

import org.junit.Before;
import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProcessorChainTest {

	/** The agent's shipped aliases (model classes register themselves through them). */
	@BeforeClass
	public static void aliases() {
		// Must run before any processor is built, because processor and model classes are created
		// through the aliases under this directory.
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	/** The end of a chain: keeps the EPCs of each inventory it gets. */
	public static class Sink extends ProcessorInventorySupport {
		/**
		 * Static because the processors create their own Sink instances from the class name, so
		 * the test can only reach what they received through a shared list; synchronized for adds
		 * from other threads.
		 */
		static final List<TreeSet<String>> got = Collections.synchronizedList(new ArrayList<TreeSet<String>>());

		@Override
		public void process(Inventory inv) {
			// Copies the EPC keys into a TreeSet so that comparisons ignore arrival order, for
			// example against set("3034AA").
			got.add(new TreeSet<String>(inv.getItems().keySet()));
		}

		public void notify(java.util.Collection<ReadEvent> reads) {
		}

		public void notify(ReadEvent read) {
		}

		public void shutdown() {
		}
	}

	@Before
	public void clear() {
		Sink.got.clear();
	}

	static Inventory inventory(String device, String... epcs) {
		// The default RSSI of -55 is what the SQL test expects in its RSSI column.
		return inventory(device, -55, epcs);
	}

	static Inventory inventory(String device, int rssi, String... epcs) {
		WelmevioObjectFactory f = WelmevioObjectFactory.getGlobal();
		List<ReadEvent> l = new ArrayList<ReadEvent>();
		for (String e : epcs)
			l.add(f.createReadEvent(f.createTagData(HexStringX.getArrayFromHexString(e), System.currentTimeMillis(), 1, rssi, 0, 0, 1, 0, 0, null, null), device, "127.0.0.1"));
		// Each read carries the current time and the given device; the inventory is ASYNCHRONOUS
		// unless a test changes its type.
		return f.createInventory(device, l, Inventory.Type.ASYNCHRONOUS, System.currentTimeMillis());
	}

	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	static Map<String, Object> conf(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> sink() {
		// A slave entry: the processor creates the Sink from this class name.
		return conf("class", Sink.class.getName());
	}

	static <T extends ProcessorInventorySupport> T init(T p, Map<String, Object> conf) {
		// Returns the same processor with its own type, so a test can create and configure it in
		// one expression.
		p.init(conf);
		return p;
	}

	static TreeSet<String> set(String... s) {
		return new TreeSet<String>(Arrays.asList(s));
	}

	@Test
	public void forkHandsEachInventoryToEverySlave() throws Exception {
		// A list under "slave" gives the fork two Sink slaves, so one inventory yields 2 entries.
		ForkInventoryProcessor p = init(new ForkInventoryProcessor(), conf("slaves", conf("slave", Arrays.asList(sink(), sink()))));
		p.process(inventory("d1", "3034AA"));
		assertEquals(2, Sink.got.size());
	}

	@Test
	public void onOffDropsInventoriesInAnOffPeriodOnly() throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		long now = System.currentTimeMillis();
		// The first off period runs from 10 minutes ago to 10 minutes ahead (600000 ms), so now
		// falls inside it; the second runs from one hour ahead to two hours ahead, so now falls
		// outside.
		Map<String, Object> around = conf("from", df.format(new Date(now - 600000)), "to", df.format(new Date(now + 600000)));
		Map<String, Object> later = conf("from", df.format(new Date(now + 3600000)), "to", df.format(new Date(now + 7200000)));
		// sleepInOffPeriod "0" keeps a dropped inventory from holding up the test.
		OnOffInventoryProcessor off = init(new OnOffInventoryProcessor(), conf("slave", sink(), "sleepInOffPeriod", "0", "offPeriods", conf("offPeriod", around)));
		OnOffInventoryProcessor on = init(new OnOffInventoryProcessor(), conf("slave", sink(), "sleepInOffPeriod", "0", "offPeriods", conf("offPeriod", later)));
		off.process(inventory("d1", "3034AA"));
		assertTrue(Sink.got.isEmpty());
		on.process(inventory("d1", "3034AA"));
		assertEquals(1, Sink.got.size());
	}

	@Test
	public void filterKeepsTheEpcsThatMatchTheRegExp() throws Exception {
		FilterInventoryProcessor p = init(new FilterInventoryProcessor(), conf("enabled", "true", "regExpFilter", "3034.*", "slave", sink()));
		p.process(inventory("d1", "3034AA", "E2B0"));
		// "3034.*" keeps 3034AA and drops E2B0.
		assertEquals(set("3034AA"), Sink.got.get(0));
		// preRegExp alone filters too
		p = init(new FilterInventoryProcessor(), conf("enabled", "true", "preRegExp", "E2.*", "slave", sink()));
		p.process(inventory("d1", "3034AA", "E2B0"));
		assertEquals(set("E2B0"), Sink.got.get(1));
	}

	@Test
	public void timeFilterDropsARepeatWithinTheTtl() throws Exception {
		// tagTTL 60: the second inventory arrives within it, so 3034AA is dropped as a repeat and
		// only E2B0 passes.
		TimeFilterInventoryProcessor p = init(new TimeFilterInventoryProcessor(), conf("tagTTL", "60", "slave", sink()));
		p.process(inventory("d1", "3034AA"));
		p.process(inventory("d1", "3034AA", "E2B0"));
		assertEquals(set("3034AA"), Sink.got.get(0));
		assertEquals(set("E2B0"), Sink.got.get(1));
	}

	/** After two discarded and one calibration round, a read 4 dB below the mean (margin 3) is a test error: GPO pulse. */
	@Test(timeout = 10000)
	public void emcTestFlagsAReadBelowTheCalibratedRssi() throws Exception {
		FakeDevice.only();
		EMCInventoryProcessor p = init(new EMCInventoryProcessor(), conf("calibrationRounds", "1", "gpoOnError", "true", "gpoLine", "3"));
		FakeDevice.executed.clear();
		// Three rounds at -60 dB: two are discarded and one calibrates, so the mean is -60.
		for (int i = 0; i < 3; i++)
			p.process(inventory("dev", -60, "3034AA"));
		// -62 is 2 dB below -60, inside the margin of 3, so no pulse may follow.
		p.process(inventory("dev", -62, "3034AA"));
		// Gives a pulse time to appear before the test asserts that none did.
		Thread.sleep(300);
		assertTrue(FakeDevice.executed.isEmpty());
		p.process(inventory("dev", -64, "3034AA"));
		while (FakeDevice.executed.isEmpty())
			Thread.sleep(20);
		assertEquals(3, ((GPOOp) FakeDevice.executed.get(0)).getLine());
	}

	/** With the default resolver, a synchronous read gets the location of the antenna that read it. */
	@Test
	public void locationProcessorAttachesTheAntennaLocation() throws Exception {
		FakeDevice.only();
		LocationInventoryProcessor p = init(new LocationInventoryProcessor(), conf("resolver", "DEFAULT_RESOLVER", "slave", sink()));
		Inventory inv = inventory("dev", "3034AA");
		((com.welmevio.spec.model.InventorySetter) inv).setType(Inventory.Type.SYNCHRONOUS);
		p.process(inv);
		com.welmevio.spec.model.LocatedTagData l = inv.getItems().get("3034AA").getLocatedData();
		assertEquals(10L, l.getLocation().getX());
		assertEquals("door", l.getLocation().getLocID());
	}

	/** A resolver that cannot be created leaves the inventory as it is and hands it on. */
	@Test
	public void locationProcessorWithoutResolverPassesTheInventoryOn() throws Exception {
		// No such class exists, so no resolver can be created.
		LocationInventoryProcessor p = init(new LocationInventoryProcessor(), conf("resolver", "com.welmevio.NoSuchResolver", "slave", sink()));
		Inventory inv = inventory("dev", "3034AA");
		((com.welmevio.spec.model.InventorySetter) inv).setType(Inventory.Type.SYNCHRONOUS);
		p.process(inv);
		assertEquals(set("3034AA"), Sink.got.get(0));
		// synchProcess must return the very instance it was given.
		assertSame(inv, p.synchProcess(inv, false));
	}

	/** A no-op slave gives the master's synchronous call back the inventory unchanged. */
	@Test
	public void voidSlaveReturnsTheInventoryToTheMaster() throws Exception {
		LocationInventoryProcessor p = init(new LocationInventoryProcessor(), conf("resolver", "DEFAULT_RESOLVER", "slave", conf("class", VoidInventoryProcessor.class.getName())));
		Inventory inv = inventory("dev", "3034AA");
		// The void slave returns the inventory it got, so the master's synchronous call yields the
		// same object.
		assertSame(inv, p.synchProcess(inv, true));
	}

	/** The statistics of an inventory name the expected tags not read and the tags not expected. */
	@Test
	public void statisticsReportMissingAndUnexpectedTags() throws Exception {
		java.io.File expected = java.io.File.createTempFile("expected", ".txt");
		expected.deleteOnExit();
		// Expected tags are 3034AA and 3034BB, one per line.
		java.nio.file.Files.write(expected.toPath(), "3034AA\n3034BB\n".getBytes());
		StatisticsInventoryProcessor p = init(new StatisticsInventoryProcessor(), conf("expectedTagsFile", expected.getAbsolutePath()));
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		// The statistics go to System.err, which is captured here and restored in finally so that
		// later output is printed normally.
		System.setErr(new java.io.PrintStream(log, true));
		try {
			p.process(inventory("d1", "3034AA", "3034CC"));
		} finally {
			System.setErr(err);
		}
		// Reads {3034AA, 3034CC} against expected {3034AA, 3034BB}: 3034BB is missing and 3034CC
		// is not expected, one of each.
		assertTrue(log.toString(), log.toString().contains("MISSING: 1: [3034BB]"));
		assertTrue(log.toString(), log.toString().contains("NOT EXPECTED: 1: [3034CC]"));
	}

	@Test
	public void breakByDeviceGivesEachDeviceItsOwnSlave() throws Exception {
		// A slave template with empty slaves: d1 and d2 each get their own Sink, so two
		// inventories arrive.
		BreakByDeviceInventoryProcessor p = init(new BreakByDeviceInventoryProcessor(), conf("slave", sink(), "slaves", conf()));
		p.process(inventory("d1", "3034AA"));
		p.process(inventory("d2", "E2B0"));
		assertEquals(2, Sink.got.size());
	}
}
