package com.welmevio.util;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;

/**
 * Runtime specs for queueing events, and the filters that messaging services use to pick the
 * events they send.
 */
public class EventUtil {

	/** Runtime spec key: Boolean, the event is dispatched on another thread. */
	public static final String ASYNCH = "asynch";
	/** Runtime spec key: Boolean, asynch even when the caller runs on a dispatcher thread. */
	public static final String ALWAYS_ASYNCH = "alwaysAsynch";
	/** Runtime spec key: Integer, most events of one type pending at once (0 = unbounded). */
	public static final String MAX_PENDING = "maxPending";

	public static final Map<String, Object> RUNTIME_ASYNCH = spec(true, false, 100);
	public static final Map<String, Object> RUNTIME_ASYNCH_MAX_1 = spec(true, false, 1);
	public static final Map<String, Object> RUNTIME_ASYNCH_MAX_5 = spec(true, false, 5);
	public static final Map<String, Object> RUNTIME_ASYNCH_UNBOUNDED = spec(true, false, 0);
	public static final Map<String, Object> RUNTIME_ALWAYS_ASYNCH = spec(true, true, 0);

	private static final Class[] EVENT_TYPES = { DeviceEvent.EventType.class, AdvanNetEvent.AdvanNetEventType.class,
			SystemEvent.SystemEventType.class };

	private EventUtil() {
	}

	private static Map<String, Object> spec(boolean asynch, boolean always, int maxPending) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(ASYNCH, asynch);
		m.put(ALWAYS_ASYNCH, always);
		m.put(MAX_PENDING, maxPending);
		return Collections.unmodifiableMap(m);
	}

	public static EventBase createEvent(Class clazz, EventBaseType type) {
		return AdvanNetEventUtil.createEvent(clazz, type);
	}

	/**
	 * Fills eventTypes from the setting "events": a comma separated list of event type names
	 * (e.g. TAG_READ,GPI). Empty or missing: every type of every event class is sendable.
	 */
	public static void parseSendableEvents(ConfigurationHelper ch, Map<Class, Collection<String>> eventTypes) {
		eventTypes.clear();
		String s = ch.getString("events");
		if (s == null || s.trim().length() == 0) {
			for (Class c : EVENT_TYPES)
				eventTypes.put(c, new ArrayList<String>());
			return;
		}
		for (String name : s.split(",")) {
			name = name.trim();
			if (name.length() == 0)
				continue;
			EventBaseType t = AdvanNetEventUtil.getEnumForString(name, EVENT_TYPES);
			if (t != null)
				eventTypes.computeIfAbsent(t.getClass(), k -> new ArrayList<String>()).add(t.toString());
		}
	}

	/** Message types never sent: the comma separated setting "blockedEvents". */
	public static Set<String> parseBlockedEvents(ConfigurationHelper ch) {
		Set<String> result = new HashSet<String>();
		String s = ch.getString("blockedEvents");
		if (s != null) {
			for (String name : s.split(","))
				if (name.trim().length() > 0)
					result.add(name.trim());
		}
		return result;
	}

	/** A class missing from sendable blocks the event; an empty collection allows all its types. */
	public static boolean isSendable(EventBase event, Map<Class, Collection<String>> sendable) {
		EventBaseType type = event.getType();
		if (type == null)
			return false;
		Collection<String> col = sendable.get(type.getClass());
		return col != null && (col.isEmpty() || col.contains(type.toString()));
	}

	/** A future that is already done with the given result. */
	public static ActionFuture<Object> wrapIntoActionFuture(final Object result) {
		return new ActionFuture<Object>() {
			public boolean cancel(boolean mayInterruptIfRunning) {
				return false;
			}

			public boolean isCancelled() {
				return false;
			}

			public boolean isDone() {
				return true;
			}

			public Object get() {
				return result;
			}

			public Object get(long timeout, TimeUnit unit) {
				return result;
			}
		};
	}
}
