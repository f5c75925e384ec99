package net.ihg.util;

import java.util.concurrent.atomic.AtomicBoolean;

import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;

/**
 * A configurable cron callback that never runs twice at once: a firing that comes while the
 * previous one still runs is skipped (and returns false).
 */
public abstract class NoReentryCronCallback extends InitializableBase implements CronCallback {

	private final AtomicBoolean running = new AtomicBoolean();

	public boolean callback(CronHandler handler) {
		if (!running.compareAndSet(false, true)) return false;
		try {
			return callbackNR(handler);
		} finally {
			running.set(false);
		}
	}

	public abstract boolean callbackNR(CronHandler handler);
}
