package com.welmevio.device.impl.processor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.ihg.util.ApplicationName;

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
		CSVExporterInventoryProcessor p = ProcessorChainTest.init(new CSVExporterInventoryProcessor(),
				ProcessorChainTest.conf("csvFile", new File(tmp.getRoot(), "o.csv").getAbsolutePath(), "cronSpec", "@3600000"));
		try {
			p.process(ProcessorChainTest.inventory("d1", "3034ABCD"));
			while (!written(".csv").contains("3034ABCD")) {
				p.callback(null);
				Thread.sleep(200);
			}
			assertTrue(written("-config.csv").startsWith("DEVICE_ID,DEVICE_IP,READER_PORT"));
			String data = written(".csv").replace(written("-config.csv"), "");
			assertTrue(data, data.startsWith("ID,EVENT_TYPE"));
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
			p.process(ProcessorChainTest.inventory("d1", "3034ABCD", "3034ABCE"));
			while (!written(".csv").contains("3034ABCE"))
				Thread.sleep(100);
			assertTrue(written(".csv").contains("3034ABCD"));
		} finally {
			p.dispose();
		}
	}
}
