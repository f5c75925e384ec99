package com.welmevio.advannetlib.spec.device;

/**
 * A feature of a remote device (buzzer, speaker, GPO, GPI, sensor).
 */
public interface DeviceFeature {

	public enum Type {
		BUZZER, SPEAKER, GPO, GPI, SENSOR
	}

	public Type getType();
}
