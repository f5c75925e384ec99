package com.welmevio.spec.device;

import net.ihg.util.ObjectCache;

/**
 * Cache of the objects derived from one device, such as its antenna tree.
 */
@SuppressWarnings("rawtypes")
public interface DeviceCache extends ObjectCache {
}
