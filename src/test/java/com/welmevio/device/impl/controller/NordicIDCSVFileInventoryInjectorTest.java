package com.welmevio.device.impl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.device.impl.processor.ProcessorInventorySupport;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.cron.CronCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Boots the agent on a copy of deploy/ whose controller has a Nordic ID CSV injector: a dropped
 * file becomes an inventory of NORDIC_ID at the processor, and the cron pass moves the file out
 * (a file that does not parse goes to drop-error).
 */
public class NordicIDCSVFileInventoryInjectorTest {

	/** The processor of the copy: keeps the inventories of NORDIC_ID. */
	public static class Seen extends ProcessorInventorySupport {
		static final BlockingQueue<Inventory> invs = new LinkedBlockingQueue<Inventory>();

		@Override
		public void process(Inventory inv) {
			if ("NORDIC_ID".equals(inv.getDeviceId())) invs.add(inv);
		}

		public void notify(ReadEvent read) {
		}

		public void notify(Collection<ReadEvent> reads) {
		}

		public void shutdown() {
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void aDroppedCsvReachesTheProcessorAndIsMovedOut() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.newFolder("deploy").toPath());
		File in = tmp.newFolder("in"), out = new File(tmp.getRoot(), "out"), error = new File(tmp.getRoot(), "error");
		copy.replace("conf/META-INF/services.xml", "</services>",
				"<service><name>FileMonitorService</name><class>com.welmevio.framework.service.FileMonitorService</class><period>100</period></service></services>");
		copy.replace("conf/META-INF/connectors.xml", DeployCopy.Seen.class.getName(), Seen.class.getName());
		copy.replace("conf/META-INF/connectors.xml", "<processor>", "<injector><class>" + NordicIDCSVFileInventoryInjector.class.getName() + "</class><instance.unique-id>INJ</instance.unique-id>"
				+ "<drop-in>" + in + "</drop-in><drop-out>" + out + "</drop-out><drop-error>" + error + "</drop-error></injector><processor>");
		Start start = copy.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			Files.writeString(tmp.getRoot().toPath().resolve("bad.csv"), "x,1,3034257BF7194E4000001A85,55\n");
			Files.move(tmp.getRoot().toPath().resolve("bad.csv"), in.toPath().resolve("bad.csv"));
			Thread.sleep(500); // a scan of its own (every 100 ms), before the good file's
			Files.writeString(tmp.getRoot().toPath().resolve("reads.csv"), "Time Stamp (ms),Tag Count,EPC (HEX),RSSI %\n1700000000000,1,3034257BF7194E4000001A85,55\n");
			Files.move(tmp.getRoot().toPath().resolve("reads.csv"), in.toPath().resolve("reads.csv"));
			Inventory inv = Seen.invs.poll(10, TimeUnit.SECONDS);
			assertNotNull("the CSV did not reach the processor", inv);
			assertEquals("[3034257BF7194E4000001A85]", inv.getItems().keySet().toString().toUpperCase());
			// the file is queued for the move pass only after the processor got its inventory
			for (long end = System.currentTimeMillis() + 10000; in.list().length > 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
				((CronCallback) ClassFactoryManager.getGlobal().getRunningInstance("INJ")).callback(null);
			}
			assertTrue(new File(out, "reads.csv").isFile());
			assertTrue(new File(error, "bad.csv").isFile());
			assertEquals(0, in.list().length);
		} finally {
			start.stop();
		}
	}
}
