package com.welmevio.framework.spec.event;

import java.util.Map;

import net.ihg.framework.condition.Condition;

/**
 * Creates events and delivers them to the listeners registered for their type.
 */
public interface EventManagement {

	/**
	 * Delivers the event; runtimeSpecs (see com.welmevio.util.EventUtil) say whether on the
	 * caller's thread or asynchronously, and how many events of a type may be pending.
	 */
	void queueEvent(EventBase event, Map<String, Object> runtimeSpecs);

	/** A new event of the class (an event class or interface) with the type set. */
	<T extends EventBase> T createEvent(Class<?> clazz, EventBaseType type);

	/** A null type listens to every event. */
	void addListener(EventListener listener, EventBaseType type);

	void addListener(EventListener listener, EventBaseType type, Condition cond);

	boolean removeListener(EventListener listener);

	/** Each known event type with the name of its event class. */
	Map<EventBaseType, String> getAvailableEvents();

	void shutdown();
}
