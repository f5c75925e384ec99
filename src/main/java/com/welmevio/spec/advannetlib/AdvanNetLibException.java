package com.welmevio.spec.advannetlib;

/**
 * An event could not be sent to the AdvanNetLib clients.
 */
public class AdvanNetLibException extends Exception {
	private static final long serialVersionUID = 1L;

	public AdvanNetLibException(String msg) {
		super(msg);
	}
}
