/*
 * Checked error thrown by WelmevioCodeFactory.parse; each constructor only passes its message and
 * cause on to Exception.
 */
package com.welmevio.spec.code;

public class WelmevioCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public WelmevioCodeException() {
		super();
	}

	public WelmevioCodeException(String message) {
		super(message);
	}

	public WelmevioCodeException(String message, Throwable cause) {
		super(message, cause);
	}

	public WelmevioCodeException(Throwable cause) {
		super(cause);
	}
}
