package com.welmevio.advannetlib.spec.conf;

import com.welmevio.spec.device.RFIDOperationMode;

/**
 * An RFID read mode of a device mode, with its reader parameters.
 */
public interface RFIDMode {
	public RFIDOperationMode getMode();
}
