package com.welmevio.spec.mcu;

/**
 * The speaker of an MCU.
 */
public interface SpeakerFeature extends MCUFeature {
}
