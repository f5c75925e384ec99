package com.welmevio.advannetlib.spec.conf;

/**
 * What starts the reads of a device mode.
 */
public interface RFIDReadTrigger {
}
