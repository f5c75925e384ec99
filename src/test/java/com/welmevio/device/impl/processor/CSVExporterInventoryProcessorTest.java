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

	private String written() throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] files = tmp.getRoot().listFiles();
		if (files != null)
			for (File f : files)
				if (f.getName().startsWith("o-") && f.getName().endsWith(".csv"))
					sb.append(new String(Files.readAllBytes(f.toPath())));
		return sb.toString();
	}

	/** Reads are buffered and written to a dated file next to csvFile on the cron call. */
	@Test(timeout = 20000)
	public void cronWritesTheBufferedReadsToADatedFile() throws Exception {
		CSVExporterInventoryProcessor p = ProcessorChainTest.init(new CSVExporterInventoryProcessor(),
				ProcessorChainTest.conf("csvFile", new File(tmp.getRoot(), "o.csv").getAbsolutePath(), "cronSpec", "@3600000", "generateConfigFile", "false"));
		try {
			p.process(ProcessorChainTest.inventory("d1", "3034ABCD"));
			while (!written().contains("3034ABCD")) {
				p.callback(null);
				Thread.sleep(200);
			}
			assertTrue(written().toUpperCase().contains("EPC"));
		} finally {
			p.dispose();
		}
	}
}
