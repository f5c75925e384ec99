package com.welmevio.util;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.advannet.alarm.AlarmManagement.AlarmCode;
import com.welmevio.spec.advannet.alarm.AlarmManagement.AlarmLevel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Raises and clears alarms through the running alarm management.
 */
public class AlarmUtil {

	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "AlarmUtil-cancel");
		t.setDaemon(true);
		return t;
	});

	private AlarmUtil() {
	}

	private static AlarmManagement mgm() {
		return AdvanNetManager.getGlobal().getAlarmManagement();
	}

	/** Raises the alarm at level (null: the code's own level). */
	public static void fireAlarm(AlarmCode code, AlarmLevel level, String msg) {
		AlarmManagement m = mgm();
		if (m != null)
			m.notify(code, msg, level);
	}

	/** Clears the alarm now. */
	public static void invalidateAlarm(AlarmCode code) {
		AlarmManagement m = mgm();
		if (m != null)
			m.notify(code, null, AlarmLevel.NONE);
	}

	/** Clears the alarm after the delay. */
	public static void cancelAlarm(final AlarmCode code, long delay, TimeUnit unit) {
		scheduler.schedule(() -> invalidateAlarm(code), delay, unit);
	}

	/** The alarm code for a message type: device types give DEVICE_ERROR, others ADVANNET_ERROR. */
	public static AlarmCode normalize(Object type) {
		String s = String.valueOf(type);
		return s.startsWith("DEVICE") ? AlarmCode.DEVICE_ERROR : AlarmCode.ADVANNET_ERROR;
	}

	/** The alarm text of a device error code. */
	public static String getMsgFromDeviceErrorCode(int code) {
		return "Device error code " + code;
	}
}
