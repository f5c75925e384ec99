package com.welmevio.spec.mcu;

/**
 * A GPI line of an MCU.
 */
public interface GPIFeature extends GPIOFeature {
}
