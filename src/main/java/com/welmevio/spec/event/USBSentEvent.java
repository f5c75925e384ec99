package com.welmevio.spec.event;

public interface USBSentEvent extends DeviceEvent {

	String getEAN();

	String getEPC();

	void setEPC(String epc);
}
