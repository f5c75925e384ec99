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

	/** Options (ms) of the PARAM_TON, PARAM_TOFF and PARAM_TOTAL parameters of a buzzer or speaker. */
	Integer[] ON_VALUES = { 50, 100, 200, 300, 500, 1000 };
	Integer[] OFF_VALUES = { 0, 50, 100, 200, 300, 500, 1000 };
	Integer[] TOTAL_VALUES = { 100, 200, 500, 1000, 2000, 5000, 10000 };

	public int getFeatureNumber();

	public Type getFeatureType();

	public Object execute(Map<String, Object> parameters) throws MCUException;
}
