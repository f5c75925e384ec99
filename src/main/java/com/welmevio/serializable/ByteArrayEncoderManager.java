/*
 * Shared factory that hands out empty ByteArrayContainers, only for the single version the
 * container writes; any other version string throws IllegalArgumentException.
 */
package com.welmevio.serializable;

/**
 * Creates the binary containers, by format version.
 */
public class ByteArrayEncoderManager {

	private static final ByteArrayEncoderManager global = new ByteArrayEncoderManager();

	public static ByteArrayEncoderManager getGlobal() {
		return global;
	}

	public ByteArrayContainer getNewContainer(String version) {
		if (!ByteArrayContainer.VERSION.equals(version)) {
			throw new IllegalArgumentException("Unknown container version: " + version);
		}
		return new ByteArrayContainer();
	}
}
