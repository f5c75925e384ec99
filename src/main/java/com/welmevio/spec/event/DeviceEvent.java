/*
 * The base of all per-device events: it adds to the agent event the id of the device that raised
 * it, set as text or as a DeviceID.
 */
package com.welmevio.spec.event;

import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.spec.model.DeviceID;

/** An event of one device: reads, alarms, GPI, sensors, errors, mode changes. */
public interface DeviceEvent extends AdvanNetEvent {

	/**
	 * Each type carries a flag, read through isErrorType, that marks it as an error. Only
	 * DEVICE_ERROR and SQL_ERROR set it, so the warnings, alarms and tag events of this list all
	 * count as non-errors.
	 */
	enum EventType implements EventBaseType {
		DEVICE_INFO(false),
		DEVICE_WARN(false),
		DEVICE_ERROR(true),
		DEVICE_START(false),
		DEVICE_STOP(false),
		DEVICE_MODE_CHANGE(false),
		DEVICE_READMODE_CHANGE(false),
		DEVICE_READMODE_START_CAL(false),
		DEVICE_READMODE_STOP_CAL(false),
		DIAGNOSTICS(false),
		ALARM_INFO(false),
		GPI(false),
		SENSOR(false),
		MULTI_SENSOR(false),
		MULTI_EVENT(false),
		INVENTORY_READ(false),
		SQL_COMMIT(false),
		SQL_ERROR(true),
		USB_SENT(false),
		TAG_READ(false),
		TAG_READ_ANTENNA_1(false),
		TAG_READ_ANTENNA_2(false),
		TAG_READ_ANTENNA_3(false),
		TAG_READ_ANTENNA_4(false),
		TAG_ADDED(false),
		TAG_REMOVED(false),
		TAG_WRITE(false),
		TAG_KILLED(false),
		TAG_DIRECTION(false),
		TAG_ALARM(false),
		TAG_ALARM_ANTENNA_1(false),
		TAG_ALARM_ANTENNA_2(false),
		TAG_ALARM_ANTENNA_3(false),
		TAG_ALARM_ANTENNA_4(false),
		TAG_ALARM_ENABLED(false),
		TAG_ALARM_DISABLED(false),
		TAG_ADPY_READ(false),
		TAG_ADPY_PAYMENT(false),
		TAG_ADPY_RETURN(false);

		private final boolean error;

		EventType(boolean error) {
			this.error = error;
		}

		public boolean isErrorType() {
			return error;
		}
	}

	String getDeviceId();

	void setDeviceId(String id);

	/**
	 * There are two setters for the id, one taking text and one taking a DeviceID, and two getters
	 * to match.
	 */
	void setDeviceId(DeviceID id);

	DeviceID getDeviceIdStatic();
}
