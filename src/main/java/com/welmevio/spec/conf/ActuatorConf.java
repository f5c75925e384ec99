package com.welmevio.spec.conf;

import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorMap;

import java.util.Collection;
import java.util.List;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * The event to action maps of one device in one device mode.
 */
public interface ActuatorConf extends XMLMarshallable {
	public Collection<ActuatorMap> getActuators();

	public List<ActuatorAction> getActionsForEvent(ActuatorEvent event);
}
