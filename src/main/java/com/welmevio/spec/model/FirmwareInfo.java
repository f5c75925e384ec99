/*
 * Holds a device's product code, firmware version and revision, keeping each number both as an int
 * and as the inherited version and minorRevision strings. It can be filled with defaults of 0,
 * from a DeviceSpec, or by onInit from configuration. The int setters rewrite the strings, and
 * string sources are parsed into the ints.
 */
package com.welmevio.spec.model;

import com.welmevio.spec.device.DeviceSpec;

import net.ihg.util.GenericVersionSupport;

/**
 * Product code, firmware version and revision that a device reports. As a version it reads
 * "version-revision".
 */
public class FirmwareInfo extends GenericVersionSupport {

	private String welmevioCode;
	private int firmwareVersion;
	private int firmwareRevision;

	public FirmwareInfo() {
		setFirmwareVersion(0);
		setFirmwareRevision(0);
	}

	/** The code and firmware of a resolved device spec. */
	public FirmwareInfo(DeviceSpec ds) {
		// this() runs first, so every version field starts at 0 and "0" when ds has no code or
		// firmware.
		this();
		if (ds.getCode() != null) {
			this.welmevioCode = ds.getCode().getCompleteCode();
		}
		DeviceSpec.FirmwareVersion fw = ds.getFirmware();
		if (fw != null) {
			this.version = fw.getVersion();
			this.minorRevision = fw.getMinorRevision();
			this.firmwareVersion = toInt(fw.getVersion());
			this.firmwareRevision = toInt(fw.getMinorRevision());
		}
	}

	/** From a device file's firmware: the product code (code), version and revision. */
	@Override
	public void onInit() {
		super.onInit();
		welmevioCode = getConfigurationHelper().getString("code");
		firmwareVersion = toInt(version);
		firmwareRevision = toInt(minorRevision);
	}

	/**
	 * Any RuntimeException gives 0: null (trim throws), "" and "1a" all become 0, while " 7 "
	 * becomes 7.
	 */
	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public String getWelmevioCode() {
		return welmevioCode;
	}

	public void setWelmevioCode(String welmevioCode) {
		this.welmevioCode = welmevioCode;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
		// Keeps the inherited string in step: setting 3 makes version "3".
		this.version = String.valueOf(firmwareVersion);
	}

	public int getFirmwareRevision() {
		return firmwareRevision;
	}

	public void setFirmwareRevision(int firmwareRevision) {
		this.firmwareRevision = firmwareRevision;
		this.minorRevision = String.valueOf(firmwareRevision);
	}

	@Override
	public String toString() {
		// A null code prints as "null", giving "null 0-0" after the default constructor.
		return welmevioCode + " " + firmwareVersion + "-" + firmwareRevision;
	}
}
