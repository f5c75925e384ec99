/*
 * Process-wide singleton holding one EventManagement implementation. queueEvent either delivers at
 * once on the caller's thread or hands the event to a single daemon dispatcher thread, limiting
 * per type how many may be waiting; deliver walks the registrations and calls each listener whose
 * type matches or is null. createEvent and queueEvent record the enum class of each type they see,
 * which getAvailableEvents expands into all constants of that enum. addListener skips duplicate
 * registrations, and shutdown lets queued events finish while the next asynchronous event starts a
 * new dispatcher.
 */
package com.welmevio.framework.spec.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.welmevio.util.EventUtil;

import net.ihg.framework.condition.Condition;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Holds the process's event management: listeners by type, delivered on the caller's thread or
 * on one dispatcher thread, as the runtime specs of each event ask.
 */
public class EventManager {

	private static final EventManager global = new EventManager();

	private final EventManagement management = new Management();

	public static EventManager getGlobal() {
		return global;
	}

	public EventManagement getEventManagement() {
		return management;
	}

	private static class Registration {
		final EventListener listener;
		final EventBaseType type;

		Registration(EventListener listener, EventBaseType type) {
			this.listener = listener;
			this.type = type;
		}
	}

	private static class Management implements EventManagement {

		private static final ClassLog log = ClassLogFactory.getLog("[EVENTS]");
		/**
		 * Set only on the dispatcher thread, so an asynchronous event queued from a listener
		 * running there is delivered inline unless ALWAYS_ASYNCH is set.
		 */
		private static final ThreadLocal<Boolean> onDispatcher = new ThreadLocal<Boolean>();

		/**
		 * Copy-on-write lets deliver iterate without a lock while listeners change; each delivery
		 * sees a snapshot.
		 */
		private final List<Registration> listeners = new CopyOnWriteArrayList<Registration>();
		/**
		 * Counts events submitted to the dispatcher and not yet delivered; a null type gets a
		 * throwaway counter, so such events are never limited.
		 */
		private final Map<EventBaseType, AtomicInteger> pending = new ConcurrentHashMap<EventBaseType, AtomicInteger>();
		/** The event type enums seen so far. */
		private final Map<Class, Boolean> typeEnums = new ConcurrentHashMap<Class, Boolean>();
		private ExecutorService dispatcher;

		/**
		 * The thread factory wraps the worker so onDispatcher is set before the executor's loop
		 * runs on that thread.
		 */
		private synchronized ExecutorService dispatcher() {
			if (dispatcher == null) {
				dispatcher = Executors.newSingleThreadExecutor(r -> {
					Thread t = new Thread(() -> {
						onDispatcher.set(Boolean.TRUE);
						r.run();
					}, "EventDispatcher");
					t.setDaemon(true);
					return t;
				});
			}
			return dispatcher;
		}

		public void queueEvent(final EventBase event, Map<String, Object> runtimeSpecs) {
			if (event == null) {
				return;
			}
			final EventBaseType type = event.getType();
			if (type != null) {
				// getDeclaringClass is used because an enum constant with a body is an anonymous
				// subclass, whose getClass would not be the enum.
				typeEnums.put(type instanceof Enum ? ((Enum<?>) type).getDeclaringClass() : type.getClass(), Boolean.TRUE);
			}
			boolean asynch = runtimeSpecs != null && Boolean.TRUE.equals(runtimeSpecs.get(EventUtil.ASYNCH));
			boolean always = runtimeSpecs != null && Boolean.TRUE.equals(runtimeSpecs.get(EventUtil.ALWAYS_ASYNCH));
			// Examples: null specs deliver inline; {ASYNCH=true} queues, but runs inline when
			// called on the dispatcher; {ASYNCH=true, ALWAYS_ASYNCH=true} always queues. Past this
			// point runtimeSpecs is non-null.
			if (!asynch || (!always && Boolean.TRUE.equals(onDispatcher.get()))) {
				deliver(event);
				return;
			}
			Object max = runtimeSpecs.get(EventUtil.MAX_PENDING);
			// A missing or non-numeric MAX_PENDING gives 0, meaning no limit; with MAX_PENDING=2
			// and two of the type waiting, a third is dropped and logged only at debug level.
			int maxPending = max instanceof Number ? ((Number) max).intValue() : 0;
			final AtomicInteger count = type == null ? new AtomicInteger() : pending.computeIfAbsent(type, t -> new AtomicInteger());
			if (maxPending > 0 && count.get() >= maxPending) {
				if (log.isDebugEnabled()) {
					log.debug("Event dropped, " + maxPending + " already pending: " + type);
				}
				return;
			}
			// Incremented before submitting and decremented in the task's finally, so the count
			// covers queued and running deliveries; a rejected submission undoes it.
			count.incrementAndGet();
			try {
				dispatcher().execute(() -> {
					try {
						deliver(event);
					} finally {
						count.decrementAndGet();
					}
				});
			} catch (RuntimeException e) {
				count.decrementAndGet();
				log.warn("Event not queued: " + type + " (" + e + ")");
			}
		}

