/*
 * The base class of the library's exceptions; it keeps an error code next to the message and
 * cause.
 */
package com.welmevio.advannetlib.spec;

import com.welmevio.advannetlib.spec.AdvanNetConstants.ERROR;

/**
 * Base of the library's exceptions; carries an error code.
 */
public class AdvanNetLibException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ERROR error;

	public AdvanNetLibException(ERROR error) {
		// String.valueOf gives the text "null" for a null code, so the message is never null.
		super(String.valueOf(error));
		this.error = error;
	}

	public AdvanNetLibException(ERROR error, Throwable cause) {
		// With a cause, its message follows the code's text: a cause saying "refused" gives
		// "<code>: refused".
		super(String.valueOf(error) + (cause != null ? ": " + cause.getMessage() : ""), cause);
		this.error = error;
	}

	public AdvanNetLibException(String msg, ERROR error) {
		super(msg);
		this.error = error;
	}

	public ERROR getError() {
		return error;
	}
}
