/*
 * Polls each registered directory on a fixed-delay scheduler task and reports the regular files
 * that appeared, changed their last-modified time or vanished since the previous scan. onInit
 * reads the poll period from configuration, start schedules one task through the "Scheduler"
 * service that calls scan for every entry of monitors, and stop cancels that task. Each Monitor
 * keeps its own snapshot of file to modification time, which scan compares with a fresh listing
 * and then replaces. Runtime exceptions from listeners are logged in notify, so the scan goes on
 * to the remaining files.
 */
package com.welmevio.framework.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.welmevio.framework.spec.FileListener;
import com.welmevio.framework.spec.FileListener.FileChangeEvent.EventType;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.impl.services.AbstractService;

/**
 * The "FileMonitorService": polls the monitored directories every "period" ms (default 1000) and
 * tells their listeners which files were added, modified or removed. Files present when the
 * monitoring starts are reported as added.
 */
public class FileMonitorService extends AbstractService {

	/**
	 * Used as both the initial delay and the delay between scans, so onInit must run before start
	 * for a configured value to apply.
	 */
	private long period = 1000L;
	/**
	 * Registering a directory again replaces its Monitor and empty snapshot, so its current files
	 * are reported as added once more.
	 */
	private final Map<File, Monitor> monitors = new ConcurrentHashMap<File, Monitor>();
	private ScheduledFuture<?> task;

	private static class Monitor {
		final FileListener listener;
		final Map<File, Long> known = new HashMap<File, Long>();

		Monitor(FileListener listener) {
			this.listener = listener;
		}
	}

	public void onInit() {
		super.onInit();
		period = getConfigurationHelper().getLong("period", period);
	}

	public void monitorFile(File directory, FileListener listener) {
		monitors.put(directory, new Monitor(listener));
	}

	public synchronized void start() {
		// A second start while a task exists schedules nothing new.
		if (task == null) {
			SchedulerService ss = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
			task = ss.scheduleTaskWithFixedDelay(new SchedulerServiceCallback() {
				public String getName() {
					return "FileMonitorService";
				}

				public boolean callback() {
					for (Map.Entry<File, Monitor> e : monitors.entrySet()) {
						scan(e.getKey(), e.getValue());
					}
					return true;
				}
			}, period, period, TimeUnit.MILLISECONDS);
		}
		super.start();
	}

	public synchronized void stop() {
		if (task != null) {
			// With false, a scan already running is allowed to finish.
			task.cancel(false);
			task = null;
		}
		super.stop();
	}

	private void scan(File dir, Monitor m) {
		// listFiles gives null when the directory is missing or unreadable; the snapshot then
		// stays empty and every known file is reported removed.
		File[] files = dir.listFiles(File::isFile);
		Map<File, Long> now = new HashMap<File, Long>();
		if (files != null) {
			for (File f : files) {
				now.put(f, f.lastModified());
			}
		}
		// Example: known {a=100, b=200}, listing {a=100, b=250, c=300}: b is modified, c is added,
		// a is silent.
		for (Map.Entry<File, Long> e : now.entrySet()) {
			Long before = m.known.get(e.getKey());
			if (before == null) {
				notify(m, EventType.FILE_ADDED, e.getKey());
			} else if (!before.equals(e.getValue())) {
				notify(m, EventType.FILE_MODIFIED, e.getKey());
			}
		}
		for (File f : m.known.keySet()) {
			if (!now.containsKey(f)) {
				notify(m, EventType.FILE_REMOVED, f);
			}
		}
		// Replacing the snapshot after notifying means each change is reported once.
		m.known.clear();
		m.known.putAll(now);
	}

	private void notify(Monitor m, EventType type, File f) {
		try {
			m.listener.onFileChange(new FileListener.FileChangeEvent(type, f));
		} catch (RuntimeException e) {
			log.error("File listener failed on " + f + ": " + e.getMessage(), e);
		}
	}
}
