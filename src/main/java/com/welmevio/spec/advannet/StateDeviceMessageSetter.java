package com.welmevio.spec.advannet;

/**
 * Marks a StateDeviceMessage whose fields can be set after creation.
 */
public interface StateDeviceMessageSetter extends StateMessageSetter {
}
