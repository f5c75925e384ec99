/*
 * Holds one device's scheduling settings and its last read time. The settings come either from
 * configuration in onInit or from an XMap in fromXMap, and toXMap writes them back out. Both
 * loading paths limit queued scans to 0..10 and the poll estimate to -1..999999 through
 * MathUtil.limit. The device itself is not stored; getDevice, getEstimatedPollTime and
 * getAliveStatus look it up by deviceId on each call. Loading from an XMap also resets or clears
 * the device's running cron whenever a device controller instance exists.
 */
package com.welmevio.impl.device.runtime;

import com.welmevio.spec.device.ControllerMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.MathUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Implementation supporting a simple data structure holding the last time a
 * device was read, estimated execution times of read operations and priority
 */
public abstract class DeviceRuntimeSupport extends InitializableBase implements
		DeviceRuntime {
	/**
	 * The minimum of -1 is also the onInit default, so an unset poll time passes the limit and
	 * getEstimatedPollTime uses the device's own estimate instead.
	 */
	private static final long POLL_TIME_MIN = -1;
	private static final long POLL_TIME_MAX = 999999;
	/**
	 * Example: a configured value of 25 becomes 10, and -3 becomes 0.
	 */
	private static final int QUEUED_SCANS_MIN = 0;
	private static final int QUEUED_SCANS_MAX = 10;

	protected String deviceId;
	protected int deviceNo;
	/**
	 * Time in milliseconds as passed to setLastRead; -1 means the device has never been read.
	 */
	protected long lastRead;
	protected int priority;
	protected int allowedQueuedScans;
	protected long estimatedPollTime;
	protected boolean doNotMonitor;
	protected RFIDReadMode readMode;
	protected ControllerMode controllerMode;
	protected String cronSpec;

	public DeviceRuntimeSupport() {
		super();
		// Starting at -1 makes DefaultDeviceRuntimeMgm.shouldRead treat a fresh runtime as due at
		// once.
		lastRead = -1;
	}

	/**
	 * Defaults when a key is absent: priority 3, no queued scans, poll time -1, monitoring on,
	 * deviceNo -1. readMode and lastRead are not set from configuration.
	 */
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		priority = ch.getInt("priority", 3);
		allowedQueuedScans = MathUtil
				.limit(ch.getInt("allowedQueuedScans", QUEUED_SCANS_MIN),
						QUEUED_SCANS_MIN, QUEUED_SCANS_MAX);
		estimatedPollTime = MathUtil.limit(
				ch.getLong("estimatedPollTime", POLL_TIME_MIN), POLL_TIME_MIN,
				POLL_TIME_MAX);
		doNotMonitor = ch.getBoolean("doNotMonitor", false);
		deviceNo = ch.getInt("deviceNo", -1);
		controllerMode = (ControllerMode) ch.getObject("controllerMode");
		cronSpec = ch.getString("cronSpec");
	}

	protected void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public ControllerMode getControllerMode() {
		return controllerMode;
	}

	/**
	 * Looked up by id on every call, so it follows the current deviceId, including one set by
	 * fromXMap.
	 */
	public Device getDevice() {
		return DeviceUtil.getDeviceByID(deviceId);
	}

	public int getDeviceNo() {
		return deviceNo;
	}

	@Override
	public long getLastRead() {
		return lastRead;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public int allowQueuedOps() {
		return allowedQueuedScans;
	}

	// non-positive configured values fall back to the device's estimated read time
	@Override
	public long getEstimatedPollTime() {
		return estimatedPollTime <= 0 ? DeviceUtil
				.getEstimatedReadTime(getDevice()) : estimatedPollTime;
	}

	public boolean doNotMonitor() {
		return doNotMonitor;
	}

	protected void setLastRead(long lastRead) {
		this.lastRead = lastRead;
	}

	/**
	 * Asks the global device monitor for the current status of this runtime's device.
	 */
	public DeviceMonitor.AliveStatus getAliveStatus() {
		return DeviceManager.getGlobal().getMonitor()
				.getStatusForDevice(getDevice());
	}

	@Override
	public String getCronSpec() {
		return cronSpec;
	}

	@Override
	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil
				.getJavaClassnameAlias(getClass().getName()));
		XMLMarshallableUtil.setString(m, "deviceId", deviceId);
		XMLMarshallableUtil.setString(m, "cronSpec", cronSpec);
		XMLMarshallableUtil.setBoolean(m, "doNotMonitor", doNotMonitor);
		XMLMarshallableUtil.setInt(m, "priority", priority);
		XMLMarshallableUtil
				.setInt(m, "allowedQueuedScans", allowedQueuedScans);
		XMLMarshallableUtil.setInt(m, "deviceNo", deviceNo);
		XMLMarshallableUtil.setLong(m, "estimatedPollTime", estimatedPollTime);
		XMLMarshallableUtil.setObject(m, "controllerMode", controllerMode);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		deviceId = XMLMarshallableUtil.getString(m, "deviceId");
		cronSpec = XMLMarshallableUtil.getString(m, "cronSpec");
		doNotMonitor = XMLMarshallableUtil.getBoolean(m, "doNotMonitor");
		priority = XMLMarshallableUtil.getInt(m, "priority", 0);
		allowedQueuedScans = MathUtil
				.limit(XMLMarshallableUtil.getInt(m, "allowedQueuedScans"),
						QUEUED_SCANS_MIN, QUEUED_SCANS_MAX);
		estimatedPollTime = MathUtil.limit(
				XMLMarshallableUtil.getLong(m, "estimatedPollTime"),
				POLL_TIME_MIN, POLL_TIME_MAX);
		controllerMode = (ControllerMode) XMLMarshallableUtil.getObject(m,
				"controllerMode");
		deviceNo = XMLMarshallableUtil.getInt(m, "deviceNo", -1);
		DeviceController dc = ControllerManager.getDeviceInstance();
		// controllerMode is dereferenced here, so when a controller exists the map must contain a
		// controllerMode, which verify checks. keepRunning selects resetRunningCron(device, true);
		// otherwise clearRunningCron is called.
		if (dc != null) { // reset or clear the running cron of the device
			if (controllerMode.keepRunning()) {
				dc.resetRunningCron(getDevice(), true);
			} else {
				dc.clearRunningCron(getDevice());
			}
		}
	}

	public void addHiddenAttribute(String att) {
	}

	public void addHiddenAttributes(Collection<String> atts) {
	}

	/**
	 * Signals a missing controllerMode with a RuntimeException carrying a code string, not with
	 * the declared InvalidFormatException.
	 */
	public void verify(Map m) throws InvalidFormatException {
		if (XMLMarshallableUtil.getObject(m, "controllerMode") == null)
			throw new RuntimeException("CONTROLLER_MODE_NOT_DEFINED");
	}
}
