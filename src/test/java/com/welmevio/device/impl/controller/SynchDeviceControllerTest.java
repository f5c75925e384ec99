package com.welmevio.device.impl.controller;

import static org.junit.Assert.assertNotNull;

import com.welmevio.agent.Start;
import com.welmevio.device.impl.processor.ProcessorInventorySupport;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Boots the agent on a copy of deploy/ with the synchronous controller and sim1 in a sequential
 * read mode: each cycle polls sim1 and its inventory reaches the processor.
 */
public class SynchDeviceControllerTest {

	/** The processor of the copy: keeps the inventories with reads. */
	public static class Seen extends ProcessorInventorySupport {
		static final BlockingQueue<Inventory> invs = new LinkedBlockingQueue<Inventory>();

		@Override
		public void process(Inventory inv) {
			if (inv.size() > 0) invs.add(inv);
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
	public void polledInventoriesReachTheProcessor() throws Exception {
		Path src = Paths.get("deploy"), base = tmp.getRoot().toPath();
		for (Path p : (Iterable<Path>) Files.walk(src)::iterator) {
			if (!Files.isDirectory(p)) {
				Files.createDirectories(base.resolve(src.relativize(p)).getParent());
				Files.copy(p, base.resolve(src.relativize(p)));
			}
		}
		for (String f : new String[] { "conf/sim/META-INF/devices/sim1.xml", "templates/systems/sim.xml" }) {
			Files.writeString(base.resolve(f), Files.readString(base.resolve(f)).replace("AsynchReadMode", "SynchReadMode"));
		}
		Path connectors = base.resolve("conf/META-INF/connectors.xml");
		Files.writeString(connectors, Files.readString(connectors)
				.replace("com.welmevio.device.impl.controller.AsynchDeviceController</class>", SynchDeviceController.class.getName()
						+ "</class><asynchCache><class>net.ihg.util.cache.SoftHardLRUCacheX</class><softSize>200</softSize><hardSize>200</hardSize></asynchCache>")
				.replace("com.welmevio.device.impl.processor.EchoInventoryProcessor", Seen.class.getName()));
		System.setProperty("KEONNBASE", base.toString());
		System.setProperty("KEONNDEPLOY", base.resolve("conf").toString());
		Start start = new Start();
		Thread t = new Thread(start::start);
		t.setDaemon(true);
		t.start();
		try {
			assertNotNull("no polled inventory reached the processor", Seen.invs.poll(20, TimeUnit.SECONDS));
		} finally {
			start.stop();
		}
	}
}
