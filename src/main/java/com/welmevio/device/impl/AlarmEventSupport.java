/*
 * Adds an alarm type to the device event and carries it through the XMap under "alarmType", next
 * to the fields the superclass writes and reads.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.AlarmEvent;

import java.util.Map;

import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Base of the device alarm events: a device event that carries its alarm type.
 */
public abstract class AlarmEventSupport extends DefaultDeviceEvent implements AlarmEvent {

	protected AlarmEvent.AlarmType alarmType;

	public AlarmEvent.AlarmType getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(AlarmEvent.AlarmType alarmType) {
		this.alarmType = alarmType;
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		// Written after the superclass fields; fromXMap reads the same key back, so both methods
		// must keep the name "alarmType".
		XMLMarshallableUtil.setEnum(m, "alarmType", alarmType);
		return m;
	}

	@Override
	public void fromXMap(Map m) {
		super.fromXMap(m);
		alarmType = XMLMarshallableUtil.getEnum(m, "alarmType", AlarmEvent.AlarmType.class);
	}
}
