package com.welmevio.spec.power;

/**
 * Power management of a device (battery and supply).
 */
public interface ACPI {

	public enum BatteryType {
		UNKNOWN
	}

	public enum SupplyType {
		UNKNOWN
	}

	public boolean init();

	public void shutdown();
}
