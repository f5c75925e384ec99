/*
 * A device event for data handed to the USB HID emulator, with the EPC and EAN it concerns.
 */
package com.welmevio.spec.event;

import com.welmevio.spec.hid.Sendable;

public interface USBSentEvent extends DeviceEvent, EPCEvent {

	void setData(Sendable data);

	String getEAN();

	String getEPC();

	void setEPC(String epc);
}
