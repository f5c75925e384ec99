/*
 * Write side of a device specification: replaces its product code or its firmware, given either as
 * a version or as firmware information.
 */
package com.welmevio.spec.device;

import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.model.FirmwareInfo;

/**
 * Write access to a device specification.
 */
public interface DeviceSpecSetter {

	public void setFirmware(DeviceSpec.FirmwareVersion firmware);

	public void setFirmware(FirmwareInfo firmware);

	public void setCode(WelmevioCode code);
}
