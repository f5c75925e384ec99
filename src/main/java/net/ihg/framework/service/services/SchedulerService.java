/*
 * Runs callbacks and callables on one shared daemon thread pool of poolSize threads. Every
 * scheduling method goes through executor(), which creates the pool on first use unless stop() has
 * run. stop shuts the pool down and discards its tasks, and later requests return null until
 * start() clears the flag. A periodic callback ends itself by returning false; a thrown error is
 * logged and treated as "keep repeating".
 */
package net.ihg.framework.service.services;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ihg.impl.services.AbstractService;

/**
 * The shared scheduler ("Scheduler"). Tasks are accepted from creation on; stop() cancels them
 * and later requests return null until start() runs again. Setting: "poolSize" (default 8).
 */
public class SchedulerService extends AbstractService {

	private int poolSize = 8;
	private ScheduledThreadPoolExecutor executor;
	private boolean stopped;
	private final AtomicInteger threads = new AtomicInteger();

	public void onInit() {
		super.onInit();
		// poolSize only affects a pool created after this point; a pool created earlier keeps its
		// size.
		poolSize = getConfigurationHelper().getInt("poolSize", poolSize);
	}

	public synchronized void start() {
		stopped = false;
		executor();
		super.start();
	}

	public synchronized void stop() {
		stopped = true;
		if (executor != null) {
			// shutdownNow interrupts running tasks and drops queued ones; clearing the field lets
			// start() build a fresh pool.
			executor.shutdownNow();
			executor = null;
		}
		super.stop();
	}

	private synchronized ScheduledThreadPoolExecutor executor() {
		if (executor == null && !stopped) {
			ThreadFactory tf = r -> {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setName("Scheduler-" + threads.incrementAndGet());
				t.setDaemon(true);
				return t;
			};
			executor = new ScheduledThreadPoolExecutor(poolSize, tf);
			// Cancelled tasks leave the queue at once instead of staying until they are due.
			executor.setRemoveOnCancelPolicy(true);
		}
		return executor;
	}

	public ScheduledFuture<?> scheduleTask(final SchedulerServiceCallback cb, long delay, TimeUnit unit) {
		// Routed through run, so a failing callback is logged, and the callback's boolean becomes
		// the future's value.
		return scheduleTask(() -> run(cb), delay, unit);
	}

	public <T> ScheduledFuture<T> scheduleTask(Callable<T> task, long delay, TimeUnit unit) {
		ScheduledThreadPoolExecutor ex = executor();
		if (ex == null) {
			return null;
		}
		try {
			return ex.schedule(task, delay, unit);
		} catch (RejectedExecutionException e) {
			return null;
		}
	}

	public ScheduledFuture<?> scheduleTaskAtFixedRate(SchedulerServiceCallback cb, long initialDelay, long period, TimeUnit unit) {
		return repeat(cb, initialDelay, period, unit, true);
	}

	public ScheduledFuture<?> scheduleTaskWithFixedDelay(SchedulerServiceCallback cb, long initialDelay, long delay, TimeUnit unit) {
		return repeat(cb, initialDelay, delay, unit, false);
	}

	private ScheduledFuture<?> repeat(final SchedulerServiceCallback cb, long initialDelay, long period, TimeUnit unit, boolean fixedRate) {
		ScheduledThreadPoolExecutor ex = executor();
		if (ex == null) {
			return null;
		}
		// The array lets the task reach its own future, which exists only once scheduling returns.
		// A first run with zero delay can start before that, so it waits on the array until the
		// future is stored.
		final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
		Runnable r = () -> {
			if (!run(cb)) {
				// the callback asked to stop repeating
				synchronized (self) {
					while (self[0] == null) {
						try {
							self.wait();
						} catch (InterruptedException e) {
							// An interrupted wait, as shutdownNow causes, returns without
							// cancelling.
							return;
						}
					}
				}
				// cancel(false) lets the current run finish and prevents any further run.
				self[0].cancel(false);
			}
		};
		try {
			ScheduledFuture<?> f = fixedRate ? ex.scheduleAtFixedRate(r, initialDelay, period, unit) : ex.scheduleWithFixedDelay(r, initialDelay, period, unit);
			synchronized (self) {
				self[0] = f;
				self.notifyAll();
			}
			return f;
		} catch (RejectedExecutionException e) {
			return null;
		}
	}

	private boolean run(SchedulerServiceCallback cb) {
		try {
			return cb.callback();
		} catch (Throwable t) {
			log.error("Scheduler task " + cb.getName() + " failed: " + t.getMessage(), t);
			// Returning true keeps a periodic task scheduled after an exception.
			return true;
		}
	}
}
