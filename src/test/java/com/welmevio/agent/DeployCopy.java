/*
 * Copies every file under the working directory's deploy/ into a test's folder and swaps the echo
 * processor in connectors.xml for Seen. A test can then edit the copy with replace or write and
 * boot the agent on it. start points the KEONNBASE and KEONNDEPLOY properties at the copy and runs
 * Start on a daemon thread, and callers poll isStarted and call stop themselves. Seen's static
 * queue collects the non-empty inventories of every instance and run.
 */
package com.welmevio.agent;

import com.welmevio.device.impl.processor.ProcessorInventorySupport;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A copy of deploy/ that a test edits and boots the agent on; its processor (Seen) keeps the
 * inventories with reads.
 */
public class DeployCopy {

	/** The processor of the copy. */
	public static class Seen extends ProcessorInventorySupport {
		/**
		 * Static so that tests reach the inventories without a handle on the instance the agent
		 * creates; tests clear it themselves between runs.
		 */
		public static final BlockingQueue<Inventory> invs = new LinkedBlockingQueue<Inventory>();

		@Override
		public void process(Inventory inv) {
			// Empty inventories are dropped, so a poll on the queue returns only batches with
			// reads.
			if (inv.size() > 0) invs.add(inv);
		}

		public void notify(ReadEvent read) {
		}

		public void notify(Collection<ReadEvent> reads) {
		}

		public void shutdown() {
		}
	}

	public final Path base;

	public DeployCopy(Path base) throws IOException {
		this.base = base;
		Path src = Paths.get("deploy");
		// Files.walk lists directories too; only files are copied, each after its parent folders
		// are made, and Files.copy throws if a target already exists.
		for (Path p : (Iterable<Path>) Files.walk(src)::iterator) {
			if (!Files.isDirectory(p)) {
				Files.createDirectories(base.resolve(src.relativize(p)).getParent());
				Files.copy(p, base.resolve(src.relativize(p)));
			}
		}
		replace("conf/META-INF/connectors.xml", "com.welmevio.device.impl.processor.EchoInventoryProcessor", Seen.class.getName());
	}

	public void replace(String file, String from, String to) throws IOException {
		// Replaces every occurrence; if from is absent, the file is rewritten unchanged.
		Files.writeString(base.resolve(file), Files.readString(base.resolve(file)).replace(from, to));
	}

	public void write(String file, String text) throws IOException {
		Files.createDirectories(base.resolve(file).getParent());
		Files.writeString(base.resolve(file), text);
	}

	/** Starts the agent on the copy in the background. */
	public Start start() {
		// These properties are JVM-wide, so the copy started last decides where Start reads its
		// configuration.
		System.setProperty("KEONNBASE", base.toString());
		System.setProperty("KEONNDEPLOY", base.resolve("conf").toString());
		Start start = new Start();
		Thread t = new Thread(start::start);
		// A daemon thread, so a boot that never ends does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return start;
	}
}
