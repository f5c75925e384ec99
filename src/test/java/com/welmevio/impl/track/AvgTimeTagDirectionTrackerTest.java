package com.welmevio.impl.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.validator.FakeDevice;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.agrona.collections.Int2IntHashMap;
import org.junit.BeforeClass;
import org.junit.Test;

public class AvgTimeTagDirectionTrackerTest {

	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	/** A tracker with antenna 1 on the negative side and antenna 2 on the positive one, reporting to events. */
	private static AvgTimeTagDirectionTracker tracker(List<TagDirectionTrackerEvent> events) throws Exception {
		AvgTimeTagDirectionTracker t = new AvgTimeTagDirectionTracker();
		t.init(new HashMap<String, Object>());
		t.start();
		t.device = FakeDevice.of();
		t.orientation = new Int2IntHashMap(16, 0.5f, -100);
		t.orientation.put(t.getAntennaKey(1, 0, 0), -1);
		t.orientation.put(t.getAntennaKey(2, 0, 0), 1);
		t.addListener(events::add);
		return t;
	}

	/** A tracker written for TagData reads gets the read mode's TagDataX reads: all on the inner antenna, IN_LIMIT. */
	@Test
	public void readsFromTheReadModeReachATagDataTracker() throws Exception {
		final List<TagDirectionTrackerEvent> events = new ArrayList<TagDirectionTrackerEvent>();
		AvgTimeTagDirectionTracker t = tracker(events);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++)
			t.onRead(null, new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString("3034AA")).setAntenna(2)
					.setTimestamp(now - 300 + i * 100).load(new DefaultTagDataX()));
		t.resolveReal();
		assertEquals(1, events.size());
		assertEquals(TagDirectionTrackerEvent.Type.IN_LIMIT, events.get(0).getType());
	}

	/** A tag read on the positive antenna and later on the negative one, 700 ms apart on average, is reported IN. */
	@Test
	public void laterReadsOnTheNegativeSideGiveIN() throws Exception {
		final List<TagDirectionTrackerEvent> events = new ArrayList<TagDirectionTrackerEvent>();
		AvgTimeTagDirectionTracker t = tracker(events);
		long now = System.currentTimeMillis();
		int[][] reads = { { 2, 900 }, { 2, 800 }, { 1, 200 }, { 1, 100 } };
		for (int[] r : reads)
			t.onRead(null, new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString("3034AA")).setAntenna(r[0])
					.setTimestamp(now - r[1]).load(new DefaultTagDataX()));
		t.resolveReal();
		assertEquals(1, events.size());
		assertEquals(TagDirectionTrackerEvent.Type.IN, events.get(0).getType());
	}

	/** A tag whose reads have all left the buffer window is reported once more and then dropped. */
	@Test
	public void aTagWithNoReadsLeftInTheBufferIsDropped() throws Exception {
		final List<TagDirectionTrackerEvent> events = new ArrayList<TagDirectionTrackerEvent>();
		AvgTimeTagDirectionTracker t = tracker(events);
		t.onRead(null, new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString("3034AA")).setAntenna(2)
				.setTimestamp(System.currentTimeMillis() - 5000).load(new DefaultTagDataX()));
		t.resolveReal();
		assertEquals(TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS, events.get(0).getType());
		Field tags = AvgTimeTagDirectionTracker.class.getDeclaredField("tags");
		tags.setAccessible(true);
		assertTrue(((Map<?, ?>) tags.get(t)).isEmpty());
	}
}
