package com.welmevio.spec.reader;

/**
 * An antenna multiplexer in the antenna tree of a device.
 */
public interface RFIDMux extends RFIDDevice {
}
