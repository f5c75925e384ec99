/*
 * Runs one-off DeviceActions at a given calendar time through the framework's Scheduler service.
 * The resulting futures are kept per device id so clearActions can cancel them. onInit also loads
 * the configured TaskScheduler and TaskExecutor and the class used for new read tasks, which
 * callers get through the getters and createReadTask.
 */
package com.welmevio.impl.device.scheduler;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.scheduler.DeviceAction;
import com.welmevio.spec.device.scheduler.DeviceScheduler;
import com.welmevio.spec.device.scheduler.ReadTask;
import com.welmevio.spec.device.scheduler.TaskExecutor;
import com.welmevio.spec.device.scheduler.TaskScheduler;
import com.welmevio.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.concurrent.ResettableScheduledFuture;
import net.ihg.util.log.ClassLog;

/**
 * DeviceScheduler implementation
 */
public class DefaultDeviceScheduler extends InitializableBase implements
		DeviceScheduler {
	private final static ClassLog log = ClassLog
			.getClassLog("DefaultDeviceScheduler");
	private TaskScheduler scheduler;
	private TaskExecutor executor;
	private String readTaskClassname;
	/**
	 * Futures per device id. They are accessed under a lock on the map and then on the list, and
	 * they stay there after firing until clearActions removes them.
	 */
	private Map<String, List<ResettableScheduledFuture>> actions;

	public DefaultDeviceScheduler() {
		actions = new HashMap<String, List<ResettableScheduledFuture>>();
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		scheduler = (TaskScheduler) ch.getObject("scheduler");
		executor = (TaskExecutor) ch.getObject("executor");
		// The tasks are DummyReadTasks unless another class is configured.
		readTaskClassname = ch.getString("readTaskClassname", DummyReadTask.class.getName());
	}

	public TaskScheduler getTaskScheduler() {
		return scheduler;
	}

	public TaskExecutor getTaskExecutor() {
		return executor;
	}

	/**
	 * Creates a new instance by class name on each call; nothing is cached.
	 */
	public ReadTask createReadTask() {
		return (ReadTask) ClassFactoryManager.getGlobal().getInstance(
				readTaskClassname);
	}

	@Override
	public void scheduleAction(final String deviceId, final DeviceAction action,
			Calendar cal) {
		final SchedulerService ss = (SchedulerService) ServiceManager
				.getGlobal().getService("Scheduler");
		// Without a Scheduler service the action is dropped silently and nothing is stored.
		if (ss == null)
			return;

		final Calendar now = Calendar.getInstance();
		now.setTime(new Date());

		// Example: a target 90500 ms ahead gives diff 90500, logged as 90 seconds by integer
		// division. A diff of exactly 0 is still scheduled.
		long diff = cal.getTimeInMillis() - now.getTimeInMillis();
		if (diff < 0L) {
			log.warn("Scheduled date " + cal.getTime()
					+ " is in the past. Aborting schedule");
			return;
		}

		// The map is locked before the list, in the same order clearActions uses.
		synchronized (actions) {
		List<ResettableScheduledFuture> l = actions.get(deviceId);
		if (l == null) {
			l = new ArrayList<ResettableScheduledFuture>();
			actions.put(deviceId, l);
		}

		synchronized (l) {
			log.info("Device[" + deviceId + "] scheduling action[" + action
					+ "] in " + (diff / 1000) + " seconds");
			SchedulerServiceCallback ssc = new SchedulerServiceCallback() {

				@Override
				public boolean callback() {
					// The device is looked up when the callback fires, so a device that was
					// removed in the meantime aborts the action and returns false.
					Device d = DeviceUtil.getDeviceByID(deviceId);
					if (d == null) {
						log.warn("Device[" + deviceId
								+ "] does not exist. DeviceAction execution aborted.");
						return false;
					}

					try {
						action.execute(deviceId);
					} catch (DeviceException e) {
						log.error("Error executing DeviceAction to device: "
								+ deviceId);
					}
					return true;
				}

				@Override
				public String getName() {
					return null;
				}
			};
			// The cast relies on the Scheduler service returning a ResettableScheduledFuture.
			ResettableScheduledFuture future = (ResettableScheduledFuture) ss
					.scheduleTask(ssc, diff, TimeUnit.MILLISECONDS);
			l.add(future);
		}
		}
	}

	@Override
	public void clearActions(String deviceId) {
		synchronized (actions) {
		if (actions.containsKey(deviceId)) {
			List<ResettableScheduledFuture> l = actions.get(deviceId);
			synchronized (l) {
				for (ResettableScheduledFuture f : l) {
					// cancel returns false for futures that already ran or were cancelled, so only
					// successful cancellations are logged. The whole list is removed in either
					// case.
					if (f.cancel()) {
						log.info("Device[" + deviceId
								+ "] clearead scheduled action: " + f);
					}
				}
			}
			actions.remove(deviceId);
		}
		}
	}
}
