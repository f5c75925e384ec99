/*
 * Checks when the alarm service tells its listener of alarms and cancels. Each test builds a
 * service with alarmPeriodMinutes 0 and a listener that records alarm and cancel calls as strings,
 * and drives delivery by calling callback(null) after each notify. The first test shows that
 * repeated notifies give one message and that a cancel is told only for an alarm that is still
 * active. The second shows that an ONLY_ONCE alarm ends once it is told, so a later one is told
 * again.
 */
package com.welmevio.impl.alarm;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.advannet.alarm.AlarmManagement.AlarmListener;
import com.welmevio.spec.advannet.alarm.AlarmManagement.AlarmCode;
import com.welmevio.spec.advannet.alarm.AlarmManagement.AlarmLevel;
import com.welmevio.spec.advannet.alarm.AlarmManagement.AlarmStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AdvanNetAlarmManagementTest {

	/** A service that tells an alarm once it is checked, to a listener that keeps what it is told. */
	private static AdvanNetAlarmManagement service(final List<String> got) {
		AdvanNetAlarmManagement am = new AdvanNetAlarmManagement();
		am.init(Collections.singletonMap("alarmPeriodMinutes", "0"));
		// Each call is recorded as "code level [messages]" or "cancel code".
		am.registerListener(new AlarmListener() {
			public void onAlarm(AlarmCode alarm, AlarmLevel level, List<String> messages) {
				got.add(alarm + " " + level + " " + messages);
			}

			public void onAlarmCancel(AlarmCode alarm) {
				got.add("cancel " + alarm);
			}
		});
		return am;
	}

	@Test
	public void ongoingAlarmIsNotifiedOnceThenPerStrategyAndNoneCancelsIt() throws Exception {
		List<String> got = new ArrayList<String>();
		AdvanNetAlarmManagement am = service(got);
		try {
			am.notify(AlarmCode.ADVANNET_ERROR, "link down", AlarmLevel.ALARM, AlarmStrategy.PROGRESSIVE_10_SEC);
			// The same code with text differing only in case yields a single message carrying the
			// first text.
			am.notify(AlarmCode.ADVANNET_ERROR, "LINK DOWN", AlarmLevel.ALARM, AlarmStrategy.PROGRESSIVE_10_SEC);
			// Lets time pass after the notifies before callback runs.
			Thread.sleep(5);
			am.callback(null);
			// A second callback under the PROGRESSIVE_10_SEC strategy, well within ten seconds,
			// adds nothing.
			am.callback(null);
			assertEquals(Collections.singletonList("ADVANNET_ERROR ALARM [link down]"), got);
			// Level NONE ends the active alarm, and the cancel is told on the next callback.
			am.notify(AlarmCode.ADVANNET_ERROR, null, AlarmLevel.NONE);
			am.callback(null);
			assertEquals("cancel ADVANNET_ERROR", got.get(1));
			// a cancel of an idle alarm tells nobody
			am.notify(AlarmCode.ADVANNET_ERROR, null, AlarmLevel.NONE);
			am.callback(null);
			assertEquals(2, got.size());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the service running.
			am.stop();
		}
	}

	@Test
	public void anAlarmOfItsOwnOneTimeStrategyIsClearedOnceNotified() throws Exception {
		List<String> got = new ArrayList<String>();
		AdvanNetAlarmManagement am = service(got);
		try {
			am.notify(AlarmCode.ADVANNET_ERROR, "link down", AlarmLevel.ALARM, AlarmStrategy.ONLY_ONCE);
			Thread.sleep(5);
			am.callback(null);
			// This NONE finds the alarm already over, so no cancel is recorded, as the expected
			// list shows.
			am.notify(AlarmCode.ADVANNET_ERROR, null, AlarmLevel.NONE);
			am.callback(null);
			// the alarm was over once told, so a new one is told again
			am.notify(AlarmCode.ADVANNET_ERROR, "link down again", AlarmLevel.ALARM, AlarmStrategy.ONLY_ONCE);
			Thread.sleep(5);
			am.callback(null);
			assertEquals(Arrays.asList("ADVANNET_ERROR ALARM [link down]", "ADVANNET_ERROR ALARM [link down again]"), got);
		} finally {
			am.stop();
		}
	}
}
