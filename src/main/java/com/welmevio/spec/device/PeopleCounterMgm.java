package com.welmevio.spec.device;

/**
 * Gives the people counters by id.
 */
public interface PeopleCounterMgm {

	public PeopleCounterInstance getInstance(String id) throws DeviceException;
}
