package com.welmevio.spec.event;

/** An alarm raised by a device. */
public interface AlarmEvent extends DeviceEvent {

	enum AlarmType {
		EPC_EAS, NXP_EAS, SQL_EAS, HTTP_EAS, BULK_EAS, DISABLED_TAGS, TAG_ADDED, TAG_BACK, TAG_MISSED, TAG_SET_CHANGED
	}

	AlarmType getAlarmType();

	void setAlarmType(AlarmType alarmType);
}
