/*
 * Process-wide singleton that runs actuator actions on a lazily created cached thread pool and
 * records the class alias of each action handed to it. ActionExecutor.execute adds the alias to
 * the Management set before submitting, so getAvailableActions lists an action even when its
 * execution later fails. Every Throwable from an action is caught and logged on the pool thread.
 * shutdown discards the pool, and the next execute builds a fresh one.
 */
package com.welmevio.framework.spec.actuator;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Runs actions away from the event dispatcher, and knows the actions run so far.
 */
public class ActuatorManager {

	private static final ClassLog log = ClassLogFactory.getLog("[ACTUATOR]");
	private static final ActuatorManager global = new ActuatorManager();

	private final ActionExecutor executor = new ActionExecutor();
	private final Management management = new Management();

	public static ActuatorManager getGlobal() {
		return global;
	}

	public ActionExecutor getActionExecutor() {
		return executor;
	}

	public Management getManagement() {
		return management;
	}

	public class Management {

		/**
		 * Sorted and free of duplicates; getAvailableActions copies it under the set's own lock,
		 * which iterating a synchronized collection requires.
		 */
		private final Collection<String> actions = Collections.synchronizedSet(new TreeSet<String>());

		/** The class aliases of the actions known to this manager. */
		public Collection<String> getAvailableActions() {
			synchronized (actions) {
				return new TreeSet<String>(actions);
			}
		}
	}

	public class ActionExecutor {

		private ExecutorService pool;

		/**
		 * Synchronized so concurrent first calls create one pool; daemon threads do not keep the
		 * JVM alive.
		 */
		private synchronized ExecutorService pool() {
			if (pool == null) {
				pool = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "ActionExecutor");
					t.setDaemon(true);
					return t;
				});
			}
			return pool;
		}

		/** Runs the action for the event on a pool thread; failures are logged. */
		public void execute(final ActuatorAction action, final ActuatorEvent event) {
			if (action == null) {
				return;
			}
			management.actions.add(ClassFactoryUtil.getJavaClassnameAlias(action));
			pool().execute(() -> {
				try {
					action.execute(event);
				} catch (Throwable t) {
					log.error("Action " + action.getID() + " failed on " + event + ": " + t.getMessage(), t);
				}
			});
		}

		public synchronized void shutdown() {
			if (pool != null) {
				// shutdownNow interrupts running actions and drops those still queued.
				pool.shutdownNow();
				pool = null;
			}
		}
	}
}
