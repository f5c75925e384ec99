/*
 * Puts a lazily set-up front on the global EventManagement. The first call to any interface method
 * finds the delegate and registers the listeners described in this component's configuration, then
 * forwards the call. Every public method goes through getInnerManagement, so that setup happens
 * once, in the same order, whichever method a caller uses first. Event creation goes to the global
 * object factory along with the delegate.
 */
package com.welmevio.impl.event;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.EventManagement;
import com.welmevio.framework.spec.event.EventManager;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.util.AdvanNetEventUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.framework.condition.Condition;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.InitializableBase;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

/**
 * Delegates every call to the global event manager's EventManagement, which is looked up on first
 * use rather than at construction. The listeners of the setting listeners/listener (each a class
 * or alias with its configuration) are built then and receive the events of the types their
 * "events" names (comma separated), or every event.
 */
public class AdvanNetEventManagement extends InitializableBase implements EventManagement {

	private static final ClassLog log = ClassLog.getClassLog("[EVENTS]");

	private EventManagement em;

	/**
	 * Set only after the delegate is stored and the configured listeners are added. Because it is
	 * volatile, a thread that reads true also sees em and those registrations, and can skip the
	 * lock.
	 */
	private volatile boolean ready;

	EventManagement getInnerManagement() {
		if (!ready) {
			synchronized (this) {
				// The check is on em rather than ready: if the global lookup throws, em stays null
				// and the next call tries the lookup again.
				if (em == null) {
					em = EventManager.getGlobal().getEventManagement();
					// Uses em directly, so it must run after em is assigned and before ready is
					// published.
					addConfiguredListeners();
					ready = true;
				}
			}
		}
		return em;
	}

	/**
	 * Parses each entry's event names before the listener is created. With events="X,Y" and Y
	 * unknown, the entry throws, is logged and is skipped without the listener ever being built. A
	 * failing entry does not stop the entries after it.
	 */
	private void addConfiguredListeners() {
		List<Map> l = getConfigurationHelper().getMapList("listeners", "listener");
		if (l == null) {
			return;
		}
		for (Map m : l) {
			try {
				List<EventBaseType> types = new ArrayList<EventBaseType>();
				for (String t : StringUtil.toList((String) m.get("events"), ",")) {
					EventBaseType type = AdvanNetEventUtil.getEnumForString(t, DeviceEvent.EventType.class,
							AdvanNetEvent.AdvanNetEventType.class, SystemEvent.SystemEventType.class);
					if (type == null) {
						throw new IllegalArgumentException("INVALID_EVENT_TYPE " + t);
					}
					types.add(type);
				}
				EventListener listener = (EventListener) ClassFactoryManager.getGlobal().getInstance(m);
				// With events "A,B" the same listener instance is added twice, once per type; with
				// no parsed types it is added once with a null type.
				if (types.isEmpty()) {
					em.addListener(listener, null);
				}
				for (EventBaseType type : types) {
					em.addListener(listener, type);
				}
				log.info("Event listener registered: " + listener.getClass().getName() + (types.isEmpty() ? "" : " for " + types));
			} catch (RuntimeException e) {
				log.error("Event listener " + m + " not registered: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void queueEvent(EventBase event, Map<String, Object> runtimeSpecs) {
		getInnerManagement().queueEvent(event, runtimeSpecs);
	}

	@Override
	public EventBase createEvent(Class clazzname, EventBaseType type) {
		// The factory gets the resolved delegate rather than this wrapper, which also triggers the
		// lazy setup.
		return WelmevioObjectFactory.getGlobal().createEvent(getInnerManagement(),
				clazzname, type);
	}

	@Override
	public void addListener(EventListener listener, EventBaseType type) {
		getInnerManagement().addListener(listener, type);

	}

	@Override
	public void addListener(EventListener listener, EventBaseType type,
			Condition cond) {
		getInnerManagement().addListener(listener, type, cond);
	}

	@Override
	public boolean removeListener(EventListener listener) {
		return getInnerManagement().removeListener(listener);
	}

	@Override
	public Map<EventBaseType, String> getAvailableEvents() {
		return getInnerManagement().getAvailableEvents();
	}

	@Override
	public void shutdown() {
		// If shutdown is the first call on an unused instance, it still performs the lookup and
		// registers the configured listeners before it delegates.
		getInnerManagement().shutdown();
	}

}
