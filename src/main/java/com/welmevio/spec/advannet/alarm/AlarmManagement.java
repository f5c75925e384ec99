package com.welmevio.spec.advannet.alarm;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Collects alarms of the running AdvanNet and notifies the registered listeners while they last.
 */
public interface AlarmManagement {

	public enum AlarmLevel {
		NONE, WARN, ALARM, FATAL
	}

	public enum AlarmCode {
		ADVANNET_ERROR(AlarmLevel.FATAL), DEVICE_ERROR(AlarmLevel.ALARM), MSP430_COMM_ERROR(AlarmLevel.ALARM), MSP430_ERROR(AlarmLevel.ALARM);

		private final AlarmLevel level;

		AlarmCode(AlarmLevel level) {
			this.level = level;
		}

		/** Level used when an alarm is notified without one. */
		public AlarmLevel getLevel() {
			return level;
		}
	}

	/**
	 * How often an ongoing alarm is notified again. Progressive strategies double their period on
	 * each repetition; ONLY_ONCE never repeats.
	 */
	public enum AlarmStrategy {
		ONLY_ONCE(Long.MAX_VALUE / 4), EVERY_1_MIN(TimeUnit.MINUTES.toNanos(1)), EVERY_15_MIN(TimeUnit.MINUTES.toNanos(15)),
		EVERY_30_MIN(TimeUnit.MINUTES.toNanos(30)), PROGRESSIVE(TimeUnit.MINUTES.toNanos(1)), PROGRESSIVE_10_SEC(TimeUnit.SECONDS.toNanos(10));

		private final long nanos;

		AlarmStrategy(long nanos) {
			this.nanos = nanos;
		}

		public long getNanos() {
			return nanos;
		}
	}

	public interface AlarmListener {
		public void onAlarm(AlarmCode alarm, AlarmLevel level, List<String> messages);

		public void onAlarmCancel(AlarmCode alarm);
	}

	public void notify(AlarmCode alarm, String msg, AlarmLevel level);

	public void notify(AlarmCode alarm, String msg, AlarmLevel level, AlarmStrategy strategy);

	public void registerListener(AlarmListener al);

	public void removeListener(AlarmListener al);
}
