/*
 * A device event that carries one value read from one sensor, along with a feature id.
 */
package com.welmevio.spec.event;

import com.welmevio.os.io.Sensor;

public interface SensorEvent extends DeviceEvent {

	Sensor getSensor();

	void setSensor(Sensor s);

	double getValue();

	void setValue(double value);

	int getFeatureId();
}
