package com.welmevio.spec.mcu;

/**
 * The MCU of a device does not have the requested feature.
 */
public class FeatureNotSupported extends Exception {

	private static final long serialVersionUID = 1L;

	public FeatureNotSupported(String msg) {
		super(msg);
	}
}
