/*
 * Checked exception for encoder failures, with message and cause constructors.
 */
package com.welmevio.spec.encoder;

public class AdvanNetEncoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdvanNetEncoderException() {
		super();
	}

	public AdvanNetEncoderException(String message) {
		super(message);
	}

	public AdvanNetEncoderException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message comes from cause.toString(), or is null when there is no cause.
	 */
	public AdvanNetEncoderException(Throwable cause) {
		super(cause);
	}
}
