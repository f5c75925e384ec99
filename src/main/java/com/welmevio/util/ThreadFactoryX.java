/*
 * Builds threads from settings chained through the setters, each of which returns the factory so
 * calls can be strung together. Once finishConfig() has run, every setter throws
 * IllegalStateException, so all settings must be made before the factory is handed out.
 * newThread() turns the current settings into a started-ready thread, and the atomic counter gives
 * each concurrent caller a distinct number.
 */
package com.welmevio.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A configurable ThreadFactory: name pattern, priority, stack size, daemon flag, and optionally
 * runnables wrapped to log what they throw.
 */
public class ThreadFactoryX implements ThreadFactory {

	private final AtomicInteger counter = new AtomicInteger();
	private int priority = Thread.NORM_PRIORITY;
	private long stackSize;
	private boolean wrapRunnable;
	private String pattern = "thread";
	private boolean appendCounter = true;
	private boolean daemon;
	/**
	 * Set by finishConfig(), which does not call check() itself, so calling it twice is harmless.
	 */
	private boolean configured;

	private void check() {
		if (configured)
			throw new IllegalStateException("ThreadFactoryX already configured");
	}

	public ThreadFactoryX priority(int priority) {
		check();
		// Clamps into Thread.MIN_PRIORITY..MAX_PRIORITY (1..10): 15 becomes 10 and 0 becomes 1, so
		// setPriority() in newThread() never sees an out-of-range value.
		this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
		return this;
	}

	/** 0: the JVM default. */
	public ThreadFactoryX stackSize(long stackSize) {
		check();
		this.stackSize = stackSize;
		return this;
	}

	public ThreadFactoryX wrapRunnable(boolean wrap) {
		check();
		this.wrapRunnable = wrap;
		return this;
	}

	/** Thread names: the pattern, followed by "-n" when appendCounter. */
	public ThreadFactoryX pattern(String pattern, boolean appendCounter) {
		check();
		this.pattern = pattern;
		this.appendCounter = appendCounter;
		return this;
	}

	public ThreadFactoryX daemon(boolean daemon) {
		check();
		this.daemon = daemon;
		return this;
	}

	public ThreadFactory finishConfig() {
		configured = true;
		return this;
	}

	public Thread newThread(final Runnable r) {
		Runnable run = r;
		if (wrapRunnable) {
			// Logs the thread name and stack trace, then rethrows, so the thread still dies and
			// any uncaught-exception handler still runs.
			run = () -> {
				try {
					r.run();
				} catch (RuntimeException | Error e) {
					System.err.println(Thread.currentThread().getName() + " died: " + e);
					e.printStackTrace();
					throw e;
				}
			};
		}
		// The counter is incremented before use and only when appendCounter is set, so names run
		// pattern-1, pattern-2 and so on.
		String name = appendCounter ? pattern + "-" + counter.incrementAndGet() : pattern;
		// A null group makes the thread join the creating thread's group; the JVM may ignore a
		// nonzero stack size.
		Thread t = new Thread(null, run, name, stackSize);
		t.setPriority(priority);
		t.setDaemon(daemon);
		return t;
	}
}
