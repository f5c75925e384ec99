package net.ihg.framework.service.services;

/**
 * A task for the SchedulerService. For a periodic task, returning false from callback() ends the
 * repetition.
 */
public interface SchedulerServiceCallback {

	String getName();

	boolean callback();
}