		private void deliver(EventBase event) {
			for (Registration r : listeners) {
				// A failing listener is logged and the remaining listeners still receive the
				// event.
				if (r.type == null || r.type.equals(event.getType())) {
					try {
						r.listener.notify(event);
					} catch (Throwable t) {
						log.error("Event listener " + r.listener + " failed on " + event + ": " + t.getMessage(), t);
					}
				}
			}
		}

		/**
		 * Instantiates the class; the type and time stamp are set when it is an EventBaseSetter.
		 */
		public <T extends EventBase> T createEvent(Class<?> clazz, EventBaseType type) {
			EventBase e;
			try {
				// an event interface is created as the class that implements it
				e = (EventBase) com.welmevio.spec.model.WelmevioObjectFactory.getGlobal().getEventClass(clazz).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				// Reflective failures are rethrown unchecked with the class name.
				throw new IllegalArgumentException("Cannot create event " + clazz.getName() + ": " + ex, ex);
			}
			// The time stamp is taken at creation, not at delivery.
			if (e instanceof EventBaseSetter) {
				((EventBaseSetter) e).setType(type);
				((EventBaseSetter) e).setTimeStamp(System.currentTimeMillis());
			}
			if (type != null) {
				typeEnums.put(type instanceof Enum ? ((Enum<?>) type).getDeclaringClass() : type.getClass(), Boolean.TRUE);
			}
			return (T) e;
		}

		/** A listener registered again for the same type still gets each event once. */
		public synchronized void addListener(EventListener listener, EventBaseType type) {
			// Synchronized so the duplicate check and the add cannot interleave with another
			// addListener; listeners compare by identity, types by equals.
			for (Registration r : listeners) {
				if (r.listener == listener && (r.type == null ? type == null : r.type.equals(type))) {
					return;
				}
			}
			listeners.add(new Registration(listener, type));
		}

		/** The condition is not evaluated here: the listener receives every event of the type. */
		public void addListener(EventListener listener, EventBaseType type, Condition cond) {
			addListener(listener, type);
		}

		public boolean removeListener(EventListener listener) {
			boolean removed = false;
			// Removes every registration of the listener whatever its type; the loop keeps its
			// snapshot while entries are removed.
			for (Registration r : listeners) {
				if (r.listener == listener) {
					removed |= listeners.remove(r);
				}
			}
			return removed;
		}

		/** The constants of the type enums seen so far, each with its enclosing event class. */
		public Map<EventBaseType, String> getAvailableEvents() {
			Map<EventBaseType, String> m = new HashMap<EventBaseType, String>();
			for (Class c : typeEnums.keySet()) {
				// Only enums declared inside a class are listed; a top-level enum or non-enum type
				// is skipped. Seeing one SystemEventType constant adds all six, each mapped to
				// SystemEvent's class name.
				Class owner = c.isEnum() ? c.getEnclosingClass() : null;
				if (owner != null) {
					for (Object o : c.getEnumConstants()) {
						m.put((EventBaseType) o, owner.getName());
					}
				}
			}
			return m;
		}

		public synchronized void shutdown() {
			if (dispatcher != null) {
				// Already queued deliveries still run; clearing the field makes the next
				// asynchronous queueEvent create a new dispatcher.
				dispatcher.shutdown();
				dispatcher = null;
			}
		}
	}
}
