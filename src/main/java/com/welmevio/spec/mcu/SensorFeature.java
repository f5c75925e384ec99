package com.welmevio.spec.mcu;

import com.welmevio.os.io.Sensor;

/**
 * A sensor read through an MCU.
 */
public interface SensorFeature extends MCUFeature {

	public Sensor getSensor();
}
