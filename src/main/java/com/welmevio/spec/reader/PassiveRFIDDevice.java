package com.welmevio.spec.reader;

/**
 * RF hardware driven through another device, such as a multiplexer switched by the reader.
 */
public interface PassiveRFIDDevice extends RFIDDevice {
}
