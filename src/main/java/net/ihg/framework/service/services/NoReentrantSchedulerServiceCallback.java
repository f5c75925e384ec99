package net.ihg.framework.service.services;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A callback that never runs twice at the same time: a run that finds the previous one still
 * active is skipped and returns false.
 */
public abstract class NoReentrantSchedulerServiceCallback implements SchedulerServiceCallback {

	private final AtomicBoolean inside = new AtomicBoolean();

	public final boolean callback() {
		if (!inside.compareAndSet(false, true)) {
			return false;
		}
		try {
			return callbackNR();
		} finally {
			inside.set(false);
		}
	}

	public abstract boolean callbackNR();
}
