package com.welmevio.framework.spec.actuator;

/**
 * Holds while the GPI line is at the given level.
 */
public interface ActuatorActionGPICondition extends ActuatorActionCondition {

	int getLine();

	boolean isHigh();
}
