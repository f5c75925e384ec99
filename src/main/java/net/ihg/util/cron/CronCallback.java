package net.ihg.util.cron;

/** Work run by the CronManager on every firing of its specification. */
public interface CronCallback {

	/** Runs one firing; the result tells whether the work was done (it does not cancel the schedule). */
	boolean callback(CronHandler handler);
}
