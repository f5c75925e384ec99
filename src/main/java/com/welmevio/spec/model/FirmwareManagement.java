package com.welmevio.spec.model;

/** The RF firmware images known to the agent. */
public interface FirmwareManagement {

	/** The image resource of the firmware, or null when none is registered. */
	String getFWImageName(String firmwareId);
}
