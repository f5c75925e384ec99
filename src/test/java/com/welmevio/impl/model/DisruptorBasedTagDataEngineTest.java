/*
 * Runs DisruptorBasedTagDataEngine, publishing tag reads and checking that the processors named in
 * the conf receive all of them. It also checks that getEntriesFromMarker() returns only the reads
 * published after mark(), and the order and bounds of the period and since-time queries. Each test
 * calls init, then start, before publishing.
 */
package com.welmevio.impl.model;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBatchProcessor;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.model.TagDataXProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.junit.BeforeClass;
import org.junit.Test;

public class DisruptorBasedTagDataEngineTest {

	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	public static class RealTime implements TagDataXProcessor {
		/**
		 * The counter is static, so the test reads it from the class whichever instance the engine
		 * creates from the class name.
		 */
		static final AtomicInteger n = new AtomicInteger();

		public void process(TagDataX tag) {
			// null is the engine's idle tick
			if (tag != null)
				n.incrementAndGet();
		}
	}

	public static class Batch implements TagDataXBatchProcessor {
		static final AtomicInteger n = new AtomicInteger();

		public void process(TagDataX[] tags, int length) {
			// This counts the reads in each batch rather than the calls, so the sum matches the
			// number published.
			n.addAndGet(length);
		}
	}

	/** Every published read reaches the real-time processors at once, and the batch ones within 2 s. */
	@Test(timeout = 15000)
	public void readsReachRealTimeThenBatchProcessors() throws Exception {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("realTime", RealTime.class.getName());
		// Each processor is given by its class name, with RealTime registered under realTime and
		// Batch under twoSecondsBatch.
		conf.put("twoSecondsBatch", Batch.class.getName());
		DisruptorBasedTagDataEngine e = new DisruptorBasedTagDataEngine();
		e.init(conf);
		e.start();
		// One builder is reused, but each load fills a new DefaultTagDataX, so every published
		// read is its own object.
		TagDataXBuilder b = new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString("3034AA"));
		e.publish(b.setTimestamp(1).load(new DefaultTagDataX()));
		// The mark falls after the first read, which is why the marker holds 999 of the 1000
		// reads.
		e.mark();
		for (int i = 0; i < 999; i++)
			e.publish(b.setTimestamp(i + 2).load(new DefaultTagDataX()));
		// the reads since the mark, as a calibrator collects them
		assertEquals(999, e.getEntriesFromMarker().size());
		// Both counters are polled until each reaches 1000, and the test timeout ends the wait if
		// a read goes missing.
		while (RealTime.n.get() < 1000 || Batch.n.get() < 1000)
			Thread.sleep(50);
		assertEquals(1000, RealTime.n.get());
		assertEquals(1000, Batch.n.get());
	}

	/** The reads of the last period come newest first and those since a time oldest first, the first read published included. */
	@Test(timeout = 15000)
	public void recentReadsFromTheFirstPublished() throws Exception {
		DisruptorBasedTagDataEngine e = new DisruptorBasedTagDataEngine();
		e.init(new HashMap<String, Object>());
		e.start();
		long now = System.currentTimeMillis();
		// All three reads share the timestamp now, so the order checked below follows publication.
		TagDataXBuilder b = new TagDataXBuilder().setTimestamp(now);
		for (String epc : new String[] { "3034A1", "3034A2", "3034A3" })
			e.publish(b.setEPC(HexStringX.getArrayFromHexString(epc)).load(new DefaultTagDataX()));
		List<TagDataX> l = e.getEntriesByPeriod(2000);
		assertEquals(3, l.size());
		assertEquals("3034A3", l.get(0).getEPC().toHexString());
		l = e.getEntriesSinceTime(now);
		assertEquals(3, l.size());
		assertEquals("3034A1", l.get(0).getEPC().toHexString());
		// getEntriesSinceTime includes a read whose timestamp equals the given time, while one
		// millisecond later none qualifies.
		assertEquals(0, e.getEntriesSinceTime(now + 1).size());
	}
}
