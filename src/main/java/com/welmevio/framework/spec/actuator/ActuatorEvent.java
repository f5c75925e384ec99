package com.welmevio.framework.spec.actuator;

import com.welmevio.framework.spec.event.EventBase;

/**
 * An event that can trigger actions.
 */
public interface ActuatorEvent extends EventBase {
}
