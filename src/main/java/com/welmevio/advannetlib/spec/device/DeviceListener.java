package com.welmevio.advannetlib.spec.device;

import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.event.TagAlarmEvent;

/**
 * Receives the events of a device in use and the changes of its run status.
 */
public interface DeviceListener {
	public void onSensorEvent(Device device, SensorEvent event);

	public void onGPIEvent(Device device, GPIEvent event);

	public void onAlarm(Device device, TagAlarmEvent event);

	public void onStatusChange(Device device, Device.RunStatus oldStatus, Device.RunStatus newStatus);
}
