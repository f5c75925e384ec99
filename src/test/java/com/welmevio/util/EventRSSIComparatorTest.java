/*
 * Checks that EventRSSIComparator orders read events by RSSI, ascending by default and descending
 * when built with false.
 */
package com.welmevio.util;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.WelmevioObjectFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class EventRSSIComparatorTest {

	private static ReadEvent read(String epc, int rssi) {
		// The RSSI goes in as the fourth argument to createTagData, and the other fields are
		// fixed.
		return WelmevioObjectFactory.getGlobal().createReadEvent(
				ReaderUtil.createTagData(epc, System.currentTimeMillis(), 1, rssi, 0, 0, 1, 0, 0, null, null), "dev1", "127.0.0.1");
	}

	@Test
	public void eventsSortByRssiUpOrDown() {
		List<ReadEvent> l = new ArrayList<ReadEvent>(Arrays.asList(read("AA01", -70), read("AA02", -40), read("AA03", -55)));
		// -70, -55, -40 gives AA01, AA03, AA02.
		l.sort(new EventRSSIComparator<ReadEvent>());
		assertEquals(Arrays.asList("AA01", "AA03", "AA02"), ProcessorUtilTest.epcs(l));
		l.sort(new EventRSSIComparator<ReadEvent>(false));
		assertEquals(Arrays.asList("AA02", "AA03", "AA01"), ProcessorUtilTest.epcs(l));
	}
}
