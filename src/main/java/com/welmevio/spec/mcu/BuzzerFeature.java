package com.welmevio.spec.mcu;

/**
 * The buzzer of an MCU.
 */
public interface BuzzerFeature extends MCUFeature {
}
