package com.welmevio.spec.advannet;

/**
 * Marks an AdvanNetInstance whose system state can be updated.
 */
public interface AdvanNetStatusSetter {
}
