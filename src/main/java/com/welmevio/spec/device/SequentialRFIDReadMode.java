package com.welmevio.spec.device;

/**
 * A read mode that reads the antennas one after the other, each for a read time.
 */
public interface SequentialRFIDReadMode extends RFIDReadMode {

	public long getReadTime();
}
