package net.ihg.util.concurrent;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A scheduled task that can be put off again (reset) or cancelled without an argument. The
 * scheduler hands it out when it schedules a task.
 */
public class ResettableScheduledFuture implements ScheduledFuture<Object> {

	private final ScheduledExecutorService executor;
	private final Runnable task;
	private final long delay;
	private final TimeUnit unit;
	private volatile ScheduledFuture<?> future;

	public ResettableScheduledFuture(ScheduledExecutorService executor, Runnable task, long delay, TimeUnit unit) {
		this.executor = executor;
		this.task = task;
		this.delay = delay;
		this.unit = unit;
		this.future = executor.schedule(task, delay, unit);
	}

	/** Starts the delay again; false if the task already ran or was cancelled. */
	public synchronized boolean reset() {
		if (!future.cancel(false)) return false;
		future = executor.schedule(task, delay, unit);
		return true;
	}

	/** Cancels the task unless it already started; true when it was cancelled. */
	public boolean cancel() {
		return cancel(false);
	}

	public synchronized boolean cancel(boolean mayInterrupt) {
		return future.cancel(mayInterrupt);
	}

	public boolean isCancelled() {
		return future.isCancelled();
	}

	public boolean isDone() {
		return future.isDone();
	}

	public Object get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	public Object get(long timeout, TimeUnit u) throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, u);
	}

	public long getDelay(TimeUnit u) {
		return future.getDelay(u);
	}

	public int compareTo(Delayed o) {
		return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
	}

	@Override
	public String toString() {
		return "ResettableScheduledFuture[" + task + ", " + delay + " " + unit + "]";
	}
}
