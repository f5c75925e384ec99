package com.welmevio.impl.device.scheduler;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.device.scheduler.TaskScheduler;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

/**
 * TaskScheduler partial implementation
 */
public abstract class TaskSchedulerSupport extends InitializableBase implements
		TaskScheduler {
	/**
	 * Keyed by the Device object, so a device's equals and hashCode decide which entry is
	 * replaced.
	 */
	protected Map<Device, DeviceRuntime> runtimes;
	protected int timeSlotLength;

	public TaskSchedulerSupport() {
		runtimes = new HashMap<Device, DeviceRuntime>();
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		timeSlotLength = ch.getInt("timeSlotLength", 10);
	}

	/**
	 * @return the configured time slot length
	 */
	public int getTimesSlotLength() {
		return timeSlotLength;
	}

	/**
	 * Registers the device together with the runtime obtained from the
	 * runtime manager
	 */
	@Override
	public void addDevice(Device d) {
		// Takes the runtime from the runtime manager, so the scheduler and the manager hold the
		// same instance. Adding a device again replaces its entry.
		runtimes.put(d, DeviceManager.getGlobal().getDeviceRuntime()
				.getRuntimeForDevice(d));
	}

	/**
	 * Removes a device and its runtime from the scheduler
	 * 
	 * @param d
	 *            to be removed
	 */
	public void removeDevice(Device d) {
		// Only the scheduler's entry is dropped; the runtime manager keeps its runtime.
		runtimes.remove(d);
	}
}
