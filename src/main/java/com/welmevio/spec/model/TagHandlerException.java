/*
 * A checked exception whose four constructors hand message and cause unchanged to Exception,
 * adding no state of its own.
 */
package com.welmevio.spec.model;

public class TagHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TagHandlerException() {
		super();
	}

	public TagHandlerException(String message) {
		super(message);
	}

	public TagHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

	public TagHandlerException(Throwable cause) {
		super(cause);
	}
}
