package com.welmevio.framework.spec.actuator;

import java.util.List;

/**
 * Conditions that must all hold.
 */
public interface ActuatorActionConditionList extends ActuatorActionCondition {

	List<ActuatorActionCondition> getConditions();
}
