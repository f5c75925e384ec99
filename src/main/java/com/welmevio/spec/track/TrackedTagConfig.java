package com.welmevio.spec.track;

/**
 * How many cycles a tag must be read to be in (in hysteresis), and missed to be out.
 */
public interface TrackedTagConfig {

	public int getInHysteresis();

	public int getOutHysteresis();
}
