package com.welmevio.spec.device;

import com.welmevio.spec.reader.RFIDReader;

/**
 * Privileged access to the parts of a device.
 */
public interface DeviceRootAccess {

	public void setReader(RFIDReader reader);
}
