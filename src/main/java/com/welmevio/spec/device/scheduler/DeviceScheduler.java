package com.welmevio.spec.device.scheduler;

import java.util.Calendar;

/**
 * Schedules the reads and the timed actions of the devices.
 */
public interface DeviceScheduler {

	public TaskScheduler getTaskScheduler();

	public TaskExecutor getTaskExecutor();

	public ReadTask createReadTask();

	public void scheduleAction(String deviceId, DeviceAction action, Calendar cal);

	public void clearActions(String deviceId);
}
