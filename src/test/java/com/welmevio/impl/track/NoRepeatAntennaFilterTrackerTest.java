/*
 * Checks that the no-repeat antenna filter passes a tag's first read, empties its read on another
 * antenna, and passes a later read on the first antenna again. readOn wraps one read in a TAG_READ
 * event, keyed by its antenna, inside a dummy ANTENNA tracker event, which is what update takes.
 * The listener records how many reads each forwarded event still holds.
 */
package com.welmevio.impl.track;

import static org.junit.Assert.assertEquals;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.TagAntennaFilter.TagAntennaFilterTrackerEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.ihg.util.HexStringX;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class NoRepeatAntennaFilterTrackerTest {

	/** The agent's shipped aliases (model classes register themselves through them). */
	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	private static TagAntennaFilterTrackerEvent readOn(int antenna, String epc) throws Exception {
		List<TagDataX> l = new ArrayList<TagDataX>();
		l.add(new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString(epc)).setAntenna(antenna).load(new DefaultTagDataX()));
		RFIDDeviceCallback.Event e = ReaderUtil.createEvent(RFIDDeviceCallback.Event.EventType.TAG_READ, l);
		// The singleton map keys the event by antenna number, so each update carries exactly one
		// antenna.
		return new TagAntennaFilterSupport.DummyEvent(TagAntennaFilterTrackerEvent.Type.ANTENNA, Collections.singletonMap(antenna, e));
	}

	@Test
	public void readOnAnotherAntennaWithinTheWindowIsDropped() throws Exception {
		NoRepeatAntennaFilterTracker f = new NoRepeatAntennaFilterTracker();
		f.init(new HashMap<String, Object>());
		final List<Integer> passed = new ArrayList<Integer>();
		f.addListener(ev -> {
			// The filter still forwards a dropped read, as an event with no reads, so the listener
			// sees a size of 0 instead of nothing.
			for (RFIDDeviceCallback.Event e : ev.getEvents().values())
				passed.add(e.getReads().size());
		});
		f.update(readOn(1, "3034AA"));
		f.update(readOn(2, "3034AA"));
		f.update(readOn(1, "3034AA"));
		// Traced: antenna 1 passes 1 read, antenna 2 right after gives 0, and antenna 1 again
		// gives 1.
		assertEquals(java.util.Arrays.asList(1, 0, 1), passed);
	}
}
