package com.welmevio.framework.spec.actuator;

import com.welmevio.framework.spec.event.EventBaseType;

/**
 * One rule: the action to run on events of a type.
 */
public interface ActuatorMap {

	EventBaseType getEventType();

	ActuatorAction getAction();
}
