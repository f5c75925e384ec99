package com.welmevio.framework.impl.actuator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;

import com.welmevio.util.EventUtil;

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

	/** Event types passed on (sendableEvents), message types never sent (blockedMessages). */
	protected Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
	protected Set<String> blockedMessageTypes = new HashSet<String>();
	private Map<EventBaseType, Boolean> eventsCache = new ConcurrentHashMap<EventBaseType, Boolean>();
	/** Setting "debug": log each request sent. */
	protected boolean debug;

	public void onInit() {
		debug = getConfigurationHelper().getBoolean("debug", false);
		EventUtil.parseSendableEvents(getConfigurationHelper(), eventTypes);
		blockedMessageTypes = EventUtil.parseBlockedEvents(getConfigurationHelper());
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

	/** Whether events of the type were found sendable (null: not decided yet). */
	protected Boolean getCacheValue(EventBaseType type) {
		return eventsCache.get(type);
	}

	protected void putInCache(EventBaseType type, boolean sendable) {
		eventsCache.put(type, sendable);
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
