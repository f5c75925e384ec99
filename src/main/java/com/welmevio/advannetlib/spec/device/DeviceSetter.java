package com.welmevio.advannetlib.spec.device;

/**
 * Marks a device whose run status follows the status its server reports.
 */
public interface DeviceSetter {
}
