package com.welmevio.impl.event;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.EventManagement;
import com.welmevio.framework.spec.event.EventManager;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.util.Map;

import net.ihg.framework.condition.Condition;

/**
 * Delegates every call to the global event manager's EventManagement, which is looked up on first
 * use rather than at construction.
 */
public class AdvanNetEventManagement implements EventManagement {

	private EventManagement em;

	/**
	 * The second null check inside the lock means that when several threads call this first, the
	 * inner management is assigned only once.
	 */
	EventManagement getInnerManagement() {
		if (em == null) {
			synchronized (this) {
				if (em == null) {
					em = EventManager.getGlobal().getEventManagement();
				}
			}
		}
		return em;
	}

	@Override
	public void queueEvent(EventBase event, Map<String, Object> runtimeSpecs) {
		getInnerManagement().queueEvent(event, runtimeSpecs);
	}

	@Override
	public EventBase createEvent(Class clazzname, EventBaseType type) {
		// The factory receives the inner management, not this wrapper.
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
		getInnerManagement().shutdown();
	}

}
