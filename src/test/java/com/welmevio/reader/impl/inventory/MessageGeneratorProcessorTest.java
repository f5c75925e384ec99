/*
 * Drives MessageGeneratorProcessor through ClassFactoryManager configuration maps and collects
 * whatever it sends in the static list of the nested Kept class, which the map's "service" entry
 * names. The first test sends one synchronous inventory with reads on two shelves and expects one
 * inventory message per shelf. The second turns inventory messages off, adds a tracker and runs
 * five asynchronous cycles. For each cycle it records every message as its cycle number, type and
 * sorted EPCs.
 */
package com.welmevio.reader.impl.inventory;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventSetter;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.util.ReaderUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.impl.services.AbstractService;
import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageGeneratorProcessorTest {

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		// Runs once before any test; deploy/conf is a relative path, so the tests must run from
		// the directory that holds it.
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	/** The service the processor hands its messages to. */
	public static class Kept extends AbstractService implements MessageService {
		/**
		 * Static so the test can read what the factory-built instance received without holding a
		 * reference to it; every Kept instance and both tests share this one list.
		 */
		static final List<Message> messages = new ArrayList<Message>();

		public void processMessage(Message message) {
			messages.add(message);
		}
	}

	/** A read of the EPC located at the shelf. */
	static ReadEvent read(String epc, String shelf) {
		// Stamps each read with the current time; the other numeric arguments are the same for
		// every read this helper makes.
		TagData td = ReaderUtil.createTagData(epc, System.currentTimeMillis(), 1, -50, 0, 0, 1, 0, 0, null, null);
		// The event is for device dev1, the same name both inventories use; the cast to
		// ReadEventSetter then attaches a Location at 0,0,0 whose loc ID is the shelf, which the
		// first test reads back through getLocID.
		ReadEvent re = WelmevioObjectFactory.getGlobal().createReadEvent(td, "dev1", null);
		((ReadEventSetter) re).setLocatedData(WelmevioObjectFactory.getGlobal().createLocatedTagData(td, null, new Location(0, 0, 0, shelf)));
		return re;
	}

	@Test
	public void synchronousInventoryGoesOutAsOneInventoryMessagePerShelf() throws Exception {
		// The "class" entry names what the factory builds, and the nested map under "service"
		// names Kept as the service that receives the messages.
		Map<String, Object> conf = new LinkedHashMap<String, Object>();
		conf.put("class", MessageGeneratorProcessor.class.getName());
		conf.put("service", new LinkedHashMap<String, Object>(Map.of("class", Kept.class.getName())));
		MessageGeneratorProcessor p = (MessageGeneratorProcessor) ClassFactoryManager.getGlobal().getInstance(conf);
		List<ReadEvent> reads = new ArrayList<ReadEvent>();
		reads.add(read("3035EA247C437CC0000003E8", "A"));
		reads.add(read("3035EA247C437CC0000003E9", "B"));

		// Both reads arrive in a single synchronous inventory for dev1.
		p.process(WelmevioObjectFactory.getGlobal().createInventory("dev1", reads, Inventory.Type.SYNCHRONOUS, 100));

		// Two messages for two reads because the reads lie on different shelves; each must hold
		// exactly one item, and the collected set equals {A, B} only if each shelf got its own
		// message.
		assertEquals(2, Kept.messages.size());
		Set<String> shelves = new HashSet<String>();
		for (Message m : Kept.messages) {
			assertEquals("inventory", m.getType());
			Inventory inv = ((InventoryMessage) m).getInventory();
			assertEquals(1, inv.size());
			shelves.add(inv.getItems().values().iterator().next().getLocatedData().getLocation().getLocID());
		}
		assertEquals(Set.of("A", "B"), shelves);
	}

	/** With a tracker, the tags that came in go out as a HI_TAG message and, once their hysteresis has passed, as a BYE_TAG one. */
	@Test
	public void trackerSendsHiAndByeTags() throws Exception {
		// SimpleTagTracker with in and out hysteresis of 1 and a trackerTTL of 0; these settings
		// decide in which cycles the expected HI_TAG and BYE_TAG appear.
		Map<String, Object> tracker = new LinkedHashMap<String, Object>(Map.of("class", "com.welmevio.impl.track.SimpleTagTracker",
				"inHysteresis", "1", "outHysteresis", "1", "trackerTTL", "0"));
		Map<String, Object> conf = new LinkedHashMap<String, Object>();
		conf.put("class", MessageGeneratorProcessor.class.getName());
		conf.put("service", new LinkedHashMap<String, Object>(Map.of("class", Kept.class.getName())));
		// Inventory messages are off, so only the tracker's messages reach Kept.
		conf.put("enableInventoryMsg", "false");
		conf.put("tracker", tracker);
		MessageGeneratorProcessor p = (MessageGeneratorProcessor) ClassFactoryManager.getGlobal().getInstance(conf);
		// Cleared before the run because the static list may still hold messages from the other
		// test.
		Kept.messages.clear();
		List<String> sent = new ArrayList<String>();
		// Five cycles: both EPCs, then only the first, then three empty ones. The expected result
		// is a HI_TAG in cycle 1 and one BYE_TAG for both tags in cycle 3, with nothing in cycles
		// 2, 4 and 5.
		String[][] cycles = { { "3035EA247C437CC0000003E8", "3035EA247C437CC0000003E9" }, { "3035EA247C437CC0000003E8" }, {}, {}, {} };
		int c = 0;
		for (String[] epcs : cycles) {
			c++;
			List<ReadEvent> reads = new ArrayList<ReadEvent>();
			for (String epc : epcs)
				reads.add(read(epc, "A"));
			p.process(WelmevioObjectFactory.getGlobal().createInventory("dev1", reads, Inventory.Type.ASYNCHRONOUS, 100));
			// TreeSet sorts the EPCs, so the expected strings do not depend on the order of the
			// item map.
			for (Message m : Kept.messages)
				sent.add(c + ":" + m.getType() + new TreeSet<String>(((InventoryMessage) m).getInventory().getItems().keySet()));
			// Clearing after each cycle ties every message to the cycle that produced it through
			// c.
			Kept.messages.clear();
		}
		// the second tag, last read in cycle 1, and the first, read until cycle 2, leave after their hysteresis
		assertEquals(List.of("1:HI_TAG[3035EA247C437CC0000003E8, 3035EA247C437CC0000003E9]",
				"3:BYE_TAG[3035EA247C437CC0000003E8, 3035EA247C437CC0000003E9]"), sent);
	}
}
