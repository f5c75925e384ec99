/*
 * Holds one registered specification with its callback and parsed schedules; CronManager stores
 * the pending ScheduledFuture and the removed flag here, both volatile because the manager's pool
 * threads read them.
 */
package net.ihg.util.cron;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

/** One registered specification and its callback; the key to remove it. */
public class CronHandler {

	private final String specification;
	private final CronCallback callback;
	final List<CronManager.Schedule> schedules;
	volatile ScheduledFuture<?> future;
	/**
	 * Once set, fire() and schedule() neither run nor reschedule this handler.
	 */
	volatile boolean removed;

	CronHandler(String specification, CronCallback callback, List<CronManager.Schedule> schedules) {
		this.specification = specification;
		this.callback = callback;
		this.schedules = schedules;
	}

	public String getSpecification() {
		return specification;
	}

	public CronCallback getCallback() {
		return callback;
	}

	@Override
	public String toString() {
		return "CronHandler[" + specification + "]";
	}
}
