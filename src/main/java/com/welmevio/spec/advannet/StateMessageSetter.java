package com.welmevio.spec.advannet;

/**
 * Marks a StateMessage whose fields can be set after creation.
 */
public interface StateMessageSetter {
}
