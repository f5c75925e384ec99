package com.welmevio.os.io;

/**
 * A sensor whose id, type and chip are set after it is built.
 */
public interface SensorSetter {
}
