/*
 * Runs a wrapped slave action only while a device, named by deviceId, is reported RUNNING by the
 * global device monitor. onInit or fromXMap sets deviceId, status and slave. If status cannot be
 * parsed into a RunStatus, execute always returns null. Expected duration, running context, stop,
 * compatibility and verification are passed to the slave, with fixed fallbacks when there is none.
 */
package com.welmevio.device.impl.action;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.reader.impl.action.ActionSupport;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.DeviceMonitor.RunningStatus.RunStatus;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DeviceStatusMonitorAction extends ActionSupport {

	/**
	 * The wrapped action run when the device check passes; it may be null, and every delegating
	 * method has a fallback for that.
	 */
	protected ActuatorAction slave;

	private String deviceId;

	private RunStatus status;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		this.deviceId = ch.getString("deviceId");
		String tmp = ch.getString("status");
		this.slave = (ActuatorAction) ch.getObject("slave");

		// An unknown status string leaves status null, which execute treats as disabled, so the
		// valid names are logged to help correct the configuration.
		this.status = EnumUtil.getEnumForString(RunStatus.class, tmp);
		if (this.status == null) {
			log.error("Unable to parse Device status from: " + tmp);
			log.error("Available Device status are: "
							+ EnumUtil.toList(RunStatus.class));
		}
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "deviceId", deviceId);
		XMLMarshallableUtil.setEnum(m, "status", status);
		XMLMarshallableUtil.setObject(m, "slave", slave);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		this.deviceId = XMLMarshallableUtil.getString(m, "deviceId");
		this.slave = (ActuatorAction) XMLMarshallableUtil
				.getObject(m, "slave");
		this.status = XMLMarshallableUtil.getEnum(m, "status",
				RunStatus.class);
	}

	public ActionFuture execute(ActuatorEvent event) {
		// The configured status only decides whether execution is enabled; the device check below
		// compares against RUNNING.
		if (this.status == null)
			return null;

		Device d = DeviceManager.getGlobal().getManagement().getDeviceForID(
				deviceId);
		// An unknown device ID makes execution a no-op that returns null.
		if (d != null) {
			DeviceMonitor mnt = DeviceManager.getGlobal().getMonitor();
			if (RunStatus.RUNNING.equals(mnt.getRunningMode(d).getStatus())) {
				if (this.slave != null)
					return this.slave.execute(event);
			}
		}
		return null;
	}

	@Override
	public long getExpectedDuration() {
		// With no slave, a duration of 10 is assumed.
		return slave != null ? slave.getExpectedDuration() : 10;
	}

	@Override
	public long getRunningContext(ActuatorEvent event) {
		// Addition binds tighter than the shift, so the sum is shifted: a hash of 1 and a slave
		// context of 2 give (1 + 2) << 32.
		return this.deviceId.hashCode()
				+ (slave != null ? slave.getRunningContext(event) : 0) << 32;
	}

	@Override
	public void stop() {
		if (this.slave != null)
			this.slave.stop();
	}

	@Override
	public boolean isCompatible(EventBaseType type) {
		// With no slave every event type is accepted.
		return this.slave != null ? this.slave.isCompatible(type) : true;
	}

	public void verify(Map xmap, Map<String, Object> ctx)
			throws ActuatorException {
		// With no slave verification always passes.
		if (slave != null)
			slave.verify(xmap, ctx);
	}

	public String toString() {
		return "DeviceStatusMonitorAction device: " + deviceId;
	}
}
