/*
 * Checked exception for actuator failures, such as ActuatorAction.verify rejecting a
 * configuration.
 */
package com.welmevio.framework.spec.actuator;

public class ActuatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActuatorException(String message) {
		super(message);
	}

	public ActuatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
