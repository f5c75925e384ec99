package com.welmevio.spec.device;

/**
 * A read trigger fired by the measures of a sensor.
 */
public interface SensorReadTrigger extends ReadTrigger {
}
