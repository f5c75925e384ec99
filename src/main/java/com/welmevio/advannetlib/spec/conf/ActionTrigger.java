package com.welmevio.advannetlib.spec.conf;

import com.welmevio.advannetlib.spec.device.DeviceAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;

/**
 * An actuator entry of a device mode: the action run on an event.
 */
public interface ActionTrigger {
	public ActuatorEvent getEvent();

	public DeviceAction getAction();
}
