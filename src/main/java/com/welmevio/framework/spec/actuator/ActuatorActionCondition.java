package com.welmevio.framework.spec.actuator;

/**
 * A state that must hold for an action to run.
 */
public interface ActuatorActionCondition {
}
