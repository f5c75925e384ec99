/*
 * Feeds a linear-regression direction tracker four reads of one EPC. The first two are on antenna
 * 1 and the next two on antenna 2, 100 ms apart and about 3 s in the past, and the test expects
 * one IN event for that EPC after resolveReal. The device and the orientation map are replaced
 * after start, so the test alone fixes which side each antenna faces.
 */
package com.welmevio.impl.track;

import static org.junit.Assert.assertEquals;

import com.welmevio.device.impl.validator.FakeDevice;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.agrona.collections.Int2IntHashMap;
import org.junit.BeforeClass;
import org.junit.Test;

public class LinearRegressionTagDirectionTrackerXTest {

	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	/** Read on the outer antenna (-1), then on the inner one (+1), then silent: IN. */
	@Test
	public void tagMovingFromOuterToInnerAntennaGoesIn() throws Exception {
		LinearRegressionTagDirectionTrackerX t = new LinearRegressionTagDirectionTrackerX();
		Map<String, Object> conf = new HashMap<String, Object>();
		// The reads are about 3 s old, well past this 1000 value, and the test relies on that to
		// treat the tag as gone silent.
		conf.put("inactivityPeriod", "1000");
		t.init(conf);
		t.start();
		// what buildDevice takes from the device's antennas: port 1 faces out, port 2 in
		t.device = FakeDevice.of();
		// The agrona map takes capacity 16 and load factor 0.5, and returns -100 for any antenna
		// key not put below.
		t.orientation = new Int2IntHashMap(16, 0.5f, -100);
		t.orientation.put(t.getAntennaKey(1, 0, 0), -1);
		t.orientation.put(t.getAntennaKey(2, 0, 0), 1);
		final List<TagDirectionTrackerEvent> events = new ArrayList<TagDirectionTrackerEvent>();
		t.addListener(events::add);
		long past = System.currentTimeMillis() - 3000;
		// For i = 0 and 1 the antenna is 1; for i = 2 and 3 it is 2. The timestamps are past,
		// past+100, past+200 and past+300.
		for (int i = 0; i < 4; i++)
			t.update(new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString("3034AA")).setAntenna(i < 2 ? 1 : 2)
					.setTimestamp(past + i * 100).load(new DefaultTagDataX()));
		t.resolveReal();
		assertEquals(1, events.size());
		assertEquals(TagDirectionTrackerEvent.Type.IN, events.get(0).getType());
		// Uppercasing makes the check independent of the hex case the event uses.
		assertEquals("3034AA", events.get(0).getEPCs().iterator().next().toUpperCase());
	}
}
