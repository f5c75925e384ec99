package com.welmevio.spec.product;

import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.model.FirmwareInfo;

/**
 * The product catalogue: the device spec of a product code or of a device's firmware info.
 */
public interface WelmevioProductManagement {
	public DeviceSpec resolve(FirmwareInfo fi);

	public DeviceSpec resolve(WelmevioCode code);
}
