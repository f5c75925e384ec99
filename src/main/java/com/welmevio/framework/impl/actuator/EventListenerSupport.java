package com.welmevio.framework.impl.actuator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;

import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Base of the event listeners that run actions: the rules come from the setting
 * actuators/actuator{event, action}.
 */
public abstract class EventListenerSupport extends InitializableBase implements EventListener {

	protected static final ClassLog log = ClassLogFactory.getLog("[ACTUATOR]");

	protected Collection<ActuatorMap> actuators = new ArrayList<ActuatorMap>();

	public void onInit() {
		List l = getConfigurationHelper().getList("actuators", "actuator");
		if (l == null) {
			return;
		}
		for (Object o : l) {
			if (!(o instanceof Map)) {
				continue;
			}
			try {
				DefaultActuatorMap am = new DefaultActuatorMap();
				am.fromXMap((Map) o);
				actuators.add(am);
			} catch (Exception e) {
				log.error("Invalid actuator " + o + ": " + e.getMessage(), e);
			}
		}
	}

	/** The rules for the event's type. */
	protected Collection<ActuatorMap> getActions(EventBase eb) {
		Collection<ActuatorMap> c = new ArrayList<ActuatorMap>();
		loadActions(eb, c);
		return c;
	}

	protected void loadActions(EventBase eb, Collection<ActuatorMap> c) {
		for (ActuatorMap am : actuators) {
			if (am.getEventType().equals(eb.getType())) {
				c.add(am);
			}
		}
	}
}
