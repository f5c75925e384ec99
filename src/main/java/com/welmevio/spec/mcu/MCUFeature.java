package com.welmevio.spec.mcu;

import java.util.Map;

import com.welmevio.spec.Feature;

/**
 * An I/O feature of an MCU (a GPI or GPO line, the buzzer, the speaker, a sensor), with its number.
 */
public interface MCUFeature extends Feature {

	public enum Type {
		GPI, GPO, BUZZER, SPEAKER, SENSOR
	}

	public int getFeatureNumber();

	public Type getFeatureType();

	public Object execute(Map<String, Object> parameters) throws MCUException;
}
