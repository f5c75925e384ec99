/*
 * Receives events from EventManagement for the types it registered for.
 */
package com.welmevio.framework.spec.event;

public interface EventListener {

	void notify(EventBase event);
}
