package com.welmevio.framework.impl.actuator;

import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.util.AdvanNetEventUtil;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.InitializableBase;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * A rule read from its XMap: "event" (the event type name) and "action" (the action's map, with
 * its class).
 */
public class DefaultActuatorMap extends InitializableBase implements ActuatorMap, XMLMarshallable {

	private EventBaseType eventType;
	private ActuatorAction action;

	public EventBaseType getEventType() {
		return eventType;
	}

	public ActuatorAction getAction() {
		return action;
	}

	/** Built by the class factory from a mode's "actuator" entry: the rule is that entry. */
	public void onInit() {
		if (properties.get("event") != null) {
			try {
				fromXMap(properties);
			} catch (InvalidFormatException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}

	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "event", eventType != null ? eventType.toString() : null);
		XMLMarshallableUtil.setObject(m, "action", action);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		String name = XMLMarshallableUtil.getString(m, "event");
		eventType = AdvanNetEventUtil.getEnumForString(name, DeviceEvent.EventType.class, AdvanNetEvent.AdvanNetEventType.class,
				SystemEvent.SystemEventType.class);
		if (eventType == null) {
			throw new InvalidFormatException("INVALID_EVENT_TYPE " + name);
		}
		Object a = m.get("action");
		if (!(a instanceof Map)) {
			throw new InvalidFormatException("NO_ACTION_DEFINED for " + name);
		}
		action = (ActuatorAction) ClassFactoryManager.getGlobal().getInstance((Map) a);
	}

	/**
	 * Checks the action's own configuration against the context and refuses an action that
	 * cannot answer this event type.
	 */
	public void verify(Map m, Map<String, Object> ctx) throws ActuatorException {
		if (!action.isCompatible(eventType)) {
			throw new ActuatorException("ACTION_NOT_COMPATIBLE_WITH " + eventType + ": " + action.getID());
		}
		action.verify((Map) m.get("action"), ctx);
	}

	public String toString() {
		return eventType + "->" + action;
	}
}
