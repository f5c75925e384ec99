/*
 * A device event that reports a Hysteresis and its state; the sensor can be set here but not read
 * back.
 */
package com.welmevio.spec.event;

import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.os.io.Sensor;

public interface HysteresisEvent extends DeviceEvent {

	void setSensor(Sensor s);

	Hysteresis.State getState();

	void setState(Hysteresis.State state);

	Hysteresis getHysteresis();

	void setHysteresis(Hysteresis hys);
}
