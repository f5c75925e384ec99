package com.welmevio.spec.device.scheduler;

import java.util.Queue;

import com.welmevio.spec.device.Device;

/**
 * The devices to read in one slot, by priority.
 */
public interface ReadTask {

	/** A device with the priority of its read. */
	public interface PriorityDevice {

		public int getPriority();

		public Device getDevice();
	}

	public void addDevice(Device d, int priority);

	public Queue<PriorityDevice> getDevices();

	/** Slots to wait before the next task. */
	public int waitSlots();

	public void setWaitSlots(int waitSlots);
}
