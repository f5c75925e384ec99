/*
 * For an event that is an ActuatorEvent, passes each rule whose event type matches to the global
 * action executor, in the order the rules were configured; any other event is logged as a warning
 * and dropped.
 */
package com.welmevio.framework.impl.actuator;

import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorManager;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBase;

/**
 * Runs the configured actions for system events.
 */
public class SystemEventListener extends EventListenerSupport {

	public void notify(EventBase eb) {
		if (!(eb instanceof ActuatorEvent)) {
			log.warn("notify() wrong event type: " + eb);
			return;
		}
		for (ActuatorMap am : getActions(eb)) {
			ActuatorManager.getGlobal().getActionExecutor().execute(am.getAction(), (ActuatorEvent) eb);
		}
	}
}
