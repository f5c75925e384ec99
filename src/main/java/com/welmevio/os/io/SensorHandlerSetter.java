package com.welmevio.os.io;

import com.welmevio.framework.spec.hw.Hysteresis;

/**
 * A sensor handler that takes its sensor and hysteresis from the configuration.
 */
public interface SensorHandlerSetter {

	void setSensor(Sensor sensor);

	void setHysteresis(Hysteresis hys);
}
