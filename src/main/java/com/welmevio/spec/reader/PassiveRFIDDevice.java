package com.welmevio.spec.reader;

import com.welmevio.spec.device.RFIDDevice;

/**
 * RF hardware driven through another device, such as a multiplexer switched by the reader.
 */
public interface PassiveRFIDDevice extends RFIDDevice {
}
