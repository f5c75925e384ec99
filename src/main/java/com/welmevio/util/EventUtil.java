package com.welmevio.util;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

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

	private static final ClassLog log = ClassLog.getClassLog("EventUtil");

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
	 * Fills eventTypes from the settings sendableEvents/sendableEvent, each with eventTypeClass
	 * (the enum class of the types, e.g. com.welmevio.spec.event.DeviceEvent$EventType) and
	 * eventType (comma separated names; empty: every type of the class). A bad entry is logged
	 * and skipped. With no entries nothing is sendable.
	 */
	public static void parseSendableEvents(ConfigurationHelper ch, Map<Class, Collection<String>> eventTypes) {
		List<Map> l = ch.getList("sendableEvents", "sendableEvent");
		if (l == null)
			return;
		for (Map m : l) {
			try {
				Class clazz = Class.forName((String) m.get("eventTypeClass"));
				List<String> list = StringUtil.toList((String) m.get("eventType"), ",");
				eventTypes.put(clazz, list != null ? list : new ArrayList<String>());
			} catch (Exception e) {
				log.error("Error adding sendable events for class: " + m.get("eventTypeClass") + ". Error message: " + e.getMessage());
			}
		}
	}

	/** Message types never sent: the comma separated setting blockedMessages (empty: none). */
	public static Set<String> parseBlockedEvents(ConfigurationHelper ch) {
		String s = ch.getString("blockedMessages");
		if (ObjectHelper.isVoid(s))
			return new HashSet<String>();
		return StringUtil.toSet(s, ",");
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
