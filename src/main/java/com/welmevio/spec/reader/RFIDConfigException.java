package com.welmevio.spec.reader;

/**
 * The antenna or reader configuration of a device is not valid.
 */
public class RFIDConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public RFIDConfigException(String msg) {
		super(msg);
	}
}
