package com.welmevio.spec.mcu;

/**
 * Several GPO lines driven together.
 */
public interface GPOMultiFeature extends MCUFeature {
}
