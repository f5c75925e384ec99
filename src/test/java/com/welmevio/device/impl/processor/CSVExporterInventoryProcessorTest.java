/*
 * Checks the CSV exporters by writing into a temporary folder. Each configuration sets csvFile to
 * "o.csv" in that folder, and written gathers the output files the processors create next to it.
 * One test drives writes with the cron callback, one with the cycles count, one with the X2 writer
 * period, and the last with the XX processor fed from the global tag engine. Each test waits in a
 * loop for the expected EPC and relies on its JUnit timeout to end a wait that never succeeds.
 */
package com.welmevio.device.impl.processor;

import static org.junit.Assert.assertTrue;

import com.welmevio.impl.advannetlib.TCPClientSocketAdvanNetLibX;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.model.TagDataEngine;
import com.welmevio.spec.model.TagDataXBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVExporterInventoryProcessorTest {

	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Concatenates each file in the folder whose name starts with "o-" and ends with the suffix,
	 * and gives "" when listFiles returns null. The suffix ".csv" also matches the "-config.csv"
	 * file.
	 */
	private String written(String suffix) throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] files = tmp.getRoot().listFiles();
		if (files != null)
			for (File f : files)
				if (f.getName().startsWith("o-") && f.getName().endsWith(suffix))
					sb.append(new String(Files.readAllBytes(f.toPath())));
		return sb.toString();
	}

	/**
	 * Reads are buffered and written to a dated file next to csvFile on the cron call; the devices'
	 * configuration goes to a file of its own.
	 */
	@Test(timeout = 20000)
	public void cronWritesTheBufferedReadsToADatedFile() throws Exception {
		// The test does not wait for the cron schedule; the loop below forces writes through
		// callback.
		CSVExporterInventoryProcessor p = ProcessorChainTest.init(new CSVExporterInventoryProcessor(),
				ProcessorChainTest.conf("csvFile", new File(tmp.getRoot(), "o.csv").getAbsolutePath(), "cronSpec", "@3600000"));
		try {
			p.process(ProcessorChainTest.inventory("d1", "3034ABCD"));
			while (!written(".csv").contains("3034ABCD")) {
				// Each callback(null) asks for a write of the buffered reads; the loop repeats
				// until the EPC shows up.
				p.callback(null);
				Thread.sleep(200);
			}
			assertTrue(written("-config.csv").startsWith("DEVICE_ID,DEVICE_IP,READER_PORT"));
			// The ".csv" text includes the config file, so removing that text leaves the read
			// data, whose header must come first.
			String data = written(".csv").replace(written("-config.csv"), "");
			assertTrue(data, data.startsWith("ID,EVENT_TYPE"));
		} finally {
			p.dispose();
		}
	}

	/**
	 * Without cron or trigger the processor writes on every cycles-th inventory, and the reads
	 * buffered since the last write go out with it.
	 */
	@Test(timeout = 20000)
	public void aWriteCycleAlsoWritesTheReadsBufferedBeforeIt() throws Exception {
		CSVExporterInventoryProcessor p = ProcessorChainTest.init(new CSVExporterInventoryProcessor(),
				ProcessorChainTest.conf("csvFile", new File(tmp.getRoot(), "o.csv").getAbsolutePath(), "cycles", "2"));
		try {
			Map m = p.toXMap();
			m.remove("cronSpec");
			// Round-trips the configuration without cronSpec, so that the cycles count alone
			// decides when a write happens.
			p.fromXMap(m);
			p.process(ProcessorChainTest.inventory("d1", "3034ABCD"));
			Thread.sleep(500);
			// With cycles 2, this second inventory triggers the write, and that write must also
			// carry the first, buffered read.
			p.process(ProcessorChainTest.inventory("d1", "3034ABCE"));
			// Waits up to 5 seconds, then asserts with the file contents as the failure message.
			long end = System.currentTimeMillis() + 5000;
			while (!(written(".csv").contains("3034ABCE") && written(".csv").contains("3034ABCD")) && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertTrue(written(".csv"), written(".csv").contains("3034ABCE") && written(".csv").contains("3034ABCD"));
		} finally {
			p.dispose();
		}
	}

	/** The X2 writer thread writes each read it is handed. */
	@Test(timeout = 20000)
	public void x2WritesEachRead() throws Exception {
		CSVExporterInventoryProcessorX2 p = ProcessorChainTest.init(new CSVExporterInventoryProcessorX2(),
				ProcessorChainTest.conf("csvFile", new File(tmp.getRoot(), "o.csv").getAbsolutePath(), "writePeriod", "100"));
		try {
			// Both EPCs come in one inventory; the test waits for the second, then checks the
			// first.
			p.process(ProcessorChainTest.inventory("d1", "3034ABCD", "3034ABCE"));
			while (!written(".csv").contains("3034ABCE"))
				Thread.sleep(100);
			assertTrue(written(".csv").contains("3034ABCD"));
		} finally {
			p.dispose();
		}
	}

	/** XX appends each read the tag engine hands it to its data file. */
	@Test(timeout = 30000)
	public void xxAppendsTheReadsOfTheTagEngine() throws Exception {
		// the host is set up already: its logrotate patch is installed
		File patches = tmp.newFolder("patches");
		new File(patches, "181127_LOGROTATE").createNewFile();
		// Points the agent's patch lookup at the folder that holds the marker file.
		System.setProperty("com.welmevio.advannet.PatchesDir", patches.getAbsolutePath());
		File data = new File(tmp.getRoot(), "data.csv");
		CSVExporterInventoryProcessorXX p = new CSVExporterInventoryProcessorXX();
		// Initialised directly with port "0" and logrotate paths under var/ in the temporary
		// folder.
		p.init(ProcessorChainTest.conf("csvFile", data.getPath(), "csvReadsFile", new File(tmp.getRoot(), "reads.csv").getPath(),
				"csvLogrotateFile", new File(tmp.getRoot(), "var/data.csv").getPath(),
				"csvReadsLogrotateFile", new File(tmp.getRoot(), "var/reads.csv").getPath(), "port", "0",
				"clientThread", ProcessorChainTest.conf("class", TCPClientSocketAdvanNetLibX.class.getName())));
		TagDataEngine engine = AdvanNetManager.getGlobal().getTagDataEngine();
		engine.start();
		TagDataXBuilder b = new TagDataXBuilder();
		// The same builder is reused; each read is loaded into a fresh DefaultTagDataX stamped
		// with the current time.
		for (String epc : new String[] { "3034ABCD", "3034ABCE" })
			engine.publish(b.setEPC(HexStringX.getArrayFromHexString(epc)).setTimestamp(System.currentTimeMillis()).load(new DefaultTagDataX()));
		// The data file may not exist before the first write, hence the exists check.
		while (!data.exists() || !new String(Files.readAllBytes(data.toPath())).contains("3034ABCE"))
			Thread.sleep(200);
		assertTrue(new String(Files.readAllBytes(data.toPath())).contains("3034ABCD"));
	}
}
