package com.welmevio.spec.device.discovery;

/**
 * A discovery packet could not be read or written.
 */
public class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtocolException(String msg) {
		super(msg);
	}
}
