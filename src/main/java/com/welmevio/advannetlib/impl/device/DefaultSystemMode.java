/*
 * Keeps a system mode's device modes and which one is active, and pushes a chosen mode to the
 * device's server. fromXMap builds the modes through the server instance's factory and picks the
 * active one from defaultMode, falling back to the first mode loaded. setActiveDeviceMode hands
 * over to updateServer, which checks the mode and the device status, records the mode as active,
 * then writes its id, read mode, read-mode xmap and actuator configuration under /devices/{id}.
 * Failures from those writes are reported on the device and rethrown as DeviceException with an
 * error code.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.impl.conf.RFIDModeSupport;
import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.AdvanNetMessageException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.advannetlib.spec.conf.DeviceMode;
import com.welmevio.advannetlib.spec.conf.RFIDMode;
import com.welmevio.advannetlib.spec.conf.SystemMode;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.advannetlib.util.AdvanNetLibUtil;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapDumpException;
import net.ihg.util.xmap.XMapParseException;
import net.ihg.util.xmap.XMapUtil;

public class DefaultSystemMode implements SystemMode, XMLMarshallable {

	private static final ClassLog log = ClassLog.getClassLog("[CONF]");

	private String id;
	/**
	 * getModes returns this list as is, and fromXMap clears and refills this same list rather than
	 * replacing it, so callers see later reloads.
	 */
	private List<DeviceMode> modes = new ArrayList<DeviceMode>();
	/**
	 * Stays null until fromXMap finds a mode or updateServer sets one, so getActiveDeviceMode may
	 * return null.
	 */
	private DeviceMode activeMode = null;
	/**
	 * Supplies the factory for device modes, the device ID used in resource paths and the run
	 * status checked before pushing.
	 */
	private DefaultDevice device;

	public DefaultSystemMode(DefaultDevice device) {
		super();
		this.device = device;
	}

	@Override
	public List<DeviceMode> getModes() {
		return modes;
	}

	public String getId() {
		return id;
	}

	@Override
	public Map toXMap() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	/**
	 * Loads the id, the device modes and the active mode. If deviceModes is missing, the current
	 * modes are left untouched. activeMode is reset only when new device modes are loaded, so a
	 * mode chosen earlier survives a reload without them.
	 */
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		this.id = XMLMarshallableUtil.getString(m, "id");
		String defaultMode = XMLMarshallableUtil.getString(m, "defaultMode");

		List<Map> l = XMapUtil.getMultipleChild(m, "deviceModes", "deviceMode");
		if (l == null) {
			LogUtil.logWithFrequency(
					this.getClass().getName() + "DEV_MODE_MISSING", 200, log,
					"System mode does not contain any device mode: " + m, 3);
		} else {
			this.modes.clear();
			this.activeMode = null;
			for (Map devMap : l) {
				try {
					DeviceMode dm = this.device.getAdvanNetServerInstance()
							.getFactory().createDeviceMode(this, devMap);
					this.modes.add(dm);
					// A null defaultMode never matches here, and if several modes share the
					// default id, the last one loaded wins.
					if ( dm.getId().equals(defaultMode) ) {
						this.activeMode = dm;
					}
				} catch (AdvanNetLibException e) {
					// A mode that fails to build is logged and skipped, so the rest still load and
					// a missing default falls back below.
					log.error("Error parsing device mode from: " + devMap);
				}

			}
		}

		/* Set defaultMode */
		if (!ObjectHelper.isVoid(defaultMode) && this.activeMode == null) {
			// Reached when a default was named but not found. For example, defaultMode B with
			// modes A and C loaded makes A active. An active mode kept from before, when
			// deviceModes was absent, skips this branch.
			log.info("SystemMode[" + this.getId()
					+ "] cannot load its default DeviceMode[" + defaultMode
					+ "]. using first DeviceMode found");
			if (this.modes.size() > 0) {
				this.activeMode = this.modes.iterator().next();
			}
		} else if (ObjectHelper.isVoid(defaultMode) && this.modes.size() > 0) {
			// This runs even when deviceModes was absent, so with no default named, an earlier
			// active mode is replaced by the first of the kept modes.
			this.activeMode = this.modes.iterator().next();
		}

		if (this.activeMode == null)
			log.warn("SystemMode[" + this.getId()
					+ "] does not have any valid DeviceMode!!");
	}

	public void addHiddenAttribute(String att) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void addHiddenAttributes(Collection<String> atts) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	@Override
	public String toString() {
		return "SystemMode[" + this.id + "]";
	}

	protected AdvanNetServerInstance getInstance() {
		return this.device.getAdvanNetServerInstance();
	}

	@Override
	public DeviceMode getActiveDeviceMode() {
		return this.activeMode;
	}

	@Override
	public void setActiveDeviceMode(DeviceMode mode) throws DeviceException {
		this.updateServer(mode);
	}

	/**
	 * Makes the given device mode the active one and pushes it to the server.
	 */
	protected void updateServer(DeviceMode mode) throws DeviceException {
		if (mode == null) { throw new DeviceException(this.device,
				AdvanNetConstants.ERROR.DEVICE_MODE_IS_NULL); }
		// When the owner is a DefaultSystemMode, equals is plain object identity, so the mode must
		// belong to this very instance.
		if (!mode.getSystemMode().equals(this))
			throw new DeviceException(
					this.device,
					AdvanNetConstants.ERROR.DEVICE_MODE_BELONGS_TO_OTHER_DEVICE);
		if (!this.device.canIssueCommand())
			throw new DeviceException(this.device,
					this.device.getRunStatus().toString(),
					AdvanNetConstants.ERROR.INVALID_STATUS);
		// The writes below read this field, so it is set before them. If a write fails, the local
		// active mode has already changed.
		this.activeMode = mode;

		try {

			AdvanNetLibUtil
					.putResource(this.device, AdvanNetLibUtil.replaceVars(
							"/devices/{0}/activeDeviceMode",
							this.device.getID()), this.activeMode.getId());

			AdvanNetLibUtil
					.putResource(this.device, AdvanNetLibUtil.replaceVars(
							"/devices/{0}/activeReadMode", this.device.getID()),
							this.activeMode.getActiveReadMode().getMode()
									.toString());

			// Only RFIDModeSupport read modes can be turned into an xmap. The DeviceException
			// thrown here is not caught below and reaches the caller after the first two writes
			// were made.
			RFIDMode rmode = this.activeMode.getActiveReadMode();
			if (!(rmode instanceof RFIDModeSupport))
				throw new DeviceException(this.device,
						"RFIDReadMode cannot be converted to xmap.",
						AdvanNetConstants.ERROR.INTERNAL_ERROR);

			// resetUpdate and the needsUpdate reset below run only once their write has returned
			// without an exception.
			AdvanNetLibUtil.putResourceAsMap(this.device, AdvanNetLibUtil
					.replaceVars("/devices/{0}/readMode", this.device.getID()),
					((RFIDModeSupport) this.activeMode.getActiveReadMode())
							.toXMap());

			((RFIDModeSupport) this.activeMode.getActiveReadMode())
					.resetUpdate();

			AdvanNetLibUtil.putResourceAsMap(this.device, AdvanNetLibUtil
					.replaceVars("/devices/{0}/actuatorConf",
							this.device.getID()),
					((DefaultDeviceMode) this.activeMode).getActuatorConfMap());

			((DefaultDeviceMode) this.activeMode).needsUpdate = false;

			log.info("Device[" + this.device.getID() + "] device mode["
					+ mode.getActiveReadMode().getMode() + "] updated.");

		} catch (MalformedURLException e) {
			// Each catch reports and rethrows with its own codes. MalformedURLException reports
			// FORMAT and throws URL, IOException reports and throws IO, and both xmap exceptions
			// report FORMAT and throw PARSING. AdvanNetMessageException is reported without a code
			// and thrown as STATUS.
			if (this.device instanceof DefaultDevice) {
				this.device.reportException(e, AdvanNetConstants.ERROR.FORMAT);
			}
			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.URL, e);
		} catch (IOException e) {
			if (this.device instanceof DefaultDevice) {
				this.device.reportException(e, AdvanNetConstants.ERROR.IO);
			}
			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.IO, e);
		} catch (XMapParseException e) {
			if (this.device instanceof DefaultDevice) {
				this.device.reportException(e, AdvanNetConstants.ERROR.FORMAT);
			}
			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.PARSING, e);
		} catch (AdvanNetMessageException e) {
			if (this.device instanceof DefaultDevice) {
				this.device.reportException(e);
			}
			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.STATUS, e);
		} catch (XMapDumpException e) {
			if (this.device instanceof DefaultDevice) {
				this.device.reportException(e, AdvanNetConstants.ERROR.FORMAT);
			}
			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.PARSING, e);
		}
	}

}
