package com.welmevio.framework.spec.event;

import java.util.Set;

/**
 * An event that carries several events.
 */
public interface MultiEventBase<T extends EventBase> extends EventBase {

	Set<T> getEvents();
}
