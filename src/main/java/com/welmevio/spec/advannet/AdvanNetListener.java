package com.welmevio.spec.advannet;

/**
 * Listener registered on the AdvanNet instance.
 */
public interface AdvanNetListener {
}
