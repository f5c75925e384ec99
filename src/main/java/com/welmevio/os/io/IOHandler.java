package com.welmevio.os.io;

/**
 * A piece of I/O hardware of the host (GPIO line, ADC pin, sensor, I2C bus), known by its id.
 */
public interface IOHandler {

	String getId();
}
