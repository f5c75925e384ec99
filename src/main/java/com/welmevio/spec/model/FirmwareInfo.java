package com.welmevio.spec.model;

import com.welmevio.spec.device.DeviceSpec;

/** Product code, firmware version and revision that a device reports. */
public class FirmwareInfo {

	private String welmevioCode;
	private int firmwareVersion;
	private int firmwareRevision;

	public FirmwareInfo() {
	}

	public FirmwareInfo(DeviceSpec ds) {
		if (ds != null && ds.getCode() != null) {
			this.welmevioCode = ds.getCode().getCompleteCode();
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
	}

	public int getFirmwareRevision() {
		return firmwareRevision;
	}

	public void setFirmwareRevision(int firmwareRevision) {
		this.firmwareRevision = firmwareRevision;
	}

	@Override
	public String toString() {
		return welmevioCode + " " + firmwareVersion + "." + firmwareRevision;
	}
}
