/*
 * A checked exception for tag data failures, with the four usual Exception constructors: no
 * arguments, message, message and cause, and cause.
 */
package com.welmevio.spec.model;

public class TagDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public TagDataException() {
		super();
	}

	public TagDataException(String message) {
		super(message);
	}

	public TagDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public TagDataException(Throwable cause) {
		super(cause);
	}
}
