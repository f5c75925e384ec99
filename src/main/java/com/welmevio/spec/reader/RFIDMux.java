package com.welmevio.spec.reader;

import com.welmevio.spec.device.RFIDDevice;

/**
 * An antenna multiplexer in the antenna tree of a device.
 */
public interface RFIDMux extends RFIDDevice {
}
