package com.welmevio.os.io;

/**
 * A sensor handler that reads an analog sensor.
 */
public interface AnalogSensorHandler extends SensorHandler {
}
