/*
 * Keeps one DeviceRuntime per device id and decides whether a device is due for a read. onInit
 * fills the map from up to four configured device lists and sets aside a template entry.
 * getRuntimeForDevice later creates missing runtimes on demand, copying that template or using a
 * plain default. touchRead records read times, which shouldRead and pauseUntilNextSynchRead
 * compare against the cycle wait time of each runtime's controller mode.
 */
package com.welmevio.impl.device.runtime;

import com.welmevio.spec.device.ControllerMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.device.scheduler.DeviceRuntimeManagement;
import com.welmevio.util.DeviceUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

/**
 * DeviceRuntime management. Runtimes are loaded from the configured device
 * lists; an entry with the id ___ANY_DEVICE_ID___ serves as template for
 * devices without their own entry.
 */
public class DefaultDeviceRuntimeMgm extends InitializableBase implements
		DeviceRuntimeManagement {
	private final static ClassLog log = ClassLog.getClassLog("DeviceRuntime");
	/**
	 * Device id to runtime. onInit fills it and getRuntimeForDevice adds to it; nothing in this
	 * class removes entries.
	 */
	private Map<String, DeviceRuntime> runtimes;
	/**
	 * Stays null when no entry with the template id is configured.
	 */
	private DefaultDeviceRuntime anyDeviceRuntime;
	/**
	 * Returned by shouldRead for a device that has no runtime in the map; the default is true.
	 */
	private boolean allowEmptyConfig;
	/**
	 * Sleep in milliseconds between scans in pauseUntilNextSynchRead; the default is 150.
	 */
	private long internalPause;

	/**
	 * Default constructor
	 */
	public DefaultDeviceRuntimeMgm() {
		runtimes = new HashMap<String, DeviceRuntime>();
		anyDeviceRuntime = null;
	}

	@SuppressWarnings("unchecked")
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		allowEmptyConfig = ch.getBoolean("allowEmptyConfig", true);
		internalPause = ch.getLong("internalPause", 150);
		// The lists are read in this order. A later entry with the same id replaces an earlier
		// one, and if there are several template entries the last one read is kept.
		String[] ss = { "devices", "devicesx", "devicesy", "devicesz" };
		for (String s : ss) {
			List l = ch.getList(s, "device");

			if (l != null) {
				try {
					for (Iterator<Map> it = l.iterator(); it.hasNext();) {
						Map m = it.next();
						String deviceId = (String) m.get("id");
						// The whole entry map goes to the class factory, so the configured class
						// must be a DefaultDeviceRuntime or this cast throws.
						DefaultDeviceRuntime runtime = (DefaultDeviceRuntime) ClassFactoryManager
								.getGlobal().getInstance(m);
						if ("___ANY_DEVICE_ID___".equals(deviceId)) {
							runtime.setDeviceId(deviceId);
							anyDeviceRuntime = runtime;
						} else {
							runtime.setDeviceId(deviceId);
							runtimes.put(deviceId, runtime);
						}
					}
				} catch (Exception e) {
					log.error("onInit() error loading device runtime: "
							+ e.getMessage());
					if (log.isDebugEnabled())
						log.debug("", e);
				}
			}
		}
	}

	/**
	 * Only updates a runtime that is already in the map; an unknown device is logged and ignored,
	 * not created. The cast is needed because setLastRead is a protected member of
	 * DeviceRuntimeSupport.
	 */
	public void touchRead(Device device, long readTime) {
		DefaultDeviceRuntime ctx = (DefaultDeviceRuntime) runtimes.get(device
				.getID());
		if (!verifyContext(device, ctx, null))
			return;
		ctx.setLastRead(readTime);
	}

	public boolean shouldRead(Device device) {
		if (device == null)
			return false;

		DeviceRuntime ctx = runtimes.get(device.getID());

		// This check comes before the null-context check, so autonomous devices count as due even
		// without a runtime.
		if (RFIDOperationMode.AUTONOMOUS.equals(device.getEffectiveReadMode()
				.getMode())) {
			log.warn("shouldRead() asynch devices read autonomously");
			return true;
		}

		if (ctx == null) {
			log.warn("shouldRead() no runtime context found for device: "
					+ device.getID());
			return allowEmptyConfig;
		}

		if (ControllerMode.Mode.SYNCH.equals(ctx.getControllerMode().getMode())) {
			log.warn("shouldRead() devices handled synchronously are read on-demand");
			return true;
		}

		long cycleTime = ctx.getControllerMode().getAsynchCycleWaitTime();
		long lastRead = ctx.getLastRead();
		// DeviceRuntimeSupport starts lastRead at -1, so a runtime that touchRead has never
		// updated is always due.
		if (lastRead <= 0)
			return true;
		// Example: with lastRead 10000 and a cycle time of 5000, at 15000 the elapsed 5000 is not
		// greater, so the result is false; at 15001 it is true.
		return System.currentTimeMillis() - lastRead > cycleTime;
	}

	/**
	 * Returns false only for a missing runtime. A mode mismatch is just logged, and a null
	 * expectedMode skips the mode check.
	 */
	private boolean verifyContext(Device device, DeviceRuntime ctx,
			ControllerMode.Mode expectedMode) {
		if (ctx == null) {
			log.warn("verifyContext no runtime context found for device: "
					+ device.getID());
			return false;
		}
		if (expectedMode != null
				&& !ctx.getControllerMode().getMode().equals(expectedMode)) {
			log.warn("verifyContext runtime mode for device: " + device.getID()
					+ " is of type: " + ctx.getControllerMode()
					+ ". It should be of type: " + expectedMode);
		}
		return true;
	}

	/**
	 * Only devices already in the map are scanned. It returns at the first started SEQUENTIAL
	 * device that shouldRead accepts; otherwise it sleeps and rescans with no timeout, so only an
	 * interrupt during the sleep ends it early.
	 */
	public void pauseUntilNextSynchRead() throws InterruptedException {
		while (true) {
			for (String deviceid : runtimes.keySet()) {
				Device device = DeviceUtil.getDeviceByID(deviceid);
				if (device != null
						&& device.isStarted()
						&& RFIDOperationMode.SEQUENTIAL.equals(device
								.getEffectiveReadMode().getMode())
						&& shouldRead(device))
					return;
			}

			Thread.sleep(internalPause);
		}
	}

	public void shutdown() {
	}

	/**
	 * The new runtime is stored, so later calls return the same object. shouldRead and touchRead
	 * see a template-covered device only after this call has run for it.
	 */
	public DeviceRuntime getRuntimeForDevice(Device device) {
		DeviceRuntime dr = runtimes.get(device.getID());
		if (dr == null) {
			if (anyDeviceRuntime != null) {
				// The copy of the template runtime belongs to this device.
				DefaultDeviceRuntime copy = (DefaultDeviceRuntime) anyDeviceRuntime.copy();
				copy.setDeviceId(device.getID());
				runtimes.put(device.getID(), copy);
			} else {
				// onInit is not called on this instance, so priority, deviceNo, allowedQueuedScans
				// and estimatedPollTime stay 0. lastRead is -1 and the controller mode is the
				// transparent one set by the constructor.
				DefaultDeviceRuntime ddr = new DefaultDeviceRuntime();
				ddr.setDeviceId(device.getID());
				runtimes.put(device.getID(), ddr);
			}
			dr = runtimes.get(device.getID());
		}
		return dr;
	}

}
