/*
 * Gathers alarm reports from any thread into a bounded multi-producer queue. On each cron tick it
 * turns them into per-code alarm states. Listeners are told once an alarm has lasted alarmPeriod,
 * then again on a schedule set by the alarm's strategy. notify and reset only enqueue; callback,
 * guarded by a one-permit semaphore, drains the queue into states and then checks each state's
 * timing, so alarm states are changed only on that draining path. onInit must run first to size
 * the queue and register the cron specification, and it adds a built-in listener that logs each
 * alarm and can forward it as a device error event.
 */
package com.welmevio.impl.alarm;

import com.welmevio.device.impl.DefaultDeviceEvent;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

import org.jctools.queues.MpscArrayQueue;

public class AdvanNetAlarmManagement extends AbstractService implements AlarmManagement, CronCallback {

	/**
	 * Shared by the nested AlarmState, whose setNextNotify logs through it.
	 */
	protected static final ClassLog log = ClassLogFactory.getLog("[ALARM_SERVICE]");

	private static final int DEF_ALARM_PERIOD = 2; //minutes

	/**
	 * Throttling keys for LogUtil; notify adds the alarm and level ordinals to LOG1 so each
	 * code/level pair is throttled on its own.
	 */
	private static final int LOG1 = AdvanNetAlarmManagement.class.hashCode() + 1001;
	private static final int LOG_QUEUE_FULL = AdvanNetAlarmManagement.class.hashCode() + 1002;

	/**
	 * Compared against System.currentTimeMillis() in getAlarms, unlike the nanoTime values used
	 * everywhere else.
	 */
	private static final long STATES_CACHE_REFRESH_RATE = 20 * 1000; // 20 sec

	/**
	 * One queued report; a null code together with a null level is the reset marker built by
	 * reset().
	 */
	private static class QueueItem {
		/**
		 * Stamped when the report is created, not when it is drained, so an alarm's start time
		 * reflects when notify was called.
		 */
		long arrivalTime = System.nanoTime();
		AlarmCode code;
		String msg;
		AlarmLevel level;
		AlarmStrategy strategy;

		QueueItem(AlarmCode code, AlarmLevel level, String msg, AlarmStrategy strategy) {
			this.code = code;
			this.msg = msg;
			this.level = level;
			this.strategy = strategy;
		}
	}

	private CronHandler cronHandler;

	/**
	 * Keyed by alarm code; a state stays in the map after reset, with alarmStart 0 marking it
	 * inactive.
	 */
	private Map<AlarmCode, AlarmState> states = new ConcurrentHashMap<>();
	/**
	 * Guarded by synchronizing on the set itself; notification loops iterate over a copy so
	 * listeners may register or remove during a callback.
	 */
	private Set<AlarmListener> listeners = new HashSet<>();

	/**
	 * Held in nanoseconds: how long an alarm must last before the first notification.
	 */
	private long alarmPeriod;
	private MpscArrayQueue<QueueItem> queue;
	private int queueSize;
	private AlarmStrategy alarmStrategy = AlarmStrategy.EVERY_15_MIN;
	/**
	 * One permit, so a cron tick that overlaps a running one returns at once instead of waiting.
	 */
	private Semaphore semaphore = new Semaphore(1);
	/**
	 * MpscArrayQueue allows a single consumer, but poll is called both from the cron drain and
	 * from producers that drop the oldest item when the queue is full; this lock serializes those
	 * consumers.
	 */
	private final Object pollLock = new Object();

	private long maxProgressivePeriod;

