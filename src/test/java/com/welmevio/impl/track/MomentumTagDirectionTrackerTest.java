/*
 * Checks that a momentum tracker given a single read too old for its buffer reports that tag as
 * UNSPECIFIED_NOT_ENOUGH_TAGS and then empties its tag map. The setup injects a fake device and a
 * one-entry orientation map after start, so the antenna side is fixed by the test.
 */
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

public class MomentumTagDirectionTrackerTest {

	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	/** A tag whose reads have all left the buffer window is reported once more and then dropped. */
	@Test
	public void aTagWithNoReadsLeftInTheBufferIsDropped() throws Exception {
		final List<TagDirectionTrackerEvent> events = new ArrayList<TagDirectionTrackerEvent>();
		MomentumTagDirectionTracker t = new MomentumTagDirectionTracker();
		t.init(new HashMap<String, Object>());
		t.start();
		t.device = FakeDevice.of();
		t.orientation = new Int2IntHashMap(16, 0.5f, -100);
		// Only antenna 1 is mapped, as the +1 side; any other key would return -100.
		t.orientation.put(t.getAntennaKey(1, 0, 0), 1);
		t.addListener(events::add);
		// The read is stamped 5000 ms in the past, and the test relies on that lying outside the
		// tracker's buffer window.
		t.onRead(null, new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString("3034AA")).setAntenna(1)
				.setTimestamp(System.currentTimeMillis() - 5000).load(new DefaultTagDataX()));
		t.resolveReal();
		assertEquals(TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS, events.get(0).getType());
		// The private tags field is read by reflection, so renaming that field breaks this test.
		Field tags = MomentumTagDirectionTracker.class.getDeclaredField("tags");
		tags.setAccessible(true);
		assertTrue(((Map<?, ?>) tags.get(t)).isEmpty());
	}
}
