package com.welmevio.framework.spec.actuator;

import java.util.Set;

/**
 * An action made of several actions, each run on its own.
 */
public interface ActuatorMultiAction extends ActuatorAction {

	void addAction(ActuatorAction action);

	Set<ActuatorAction> getActions();
}
