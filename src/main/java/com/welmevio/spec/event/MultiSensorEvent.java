package com.welmevio.spec.event;

import com.welmevio.os.io.Sensor;
import java.util.Collection;

/** Values of several sensors read at once. */
public interface MultiSensorEvent extends DeviceEvent {

	/** One sensor value. */
	interface SensorData {
		double getValue();

		Sensor getSensor();

		int getFeatureID();
	}

	void addSensor(SensorData data);

	Collection<SensorData> getData();
}
