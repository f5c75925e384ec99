package com.welmevio.spec.mcu;

/**
 * A GPO line kept high while renewed (watchdog line).
 */
public interface GPOKeepAliveFeature extends MCUFeature {
}
