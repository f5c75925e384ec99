/*
 * Tests the TagDataX collections: a hash set keyed with or without antenna data, an expiring cache
 * that also keys by event type, and forEach with removal on the map, run from several starting
 * EPCs. Tags differ only in the last EPC byte, the antenna and mux1.
 */
package com.welmevio.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.TagDataUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TagDataXCollectionsTest {

	private static TagDataX tag(int epc, int antenna, int mux1) throws Exception {
		// The EPC is 30 34 00 followed by one byte, so epc values from 0 to 255 give distinct
		// tags.
		return TagDataUtil.createTagDataX(new DefaultTagDataX(), new byte[] { 0x30, 0x34, 0, (byte) epc }, antenna, mux1, 0, -50, true);
	}

	@Test
	public void setKeysTagsByEPCAndAntennaWhenAsked() throws Exception {
		// By default, tags differing only in mux1 are separate entries.
		TagDataXHashSet set = new TagDataXHashSet.Builder().build();
		assertTrue(set.add(tag(1, 1, 1)));
		assertFalse(set.add(tag(1, 1, 1)));
		assertTrue(set.add(tag(1, 1, 2)));
		assertTrue(set.contains(tag(1, 1, 2)));
		assertEquals(2, set.size());
		TagDataXHashSet byEpc = new TagDataXHashSet.Builder().doUseAntenna(false).build();
		assertTrue(byEpc.add(tag(1, 1, 1)));
		// With doUseAntenna(false), a different antenna and mux1 still count as the same tag, and
		// removal matches on the EPC alone.
		assertFalse(byEpc.add(tag(1, 2, 2)));
		assertTrue(byEpc.remove(tag(1, 3, 3)));
		assertTrue(byEpc.isEmpty());
	}

	@Test
	public void cacheDropsRepeatsWithinTheTTLPerAntennaAndEventType() throws Exception {
		// TTL of 200 ms, given in nanoseconds.
		Z0TagDataXValueLessExpireCache cache = new Z0TagDataXValueLessExpireCache.Builder().withTTLNS(TimeUnit.MILLISECONDS.toNanos(200)).build();
		assertTrue(cache.addIfAbsent(tag(1, 1, 1)));
		assertFalse(cache.addIfAbsent(tag(1, 1, 1)));
		assertTrue(cache.addIfAbsent(tag(1, 1, 2)));
		// The same tag under TAG_ALARM is a separate entry from the default event type.
		assertTrue(cache.addIfAbsent(tag(1, 1, 1), DeviceEvent.EventType.TAG_ALARM));
		Thread.sleep(300);
		assertFalse(cache.contains(tag(1, 1, 1)));
		assertTrue(cache.addIfAbsent(tag(1, 1, 1)));
	}

	@Test
	public void forEachWithRemoveVisitsEachEntryOnce() throws Exception {
		// Thirty-two rounds move the seven EPC bytes across 0 to 255, so entries land in different
		// slots of the capacity-8 table.
		for (int first = 0; first < 256; first += 8) {
			TagDataX2ObjectHashMap<Integer> map = new TagDataX2ObjectHashMap.Builder<Integer>().withInitialCapacity(8).build();
			for (int epc = first; epc < first + 7; epc++)
				map.put(tag(epc, 1, 0), epc);
			Map<Integer, Integer> visits = new HashMap<Integer, Integer>();
			map.forEach((ByteLong2ObjectHashMap.EntryConsumerWithRemove<Integer>) (epc, antenna, v) -> {
				visits.merge(v, 1, Integer::sum);
				// Even values answer true, which must not cause any entry to be visited twice or
				// skipped.
				return v % 2 == 0;
			});
			assertEquals(7, visits.size());
			for (Integer n : visits.values())
				assertEquals(1, n.intValue());
		}
	}

	@Test
	public void cacheKeepsEveryLiveTagFindableAfterExpiredOnesGo() throws Exception {
		// One hour in nanoseconds, far longer than the test.
		long live = TimeUnit.HOURS.toNanos(1);
		for (int first = 0; first < 256; first += 16) {
			Z0TagDataXValueLessExpireCache cache = new Z0TagDataXValueLessExpireCache.Builder().withInitialCapacity(8).build();
			for (int epc = first; epc < first + 12; epc++)
				assertTrue(cache.add(tag(epc, 1, 0), epc % 3 == 0 ? 0 : live));
			for (int epc = first; epc < first + 12; epc++)
				if (epc % 3 == 0)
					assertFalse(cache.contains(tag(epc, 1, 0)));
			// Four more adds come after the expired entries, which must not hide the live ones.
			for (int epc = first + 12; epc < first + 16; epc++)
				assertTrue(cache.add(tag(epc, 1, 0), live));
			for (int epc = first; epc < first + 16; epc++)
				if (epc >= first + 12 || epc % 3 != 0)
					assertTrue("EPC " + epc, cache.contains(tag(epc, 1, 0)));
			// Twelve: sixteen added, minus the four multiples of three among the first twelve.
			assertEquals(12, cache.size());
		}
	}
}
