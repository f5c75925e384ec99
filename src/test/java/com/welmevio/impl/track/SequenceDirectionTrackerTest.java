/*
 * Checks that a sequence tracker set up for three antennas and a 5 s alarm window returns true,
 * and emits one IN_OR_OUT_MOVE event, only when one EPC has been seen on three antennas within the
 * window. Every read is on antenna port 1, so the three antennas counted differ only in the mux1
 * byte.
 */
package com.welmevio.impl.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.validator.FakeDevice;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.junit.BeforeClass;
import org.junit.Test;

public class SequenceDirectionTrackerTest {

	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	private static TagDataX read(String epc, int mux1, long ts) throws Exception {
		return new TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString(epc)).setAntenna(1).setMux1((byte) mux1)
				.setRSSI((short) -80).setTimestamp(ts).load(new DefaultTagDataX());
	}

	/** As EPCAlarmReadModeStaticTags sets it up: an EPC seen on 3 antennas within the window alarms. */
	@Test
	public void epcOnThreeAntennasWithinTheWindowAlarms() throws Exception {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("calTimeSecs", "0");
		conf.put("alarmWindowSecs", "5");
		SequenceDirectionTracker t = new SequenceDirectionTracker();
		t.init(conf);
		// The tracker is set to three antennas, which is the count an EPC must reach.
		t.setAntennaNo(3);
		t.start();
		t.device = FakeDevice.of();
		final List<TagDirectionTrackerEvent> events = new ArrayList<TagDirectionTrackerEvent>();
		t.addListener(events::add);
		long now = System.currentTimeMillis();
		assertFalse(t.update(read("3034AA", 1, now)));
		assertFalse(t.update(read("3034AA", 2, now + 100)));
		// This read is a different EPC, so it does not count toward 3034AA's antennas.
		assertFalse(t.update(read("E2B0", 3, now + 150)));
		// an antenna read outside the 5 s window does not count
		assertFalse(t.update(read("E2B0", 1, now + 6000)));
		// 3034AA is now seen on mux1 values 1, 2 and 3 at now, now+100 and now+200, all within 5
		// s, so this update alarms. E2B0's reads at now+150 and now+6000 are 5850 ms apart.
		assertTrue(t.update(read("3034AA", 3, now + 200)));
		assertEquals(1, events.size());
		assertEquals(TagDirectionTrackerEvent.Type.IN_OR_OUT_MOVE, events.get(0).getType());
	}
}
