package com.welmevio.spec.device.scheduler;

import com.welmevio.spec.device.ControllerMode;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * How the controller runs one device: its controller mode, priority and polling.
 */
public interface DeviceRuntime extends XMLMarshallable {

	public ControllerMode getControllerMode();

	public long getLastRead();

	public int getPriority();

	/** How many operations may wait for the device. */
	public int allowQueuedOps();

	public long getEstimatedPollTime();

	public String getCronSpec();
}
