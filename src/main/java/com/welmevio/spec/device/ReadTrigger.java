package com.welmevio.spec.device;

import java.util.List;

/**
 * Starts and stops the reads of a device on outside events (GPI lines, sensors).
 */
public interface ReadTrigger {

	/** What made the trigger fire. */
	public interface ReadTriggerEvent {

		public ReadTrigger getTrigger();
	}

	/** Told when a trigger fires or fails. */
	public interface ReadTriggerListener {

		public void notifyReadTrigger(List<ReadTriggerEvent> events);

		public void notifyReadTriggerError(ReadTriggerEvent event);
	}

	public String getId();

	public boolean isEnabled();

	public boolean isInError();

	public ReadTriggerConf getTriggerConf();

	public void setDevice(Device d);

	public void addListener(ReadTriggerListener listener);

	/** Whether the event starts a read. */
	public boolean startReading(ReadTriggerEvent event);

	public void start() throws TriggerException;

	public void stop();

	public void shutdown();
}
