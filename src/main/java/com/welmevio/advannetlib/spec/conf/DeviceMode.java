package com.welmevio.advannetlib.spec.conf;

import java.util.List;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A device mode of a remote device: its RFID read modes, the active one, and its actuators.
 */
public interface DeviceMode extends XMLMarshallable {
	public String getId();

	public SystemMode getSystemMode();

	public List<RFIDMode> getReadModes();

	public RFIDMode getActiveReadMode();

	public void setActiveRFIDReadMode(RFIDMode mode);
}
