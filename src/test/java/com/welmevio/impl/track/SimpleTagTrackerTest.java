/*
 * Exercises the simple tag tracker one read cycle at a time. Each update takes a map from EPC to
 * read event, and getHiTags and getByTags return the tags that arrived or left. The resolver is a
 * stub that returns null, and trackerTTL is given as a string. The tests pin down the timing: hi
 * comes on the second cycle in a row, bye on the third empty cycle, and no second hi while the TTL
 * lasts.
 */
package com.welmevio.impl.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadHistory;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.reader.MovementResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleTagTrackerTest {

	/** The agent's shipped aliases (model classes register themselves through them). */
	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	/** Hi and bye need no movement resolution. */
	public static class NoMoves implements MovementResolver {
		/**
		 * It returns null for every read.
		 */
		public MovementResolution resolve(ReadEvent last, ReadHistory.KeyResolver keyResolver) {
			return null;
		}
	}

	private static ReadEvent read(String epc) {
		WelmevioObjectFactory f = WelmevioObjectFactory.getGlobal();
		// Each read comes from device "dev" at the loopback address and is stamped with the
		// current time.
		return f.createReadEvent(f.createTagData(net.ihg.util.HexStringX.getArrayFromHexString(epc), System.currentTimeMillis(), 1, -55, 0, 0, 1, 0, 0, null, null), "dev", "127.0.0.1");
	}

	private static SimpleTagTracker tracker(long ttl) {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("trackerTTL", String.valueOf(ttl));
		conf.put("resolver", Collections.singletonMap("class", NoMoves.class.getName()));
		SimpleTagTracker t = new SimpleTagTracker();
		t.init(conf);
		return t;
	}

	private static Map<String, ReadEvent> cycle(String... epcs) {
		Map<String, ReadEvent> m = new HashMap<String, ReadEvent>();
		for (String e : epcs)
			m.put(e, read(e));
		return m;
	}

	@Test
	public void tagSeenTwoCyclesIsHiThenByeAfterOutHysteresis() {
		SimpleTagTracker t = tracker(0);
		t.update(cycle("3034AA"));
		// One cycle is not enough for a hi.
		assertTrue(t.getHiTags().isEmpty());
		t.update(cycle("3034AA"));
		List<ReadEvent> hi = t.getHiTags();
		assertEquals(1, hi.size());
		assertEquals("3034AA", hi.get(0).getEPC());
		// in scope while read, then missed: bye once the out hysteresis has passed
		int byes = 0, cycles = 0;
		// The bound of 10 cycles makes a tracker that never says bye fail the assert instead of
		// looping. Because cycles is post-incremented, it equals the number of empty updates run.
		while (byes == 0 && cycles++ < 10) {
			t.update(cycle());
			byes = t.getByTags().size();
		}
		assertEquals(1, byes);
		// The bye appears on the third empty cycle.
		assertEquals(3, cycles);
	}

	@Test
	public void ttlSuppressesARepeatedHi() {
		SimpleTagTracker t = tracker(5000);
		t.update(cycle("E2B0"));
		t.update(cycle("E2B0"));
		assertEquals(1, t.getHiTags().size());
		for (int i = 0; i < 5; i++) {
			t.update(cycle());
			// The bye list is read and thrown away each cycle, as in the first test.
			t.getByTags();
		}
		// read again within the TTL: hi state again, but no second hi event
		t.update(cycle("E2B0"));
		t.update(cycle("E2B0"));
		// The tag reaches hi again, but the 5000 ms TTL since its first hi has not passed, so no
		// hi event is returned.
		assertEquals(0, t.getHiTags().size());
	}
}
