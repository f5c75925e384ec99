/*
 * Turns a push button on one GPI line into device control. A short press toggles the device
 * between started and stopped, and a held press runs a scheduled task that switches the read mode
 * or the device mode. notify is synchronized: a press schedules the task after longPulseDuration
 * ms, and a release before then cancels it. Short toggles are debounced by a void period. In
 * defaultMode, presses are only logged.
 */
package com.welmevio.device.impl.event;

import com.welmevio.framework.impl.actuator.EventListenerSupport;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public class ChangeModeListener extends EventListenerSupport {

    private static final ClassLog log = ClassLog.getClassLog("[ChangeModeListener]");

    /**
     * Checked before changeDevMode, so when both are set only the read mode changes.
     */
    private boolean changeReadMode;

    private boolean changeDevMode;

    private int gpiLine;

    private boolean changeOnLow;

    private int shortMaxDuration;

    private boolean defaultMode = false;

    /**
     * Null unless configured. Each name must match an RFIDOperationMode constant exactly, because
     * valueOf throws on any other name and that exception leaves onInit.
     */
    private List<RFIDOperationMode> allowedReadModes = null;

    private List<String> allowedDeviceModes = null;

    private ChangeLedColour scheduledTask = null;

    private SchedulerService executor;

    /**
     * nanoTime of the last start/stop attempt, whether or not it succeeded.
     */
    private long lastStartStopOp = 0;

    private long voidPeriodNanos;

    private long longPulseDuration;

    @Override
    public void onInit() {
	super.onInit();

	ConfigurationHelper ch = getConfigurationHelper();

	changeReadMode = ch.getBoolean("changeReadMode", true);
	String tmp = ch.getString("allowedReadModes", null);
	defaultMode = ch.getBoolean("defaultMode", false);
	if (ObjectHelper.isNotVoid(tmp)) {
	    List<String> l = StringUtil.toList(tmp, ",");
	    if (l != null && l.size() > 0) {
		allowedReadModes = new ArrayList<RFIDOperationMode>();
		for (String s : l) {
		    RFIDOperationMode m = RFIDOperationMode.valueOf(s);
		    if (m != null) {
			allowedReadModes.add(m);
		    }
		}
	    }
	}

	changeDevMode = ch.getBoolean("changeDevMode", false);
	tmp = ch.getString("allowedDeviceModes", null);

	if (ObjectHelper.isNotVoid(tmp)) {
	    allowedDeviceModes = StringUtil.toList(tmp, ",");
	}

	changeOnLow = ch.getBoolean("changeOnLow", true);

	// With the default 0, no GPI event matches, and notify logs the invalid line at most once an
	// hour.
	gpiLine = ch.getInt("gpiLine", 0);

	shortMaxDuration = ch.getInt("shortMaxDuration", 1000);
	longPulseDuration = ch.getInt("longPulseDuration", 2000);

	// The scheduler is looked up only here; in defaultMode a press returns before it would be
	// used.
	if (!defaultMode) {
	    executor = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
	}

	voidPeriodNanos = TimeUnit.MILLISECONDS.toNanos(ch.getInt("voidPeriodMs", 1500));
    }

    public synchronized void notify(EventBase event) {

	if (gpiLine <= 0 && LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "II", 3600000)) {
	    log.info("Invalid GPI line: " + gpiLine);
	}

	if (!(event instanceof GPIEvent)) {
	    return;
	}

	GPIEvent gpi = (GPIEvent) event;

	if (gpi.getLine() != gpiLine) {
	    return;
	}

	String id = gpi.getDeviceId();
	if (id == null) {
	    if (LogUtil.shouldLogWithTimeFrequency("DEV+" + id, 36000000L)) {
		log.warn("No device defined in event: " + gpi);
	    }
	    return;
	}
	Device device = DeviceUtil.getDeviceByID(id);
	if (device == null) {
	    if (LogUtil.shouldLogWithTimeFrequency("DEV2+" + id, 36000000L)) {
		log.warn("No device defined in event: " + gpi);
	    }
	    return;
	}

	// With changeOnLow true, a low-to-high edge is the press and a high-to-low edge the release;
	// false swaps them.
	if ((gpi.isLowToHigh() && changeOnLow) || (!gpi.isLowToHigh() && !changeOnLow)) {// PRESSED

	    log.info("Button pressed");

	    if (defaultMode)
		return;

	    // A new press cancels any pending task, so only the latest press can fire.
	    if (scheduledTask != null) {
		scheduledTask.cancel();
	    }
	    scheduledTask = new ChangeLedColour(gpi);
	    executor.scheduleTask(scheduledTask, longPulseDuration, TimeUnit.MILLISECONDS);

	    return;
	} else if ((gpi.isHighToLow() && changeOnLow) || (gpi.isLowToHigh() && !changeOnLow)) {// RELEASED

	    log.info("Button released. Pulse duration[" + (gpi.getPulseDuration() <= shortMaxDuration ? "short" : "long")
		    + "]: " + gpi.getPulseDuration() + " ms.");

	    // A pulse equal to shortMaxDuration counts as short. A release before longPulseDuration
	    // cancels the pending task; long presses are handled by the scheduled task.
	    if (scheduledTask != null && gpi.getPulseDuration() < longPulseDuration) {
		scheduledTask.cancel();
	    }
	    // With the defaults 1000/2000, an 800 ms release cancels the task and toggles the device;
	    // 1500 ms cancels and does nothing more; at 2500 ms the task has already run at 2000.
	    if (gpi.getPulseDuration() <= shortMaxDuration) {
		// short pulse

		log.info("Short pulse detected");

		if (scheduledTask != null) {
		    scheduledTask.cancel();
		}

		long now = System.nanoTime();
		// With a 1500 ms void period, a second short press one second after a toggle is skipped.
		if (now - lastStartStopOp < voidPeriodNanos) {
		    log.info("Skipped operation.");
		    return;
		}

		try {
		    if (device.isStarted()) {
			device.stop();
			log.info("Device stopped.");
		    } else {
			device.start();
			log.info("Device started.");
		    }

		    return;
		} catch (IOException e) {
		    log.warn("Error starting/stopping mode.", e);
		} catch (DeviceException e) {
		    log.warn("Error starting/stopping mode.", e);
		} finally {
		    // Also runs after the successful return, so both success and failure restart the void
		    // period.
		    lastStartStopOp = System.nanoTime();
		}
	    }
	}

    }

    /**
     * Long-press action. The cancel flag is checked only when the task starts, so cancelling has
     * no effect once call is running.
     */
    private class ChangeLedColour implements Callable<Void> {

	private GPIEvent event;

	private volatile boolean isCancelled = false;

	public ChangeLedColour(GPIEvent event) {
	    this.event = event;
	}

	public void cancel() {
	    this.isCancelled = true;
	}

	@Override
	public Void call() throws Exception {
	    if (isCancelled)
		return null;

	    log.info("Long pulse detected");
	    try {

		// The device is looked up again when the task fires, not when the button was pressed.
		Device d = DeviceUtil.getDeviceByID(event.getDeviceId());

		if (changeReadMode) {
		    DeviceUtil.switchReadMode(d, allowedReadModes);
		    log.info("Changed read mode to: " + d.getActiveReadMode());
		} else if (changeDevMode) {
		    DeviceUtil.switchDeviceMode(d, allowedDeviceModes);
		    log.info("Changed read mode to: " + d.getActiveDeviceMode());
		}

	    } catch (IOException e) {
		log.warn("Error changing device mode.", e);
	    } catch (DeviceException e) {
		log.warn("Error changing device mode.", e);
	    }
	    return null;
	}

    }
}
