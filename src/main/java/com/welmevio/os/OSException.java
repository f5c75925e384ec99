package com.welmevio.os;

/**
 * Error raised by the operating system management, e.g. a command that failed.
 */
public class OSException extends Exception {

	private static final long serialVersionUID = 1L;

	public OSException(String message) {
		super(message);
	}

	public OSException(String message, Throwable cause) {
		super(message, cause);
	}
}
