package com.welmevio.spec.advannet;

/**
 * A configurator of the system for one format (e.g. "JSON"); it can be muted.
 */
public interface AdvanNetConfigurator {
	public void mute(boolean mute);

	public boolean isMutted();
}
