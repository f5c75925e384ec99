/*
 * Boots the agent on a copy of deploy/ set up three ways: an in-memory DataLogger service (Store),
 * a DataLoggerInjector with the id INJ in the controller, and this class's Seen as the processor.
 * A proxy InventoryMessage carrying an inventory of EPC is logged into the store. The test calls
 * the injector's callback until Seen gets the inventory, then checks that the store is empty. Next
 * it replaces the injector's inventory listener with one that throws, logs the same message again
 * and expects it to end up back in the store.
 */
package com.welmevio.device.impl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.device.impl.processor.ProcessorInventorySupport;
import com.welmevio.framework.spec.XMLMarshallableLogger;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.InventoryCoreUtil;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.xmap.XMLMarshallable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Boots the agent on a copy of deploy/ whose controller has a DataLogger injector: a stored
 * inventory message reaches the processor and leaves the store; one the listener refuses is
 * stored again.
 */
public class DataLoggerInjectorTest {

	/**
	 * Seen keeps only inventories holding this EPC, so inventories from the copy's other devices
	 * are ignored.
	 */
	static final String EPC = "300000000000000000000042";

	/** The processor of the copy: keeps the inventories that hold EPC. */
	public static class Seen extends ProcessorInventorySupport {
		/**
		 * The queue is static because the agent builds its own Seen from connectors.xml, and the
		 * test has no reference to that instance.
		 */
		static final BlockingQueue<Inventory> invs = new LinkedBlockingQueue<Inventory>();

		@Override
		public void process(Inventory inv) {
			if (inv.getItems().containsKey(EPC)) invs.add(inv);
		}

		public void notify(ReadEvent read) {
		}

		public void notify(Collection<ReadEvent> reads) {
		}

		public void shutdown() {
		}
	}

	/** The "DataLogger" service of the copy, in memory. */
	public static class Store extends AbstractService implements XMLMarshallableLogger {
		/**
		 * The test reads this list directly to count what is stored.
		 */
		final List<DataLoggerFile<XMLMarshallable>> entries = new ArrayList<DataLoggerFile<XMLMarshallable>>();

		/**
		 * Keeps references to the message and context as they are given, without copying them.
		 */
		public synchronized void log(XMLMarshallable data, Map<String, Object> ctx) {
			entries.add(new DataLoggerFile<XMLMarshallable>() {
				public XMLMarshallable getData() {
					return data;
				}

				public Map<String, Object> getCtx() {
					return ctx;
				}
			});
		}

		/**
		 * Hands back a snapshot and empties the list in one locked step, so each entry is
		 * retrieved once. An entry stays stored only if it is logged again.
		 */
		public synchronized Iterator<DataLoggerFile<XMLMarshallable>> retrieve() {
			List<DataLoggerFile<XMLMarshallable>> l = new ArrayList<DataLoggerFile<XMLMarshallable>>(entries);
			entries.clear();
			return l.iterator();
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void storedInventoriesReachTheProcessorAndRefusedOnesAreStoredAgain() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		// Adds the service under the name DataLogger, which the test later looks up through
		// ServiceManager.
		copy.replace("conf/META-INF/services.xml", "</services>",
				"<service><name>DataLogger</name><class>" + Store.class.getName() + "</class></service></services>");
		// Puts this test's Seen in place of DeployCopy's processor class.
		copy.replace("conf/META-INF/connectors.xml", DeployCopy.Seen.class.getName(), Seen.class.getName());
		// The injector goes just before the processor element, with INJ as the id the test looks
		// it up by.
		copy.replace("conf/META-INF/connectors.xml", "<processor>",
				"<injector><class>" + DataLoggerInjector.class.getName() + "</class><instance.unique-id>INJ</instance.unique-id></injector><processor>");
		Start start = copy.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			Device sim1 = DeviceUtil.getDeviceByID("sim1");
			// Builds a one-row CSV "1,<EPC>" with columns ts and epc, mapped to the timestamp and
			// EPC values, as read by sim1.
			Inventory inv = InventoryCoreUtil.fromCSV(sim1, new StringReader("1," + EPC), new String[] { "ts", "epc" },
					Map.of(TagDataValueId.TIME_STAMP, "ts", TagDataValueId.EPC, "epc"));
			// The proxy answers getInventory with inv and returns null for every other method.
			XMLMarshallable msg = (XMLMarshallable) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { InventoryMessage.class },
					(p, m, a) -> "getInventory".equals(m.getName()) ? inv : null);
			Store store = (Store) ServiceManager.getGlobal().getService("DataLogger");
			// the controller, and its injector, are made after the started flag is set
			DataLoggerInjector injector;
			while ((injector = (DataLoggerInjector) ClassFactoryManager.getGlobal().getRunningInstance("INJ")) == null) Thread.sleep(50);

			// The message is logged straight into the store the injector retrieves from, with a
			// null context.
			store.log(msg, null);
			// a tick of the injector's own cron may hold it at the same moment: call again until the store is drained
			Inventory got = null;
			// Up to 50 rounds of one callback and a 100 ms poll, about 5 s in all.
			for (int i = 0; i < 50 && got == null; i++) {
				injector.callback(null);
				got = Seen.invs.poll(100, TimeUnit.MILLISECONDS);
			}
			assertNotNull("the stored inventory did not reach the processor", got);
			// The store must now be empty, since retrieve cleared it and nothing was logged back.
			assertEquals(0, store.entries.size());

			// This listener always throws, which stands for one that refuses the inventory.
			injector.setInventoryListener(new DeviceListener() {
				public void notify(DeviceEvent event) {
					throw new IllegalStateException("refused");
				}

				public void notifyDeviceChange(Device device) {
				}
			});
			store.log(msg, null);
			// A single callback is made, and the loop below then waits up to 5 s for exactly one
			// stored entry.
			injector.callback(null);
			for (long end = System.currentTimeMillis() + 5000; store.entries.size() != 1 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			}
			assertEquals(1, store.entries.size());
		} finally {
			// Stopping in finally shuts the agent down even when an assertion fails.
			start.stop();
		}
	}
}
