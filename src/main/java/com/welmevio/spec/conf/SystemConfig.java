/*
 * Declares the stored system configuration: a config version plus the SystemRuntimeConfig snapshot
 * read by getRuntimeConfig and added by addRuntimeConfig.
 */
package com.welmevio.spec.conf;

import net.ihg.util.GenericVersion;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * The stored system configuration.
 */
public interface SystemConfig extends XMLMarshallable {
	public GenericVersion getConfigVersion();

	public SystemRuntimeConfig getRuntimeConfig();

	public void addRuntimeConfig(SystemRuntimeConfig config);
}
