/*
 * Turns tag reads from an RFID reader into EPC EAS alarm events. onInit reads the filter mask
 * settings. start clears the shared tag and time caches, registers a cron listener once, pushes
 * tag-ID settings to the reader, parses the daily reset time and then calls super.start.
 * handleRead drops cached tags, runs the optional AD filter and hands survivors to handleAlarm,
 * which sends TAG_ALARM events. The cron listener clears the time-filter caches in a short window
 * after the reset time and refreshes the filter list on every tick. sendAlarmEvents queues
 * per-antenna alarms, deduplicated through a TTL cache.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.event.EventBaseSetter;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.LogUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;

public class EPCAlarmReadMode extends EPCAlarmReadModeSupport implements RFIDDeviceCallback {

	private CronListener cronListener = new CronListener();
	private CronHandler handler;

	public EPCAlarmReadMode() {
		super(RFIDOperationMode.EPC_EAS_ALARM);
	}

	public EPCAlarmReadMode(RFIDOperationMode mode) {
		super(mode);
	}

	@Override
	public void onInit() {

		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		try {
			// Falls back to "0x3008" when the key is missing; if reading fails, the stack trace is
			// printed and the field is left as it was.
			filterMaskHex = ch.getString("filterMaskHex", "0x3008");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When present, maskByteLength wins over filterMaskBitLength and is converted from bytes
		// to bits, e.g. 2 bytes give 16 bits, the same as the default.
		if (ch.existsKey("maskByteLength")) {
			filterMaskBitLength = ch.getInt("maskByteLength", 0) * 8;
		} else {
			filterMaskBitLength = ch.getInt("filterMaskBitLength", 16);
		}

		// Checks the resolved bit length and mask together with swFilterOnly once both are known.
		verify(filterMaskBitLength, filterMaskHex, swFilterOnly);
	}

	@Override
	public void start() throws DeviceException {

		// Each start clears all five caches, so a restarted mode remembers no earlier tags or
		// repeats.
		timeCache.clear();
		timeCacheTID.clear();
		timeFilterRepeats.clear();
		timeReadCache.clear();
		timeFilterListCache.clear();

		// The cron specification is registered only on the first start; later starts reuse
		// handler, so the listener is never added twice.
		if (handler == null) {
			handler = CronManager.getGlobal().addSpecification(timeFilterCronSpec, cronListener);
		}

		// rp records which parameter is being set, so the error names the one that failed;
		// parameters after a failing one are not set in that start.
		ReaderParam rp = null;

		try {
			rp = ReaderParam.TAG_ID_LENGTH;
			reader.setParameter(ReaderParam.TAG_ID_LENGTH, TIDLength);

			rp = ReaderParam.TAG_ID_OFFSET;
			reader.setParameter(ReaderParam.TAG_ID_OFFSET, TIDOffset);

			rp = ReaderParam.TAG_ID;
			reader.setParameter(ReaderParam.TAG_ID, enableTID);

			rp = ReaderParam.RF_FIXED_ANTENNA_TIME;
			reader.setParameter(ReaderParam.RF_FIXED_ANTENNA_TIME, useFixedAntennaTime);

			if (useFixedAntennaTime) {
				log.info("Device[" + device.getID() + "] using a fixed time per antenna");
			}

		} catch (ParamException e) {
			// The report is throttled to once per ten minutes under a key built from the class
			// name.
			if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "_TID_ERROR", 10 * 60 * 1000L)) {

				String msg = "Device[" + device.getID() + "] error setting " + rp + " parameter: " + e.getMessage();

				if (log.isDebugEnabled()) {
					log.debug("", e);
				}

				AdvanNetUtil.getStatus().addMessage(
						AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR, device, msg, e), true,
						10 * 1000L);

			}
		}

		// Both fields are reset to -1 first, and any parse failure leaves timeFilterResetHour at
		// -1, which the cron listener reads as no daily reset. "23:05" gives hour 23 and minute 5;
		// "2305" splits into one part and is rejected.
		if (!ObjectHelper.isVoid(timeFilterResetHourMinute)) {

			timeFilterResetHour = -1;
			timeFilterResetMinute = -1;

			String[] ss = timeFilterResetHourMinute.split(":");

			if (ss.length != 2) {
				String msg = "Device[" + device.getID() + "] invalid time definition. Should be: HH:mm";
				AdvanNetUtil.getStatus()
						.addMessage(
								AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR, device, msg, null),
								true, 10 * 1000L);
			} else {

				String hour = ss[0];
				String min = ss[1];

				timeFilterResetHour = DateUtil.verifyHour(hour);
				if (timeFilterResetHour == -1) {

					String msg = "Device[" + device.getID() + "] invalid hour definition. Should be: HH (0-23)";
					AdvanNetUtil.getStatus().addMessage(
							AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR, device, msg, null), true,
							10 * 1000L);

				} else {

					timeFilterResetMinute = DateUtil.verifyMinute(min);
					if (timeFilterResetMinute == -1) {

						String msg = "Device[" + device.getID() + "] invalid minute definition. Should be: mm (0-59)";
						AdvanNetUtil.getStatus().addMessage(
								AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR, device, msg, null), true,
								10 * 1000L);

						// A valid hour with a bad minute must not enable the reset, because the
						// listener tests only the hour for -1.
						timeFilterResetHour = -1;
					}
				}
			}
		}

		// Called last, so the reader parameters and reset time are in place first.
		super.start();
	}

	@Override
	protected void init() {
		super.init();
	}

	@Override
	public void handleRead(RFIDReader reader, TagDataX data) {

		if (data != null) {

			// Tags already in the tag cache are dropped before any filtering or alarm.
			if (isInTagCache(data)) {
				return;
			}

			if (enableADFilter) {
				try {
					// A false result from applyADFilter lets the tag through; handleAlarm then
					// applies the byte-array form of the filter as well. Any exception drops the
					// tag after logging.
					if (!applyADFilter(data)) {
						handleAlarm(data);
					}
				} catch (Exception e) {

					log.error("Device[" + device.getID() + "] error post-filtering: " + e.getMessage(), e);
					return;
				}
			} else {

				try {
					handleAlarm(data);
				} catch (Exception e) {
					log.error("Device[" + device.getID() + "] error post-filtering tag: " + data.getEPC().toHexString());
					return;
				}
			}
		}
	}

	/**
	 * Scratch buffer shared across calls; it is reallocated only when the EPC length changes.
	 */
	byte[] tmpepc = new byte[0];

	/**
	 * With the AD filter on, a fresh copy of the EPC bytes is filtered with the current time and
	 * 0, and the TAG_ALARM is sent only if the filter returns false.
	 */
	protected void handleAlarm(TagDataX tag) {

		if (tmpepc.length != tag.getEPC().getLength()) {
			tmpepc = new byte[tag.getEPC().getLength()];
		}

		tag.getEPC().toByteArray(tmpepc);

		if (enableADFilter) {

			byte[] copy = new byte[tag.getEPC().getLength()];
			tag.getEPC().toByteArray(copy);

			try {
				if (!applyADFilter(copy, System.currentTimeMillis(), 0)) {
					sendEASAlarmEvent(tag, DeviceEvent.EventType.TAG_ALARM);
				}
			} catch (ParamException e) {
				e.printStackTrace();
			} catch (Exception e) {
				log.error("Device[" + device.getID() + "] error post-filtering: " + e.getMessage(), e);
				return;
			}

		} else {

			try {
				sendEASAlarmEvent(tag, DeviceEvent.EventType.TAG_ALARM);
			} catch (Exception e) {
				log.error("Device[" + device.getID() + "] error post-filtering: " + e.getMessage(), e);
				return;
			}
		}
	}

	Map<Integer, StringBuilder> alarmTags = new HashMap<Integer, StringBuilder>();

	@Override
	public void callback(RFIDDeviceCallback.Event event) {

		// Events taken by handleErrorEvents stop here; the rest go to the device only when it also
		// implements RFIDDeviceCallback.
		if (handleErrorEvents(event)) {
			return;
		}

		if (device instanceof RFIDDeviceCallback) {
			((RFIDDeviceCallback) device).callback(event);
		}
	}

	protected void sendAlarmEvents(Map<Integer, StringBuilder> alarmTags) throws Exception {

		// Does nothing for an empty map or when post-processing is disabled for this device id; a
		// missing entry counts as false.
		if (alarmTags.size() > 0 && !ObjectHelper.figureOutBoolean(disablePostProcessing.get(device.getID()), false, false)) {

			long now = System.currentTimeMillis();
			if (DEBUG) {
				log.info("Triggering alarms: " + alarmTags.values());
			}

			for (int antennaPort : alarmTags.keySet()) {

				// The key joins the EPC list, port, "epceas" and mode; a key already cached within
				// cacheEventTTL skips that port.
				String key = getCacheKey(alarmTags.get(antennaPort).toString(), antennaPort) + "epceas" + getMode();
				if (isInCache(key)) {
					continue;
				}
				addInCache(key, now, cacheEventTTL);

				StringBuilder sb = alarmTags.get(antennaPort);
				// Drops the final character of the caller's builder in place; an empty builder
				// would make deleteCharAt throw.
				sb.deleteCharAt(sb.length() - 1);

				String alarmEpcs = sb.toString();

				// Per-antenna mode bundles a generic TAG_ALARM and the port-specific event from
				// getAlarmEvent into one multi-event whose context id is type plus port; otherwise
				// only the TAG_ALARM is queued.
				if (GENERATE_ALARMS_PER_ANTENNA) {
					DeviceMultiEvent me = (DeviceMultiEvent) AdvanNetManager.getGlobal().getEventManagement()
							.createEvent(DeviceMultiEvent.class, DeviceMultiEvent.EventType.MULTI_EVENT);

					me.setDeviceId(device.getDeviceID());
					me.setContextId(me.getType() + "" + antennaPort);

					TagAlarmEvent tEvent = (TagAlarmEvent) AdvanNetManager.getGlobal().getEventManagement()
							.createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
					tEvent.setEPC(alarmEpcs.toString());
					tEvent.setAntennaPort(antennaPort);
					((EventBaseSetter) tEvent).setTimeStamp(now);
					tEvent.setDeviceId(device.getDeviceID());
					tEvent.setAlarmType(AlarmEvent.AlarmType.EPC_EAS);

					TagAlarmEvent t2Event = (TagAlarmEvent) AdvanNetManager.getGlobal().getEventManagement()
							.createEvent(TagAlarmEvent.class, getAlarmEvent(antennaPort));
					t2Event.setEPC(alarmEpcs.toString());
					t2Event.setAntennaPort(antennaPort);
					((EventBaseSetter) t2Event).setTimeStamp(now);
					t2Event.setDeviceId(device.getDeviceID());
					t2Event.setAlarmType(AlarmEvent.AlarmType.EPC_EAS);

					me.addEvent(tEvent);
					me.addEvent(t2Event);

					AdvanNetManager.getGlobal().getEventManagement().queueEvent(me, alarmEventsSpecs);

				} else {

					TagAlarmEvent tEvent = (TagAlarmEvent) AdvanNetManager.getGlobal().getEventManagement()
							.createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
					tEvent.setEPC(alarmEpcs.toString());
					tEvent.setAntennaPort(antennaPort);
					((EventBaseSetter) tEvent).setTimeStamp(now);
					tEvent.setDeviceId(device.getDeviceID());
					tEvent.setAlarmType(AlarmEvent.AlarmType.EPC_EAS);

					AdvanNetManager.getGlobal().getEventManagement().queueEvent(tEvent, alarmEventsSpecs);
				}
			}
		}
	}

	/**
	 * Runs on timeFilterCronSpec and always returns false.
	 */
	private class CronListener implements CronCallback {
		@Override
		public boolean callback(CronHandler handler) {

			if (timeFilterResetHour != -1) {

				Calendar c = Calendar.getInstance();
				c.setTime(new Date());

				// The window never crosses an hour: reset 08:30 clears from 08:30 to 08:36, but
				// reset 08:58 clears only at 08:58 and 08:59.
				int currentHour = c.get(Calendar.HOUR_OF_DAY);
				int currentMinute = c.get(Calendar.MINUTE);

				// clear only within a few minutes after the configured reset time
				if (timeFilterResetHour == currentHour && (currentMinute - timeFilterResetMinute) >= 0
						&& (currentMinute - timeFilterResetMinute) <= 6) {

					log.info("Clearing time filter...");

					// Only repeats and the two time caches are cleared; timeReadCache and
					// timeFilterListCache are kept.
					timeFilterRepeats.clear();
					timeCache.clear();
					timeCacheTID.clear();
				}
			}

			// Runs on every tick whether or not a reset is configured.
			updateTimeFilterList(false);

			return false;
		}
	}

	@Override
	public Map toXMap() {
		return super.toXMap();
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
	}
}
