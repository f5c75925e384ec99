/*
 * Feeds a people counter, built by its manager from a map configuration, with seven area counts
 * and line crossings 100 ms apart, then queries the kept history.
 */
package com.welmevio.impl.device;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.device.PeopleCounterInstance;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PeopleCounterTest {

	@Test
	public void areaCountsAndLineCrossingsAreKeptInTime() throws Exception {
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("id", "door");
		inst.put("class", OnTracePeopleCounterInstance.class.getName());
		inst.put("buffSize", "100");
		DefaultPeopleCounterMgm mgm = new DefaultPeopleCounterMgm();
		mgm.init(Collections.singletonMap("instances", Collections.singletonMap("instance", inst)));
		OnTracePeopleCounterInstance pc = (OnTracePeopleCounterInstance) mgm.getInstance("door");

		assertEquals(-1, pc.getAreaCount(null));
		assertEquals(PeopleCounterInstance.AreaActivity.UNINITIALIZED, pc.areaHasActivity(null, 100, 0));
		int[] counts = { 1, 2, 3, 4, 2, 1, 0 };
		for (int i = 0; i < counts.length; i++) {
			pc.updateAreaCount(null, counts[i]);
			// Crossings 0 to 3 pass true and 4 to 6 pass false, which gives the 4 and 3 below out
			// of 7.
			pc.updateLineCrossing(null, i < 4);
			Thread.sleep(100);
		}
		assertEquals(0, pc.getAreaCount(null));
		// Asked 150 ms back, the count in force is the 1 recorded about 200 ms ago, since the last
		// sleep puts the final 0 about 100 ms in the past.
		assertEquals(1, pc.getAreaCount(null, 150));
		assertEquals(7, pc.getLineCrossings(null, 5000));
		assertEquals(4, pc.getLineCrossings(null, true, 5000));
		assertEquals(3, pc.getLineCrossings(null, false, 5000));
		assertEquals(PeopleCounterInstance.AreaActivity.ACTIVITY, pc.areaHasActivity(null, 300, 0));
		assertEquals(PeopleCounterInstance.AreaActivity.NONE, pc.areaHasActivity(null, 50, 0));
	}
}
