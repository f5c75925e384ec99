package com.welmevio.os.io;

import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.util.MinMaxNumber;

import java.io.IOException;

/**
 * Drives a sensor and reports its measures, errors and hysteresis changes to listeners.
 */
public interface SensorHandler extends IOHandler {

	/** Receives what a sensor handler reports. */
	public static interface SensorHandlerListener {

		void onMeasure(String id, float measure);

		/** errorCode 0 means the sensor works again. */
		void onError(String id, int errorCode);

		void onHysteresis(Hysteresis.HysteresisStateEvent event);
	}

	/** Registers the listener; with a range it gets only the measures outside it. */
	void registerListener(SensorHandlerListener listener, MinMaxNumber validRange);

	boolean startOnBoot();

	void init() throws IOException;

	void start() throws IOException;

	void stop() throws IOException;

	Sensor getSensor();
}
