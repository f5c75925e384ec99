package com.welmevio.spec.mcu;

/**
 * A GPIO line of an MCU.
 */
public interface GPIOFeature extends MCUFeature {
}