	private boolean notifyEvents;
	private long statesCacheTimestamp = 0;
	private Map<AlarmCode, List<String>> statesCache = new HashMap<>();

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
        alarmPeriod = TimeUnit.MINUTES.toNanos(ch.getIntX("alarmPeriodMinutes", "com.welmevio.alarm.AlarmPeriodMinutes",
				DEF_ALARM_PERIOD));
		maxProgressivePeriod = TimeUnit.HOURS.toNanos(ch.getIntX("maxProgressivePeriod",
                "com.welmevio.alarm.MaxProgressivePeriod", 24));//max 1 day
		// The configured size is passed through MathUtil.nextPowerOfTwo before building the array
		// queue.
		queueSize = (int) MathUtil.nextPowerOfTwo(ch.getIntX("queueSize", "com.welmevio.alarm.QueueSize", 128));
		notifyEvents = ch.getBooleanX("notifyEvents", "com.welmevio.alarm.NotifyEvents", false);

		String cronSpec = ch.getStringX("cronSpec", "com.welmevio.alarm.CronSpec", "* * * * *");

		// Re-initialization replaces the previous cron registration rather than adding a second
		// one.
		if (cronHandler != null) {
			CronManager.getGlobal().removeSpecification(cronHandler);
		}

		queue = new MpscArrayQueue<>(queueSize);
		cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);

		registerDummy();
	}

	private void registerDummy() {
		this.registerListener(new AlarmListener() {

			@Override
			public void onAlarm(AlarmCode alarm, AlarmLevel level, List<String> messages) {
				log.info("onAlarm[" + alarm + "] Level[" + level + "] Messages: " + messages);
				// Cancellations are forwarded as an ErrorEvent with level NONE and no messages.
				if (notifyEvents) {
					AdvanNetManager.getGlobal().getEventManagement().queueEvent(new ErrorEvent(alarm, level, messages), null);
				}
			}

            @Override
			public void onAlarmCancel(AlarmCode alarm) {
				log.info("onAlarmCancel[" + alarm + "]");
				if (notifyEvents) {
					AdvanNetManager.getGlobal().getEventManagement().queueEvent(new ErrorEvent(alarm, AlarmLevel.NONE, null), null);
				}
			}
		});
	}

	/**
	 * called by the cron scheduler (every minute by default) to check alarm
	 * status
	 */
	public boolean callback(CronHandler handler) {
		boolean sem = false;

		try {
			// A failed tryAcquire means another tick is still running; sem stays false so the
			// finally block does not release a permit it never took.
			if (!semaphore.tryAcquire())
				return false;
			sem = true;
			callbackReal();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
            return false;
		} finally {
			if (sem) {
				semaphore.release();
			}
		}

	}

	private void callbackReal() {

		long now = System.nanoTime();
		QueueItem qi = null;

		// read all alarm events queue
		while ((qi = pollQueue()) != null) {
			processesInput(qi);
		}

		for (AlarmCode alarm : states.keySet()) {
			AlarmState as = states.get(alarm);

			// NOTIFY LOGIC, NOTIFY IF
			// ALARM HAS ONGOING FOR CONF TIME
			// IF ALARM NEVER NOTIFIED OR NOTIFIED OVER STATE.EVERY-X-TIME
			if (as.alarmStart > 0 && now - as.alarmStart > alarmPeriod
					&& now - as.nextNotify > 0) {
				try {
					notifyListeners(alarm, as);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The alarm's own strategy, else the service-wide one. ONLY_ONCE resets the
					// state after the first notification; otherwise the count grows and the next
					// time is pushed forward.
					if (AlarmStrategy.ONLY_ONCE == (as.strategy == null ? alarmStrategy : as.strategy)) {
						as.reset();
					} else {
						as.notifications++;
						as.setNextNotify(geNextNotify(now, as.notifications, as.strategy));
					}
				}
			}
		}

	}

	/**
	 * Apart from the reset marker, a null level cannot reach here from notify, which substitutes
	 * alarm.getLevel().
	 */
	private void processesInput(QueueItem qi) {
		if (qi.code == null && qi.level == null) { // force reset
			for (AlarmState as : states.values()) {
				as.reset();
			}
			return;
		}

		if (AlarmLevel.NONE == qi.level) { // cancel alarm
			clearAlarmState(qi.code);
		} else {
			AlarmState as = states.get(qi.code);

			if (as == null) {
				as = new AlarmState();
				states.put(qi.code, as);
			}

			// Only the first report of an episode sets start, level and strategy; later reports
			// for the same active code just add messages, so a later different level is not
			// applied.
			if (as.alarmStart == 0) {
				as.alarmStart = qi.arrivalTime;
				as.setNextNotify(as.alarmStart + alarmPeriod);
				as.level = qi.level;
				as.strategy = qi.strategy;
			}

			as.addMessage(qi.msg);
		}
	}

	// next notification time; falls back to the service strategy when the alarm has none
	private long geNextNotify(long now, int repeatNo, AlarmStrategy strategy) {
		AlarmStrategy as = (strategy == null ? alarmStrategy : strategy);
		if (AlarmStrategy.PROGRESSIVE == as || AlarmStrategy.PROGRESSIVE_10_SEC == as) { // CASE PROGRESSIVE STRATEGY
            return (long) (now + Math.min(as.getNanos() * Math.pow(2, repeatNo), maxProgressivePeriod));
		} else { // CASE IN INTERVAL STRATEGY
			return now + as.getNanos();
		}
	}

	private QueueItem pollQueue() {
		synchronized (pollLock) {
			return queue.poll();
		}
	}

	private void notifyListeners(AlarmCode alarm, AlarmState as) {
		List<AlarmListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<>(listeners);
		}
		for (AlarmListener al : copy) {
			// Listeners receive the state's live message list, which a later reset clears in
			// place.
			al.onAlarm(alarm, as.level, as.messages);
		}
	}

	private void notifyCancelListeners(AlarmCode alarm) {
		List<AlarmListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<>(listeners);
		}
		for (AlarmListener al : copy) {
			al.onAlarmCancel(alarm);
		}
	}

	public void notify(AlarmCode alarm, String msg, AlarmLevel level) {
		this.notify(alarm, msg, level, alarmStrategy);
	}

	public void notify(AlarmCode alarm, String msg, AlarmLevel level, AlarmStrategy strategy) {
		AssertUtil.assertNotNull(alarm);

		// Logging is limited to one line per key within each 600 * 1000 window unless debug is on.
		if (debug || LogUtil.shouldLogWithTimeFrequency(LOG1 + alarm.ordinal() + (level != null ? level.ordinal() : 0), 600 * 1000)) {
			if (AlarmLevel.NONE == level)
				log.info("Alarm[" + alarm + "] cancelled (may be preventive). Level[" + level + "] Msg: " + msg);
			else
				log.info("Alarm[" + alarm + "] received. Level[" + level + "] Msg: " + msg);
		}

		final QueueItem qi = new QueueItem(alarm, level != null ? level : alarm.getLevel(), msg, strategy);

		// On a full queue the oldest report is dropped to make room, so under overload the newest
		// reports win.
		if (!queue.offer(qi)) {
			if (debug || LogUtil.shouldLogWithTimeFrequency(LOG_QUEUE_FULL, 30 * 60 * 1000L)) {
				log.warn("Reception queue full. Discarding oldest item");
			}
			pollQueue();
			queue.offer(qi);
		}
	}

	private void clearAlarmState(AlarmCode alarm) {
		AlarmState as = states.get(alarm);

		if (as != null) {
			// Cancels for codes that were never active, or were already reset, raise no listener
			// call.
			boolean notifyCancel = as.alarmStart > 0; // notify cancel only if the alarm was active
			as.reset();
			if (notifyCancel)
				notifyCancelListeners(alarm);
		}
	}

	@Override
	public void registerListener(AlarmListener al) {
		synchronized (listeners) {
			listeners.add(al);
		}
	}

	@Override
	public void removeListener(AlarmListener al) {
		synchronized (listeners) {
			listeners.remove(al);
		}
	}

	/**
	 * Runs registerDummy inside the same lock, so the built-in logging listener survives a clear.
	 */
	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
			registerDummy();
		}
	}

	public void reset() {
		log.info("Reset action received");

		// using queue to avoid concurrent accesses
		QueueItem qi = new QueueItem(null, null, null, null);

		// The reset marker follows the same drop-oldest rule as notify; once drained it resets
		// every state without cancel notifications.
		if (!queue.offer(qi)) {
			if (debug || LogUtil.shouldLogWithTimeFrequency("AL_QUEUEFULL", 30 * 60 * 1000L)) {
				log.warn("Queue full. Discarding oldest item to acommodate reset()");
			}
			pollQueue();
			queue.offer(qi);
		}
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setLong(m, "alarmPeriod", alarmPeriod);
		XMLMarshallableUtil.setEnum(m, "alarmStrategy", alarmStrategy);
		XMLMarshallableUtil.setBoolean(m, "notifyEvents", notifyEvents);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		notifyEvents = XMLMarshallableUtil.getBoolean(m, "notifyEvents", false);
		// Stored in nanoseconds, matching toXMap; a missing value falls back to 5 minutes, not to
		// the 2-minute onInit default.
		alarmPeriod = XMLMarshallableUtil.getLong(m, "alarmPeriod", TimeUnit.MINUTES.toNanos(5));
		// A missing strategy falls back to EVERY_30_MIN, not to the EVERY_15_MIN field default.
		alarmStrategy = XMLMarshallableUtil.getEnum(m, "alarmStrategy", AlarmStrategy.class);
		if (alarmStrategy == null) {
			alarmStrategy = AlarmStrategy.EVERY_30_MIN;
		}
	}

	public Map<AlarmCode, List<String>> getAlarms() {
		// The snapshot is rebuilt at most every 20 s; its values are the live message lists of
		// each state, so they can change or empty between rebuilds.
		if (System.currentTimeMillis() - statesCacheTimestamp > STATES_CACHE_REFRESH_RATE) {
			statesCacheTimestamp = System.currentTimeMillis();
			statesCache = states.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().messages));
		}
		return statesCache;
	}

	/**
	 * nextNotify is not touched by reset, and setNextNotify only moves it forward, so a restarted
	 * alarm waits at least until the later of its new period end and any time scheduled before.
	 */
	private static class AlarmState {
		long alarmStart;
		public int notifications;
		public long nextNotify;
		List<String> messages = new ArrayList<>();
		public AlarmLevel level;
		public AlarmStrategy strategy;

		void reset() {
			alarmStart = 0;
			notifications = 0;
			messages.clear();
			level = null;
			strategy = null;
		}

		void setNextNotify(long suggestTime) {
			if (suggestTime > nextNotify) { // ensure CASE PROGRESSIVE
				// STRATEGY (while processing CASE QUEUE
				// !!ENSURE notif interval for OTHER CASES
				nextNotify = suggestTime;
			}
			log.info("Next notify. " + nextNotify + " from now: " + ((nextNotify - System.nanoTime()) / 1000000000) + " s");
		}

		void addMessage(String msg) {
			// Null or void messages are ignored; others are added only if no existing message
			// matches ignoring case.
			if (ObjectHelper.isNotVoid(msg)) {
				if (messages.size() == 0) {
					messages.add(msg);
				} else { // AVOID DUPLICITIES
					boolean add = true;
					for (int i = 0; i < messages.size(); i++) {
						if (messages.get(i).equalsIgnoreCase(msg)) {
							add = false;
							break;
						}
					}
					if (add) {
						messages.add(msg);
					}
				}
			}
		}
	}

	/**
	 * Manual harness: it sets fields directly and skips onInit, so no cron is registered and
	 * callback is driven by hand every 3 s for 4 minutes.
	 */
	public static void main(String[] args) {
		try {
			System.out.println((System.nanoTime() / TimeUnit.HOURS.toNanos(1)) + " hours");
			System.out.println("0x7fffffffffffffffL 9223372036854775807");
			System.out.println("0x8000000000000000L -9223372036854775808");
			System.out.println(Long.MAX_VALUE);
			System.out.println((Long.MAX_VALUE - System.nanoTime()));
			System.out.println((((Long.MAX_VALUE - System.nanoTime()) / TimeUnit.DAYS.toNanos(365))));

			AdvanNetAlarmManagement app = new AdvanNetAlarmManagement();
			app.alarmPeriod = TimeUnit.SECONDS.toNanos(20);
			app.alarmStrategy = AlarmStrategy.EVERY_1_MIN;
			app.queue = new MpscArrayQueue<>(16);

			app.registerListener(new AlarmListener() {

				@Override
				public void onAlarm(AlarmCode alarm, AlarmLevel level, List<String> messages) {
					System.out.println(DateUtil.toNiceDateString() + " " + alarm + "[" + level + "] " + messages);
				}

                @Override
				public void onAlarmCancel(AlarmCode alarm) {
				}
			});
			app.reset();
			app.alarmPeriod = TimeUnit.SECONDS.toNanos(5);
			app.maxProgressivePeriod = TimeUnit.SECONDS.toNanos(60);
			app.alarmStrategy = AlarmStrategy.PROGRESSIVE_10_SEC;
			System.out.println(DateUtil.toNiceDateString() + " started test: " + app.alarmStrategy);
			// A null level becomes the code's own level and a null message adds nothing, so
			// listeners get an empty message list.
			app.notify(AlarmCode.ADVANNET_ERROR, null, null);

			long ts = System.currentTimeMillis();

			while (System.currentTimeMillis() - ts < 4 * 60 * 1000) {
				Thread.sleep(3000);
				app.callback(null);
			}
			System.out.println(DateUtil.toNiceDateString() + " end test: " + app.alarmStrategy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getAlarmPeriod() {
		// Truncates toward zero, so a sub-second remainder is dropped.
		return (int) TimeUnit.NANOSECONDS.toSeconds(alarmPeriod);
	}

	@Override
	public synchronized void stop() {
		if (cronHandler != null) {
			CronManager.getGlobal().removeSpecification(cronHandler);
		}
		super.stop();
	}

	/**
	 * Carries an alarm as a DEVICE_ERROR event tied to the first device ID.
	 */
	private static final class ErrorEvent extends DefaultDeviceEvent {

		private AlarmCode alarm;
		private AlarmLevel level;
		private List<String> messages;

		public ErrorEvent(AlarmCode alarm, AlarmLevel level, List<String> messages) {
			super(DeviceUtil.getFirstDeviceID());
            this.alarm = alarm;
            this.level = level;
            this.messages = messages;
            setAdvanNetId(AdvanNetUtil.getStatus().getID());
            setType(DeviceEvent.EventType.DEVICE_ERROR);
            // The context id joins code, level and the messages' hash, so the same alarm with the
            // same messages yields the same id.
            setContextId("" + alarm + level + (messages != null ? messages.hashCode() : ""));
        }

		@Override
		public Object getSource() {
			return null;
		}

		@Override
		public Map toXMap() {
			Map m = super.toXMap();
			XMLMarshallableUtil.setString(m, "class", "EVENT_ERROR");
			Map tmp = new HashMap();
			Map tmp2 = new HashMap();
			XMLMarshallableUtil.setDate(tmp2, "ts", new Date(getTimeStamp()));
			XMLMarshallableUtil.setString(tmp2, "code", "-");
			XMLMarshallableUtil.setEnum(tmp2, "humanCode", alarm);
			XMLMarshallableUtil.setEnum(tmp2, "level", level);
			// Messages are joined with commas into a single error entry nested under "errors".
			XMLMarshallableUtil.setString(tmp2, "msg", StringUtil.fromList(messages, ","));
			XMapUtil.addMultipleChild(tmp, "error", tmp2);
			m.put("errors", tmp);
			return m;
		}

        @Override
        public void fromXMap(Map m) throws InvalidFormatException {
        }

    }

}
