/*
 * A checked exception for inventory failures, with the four usual Exception constructors: no
 * arguments, message, message and cause, and cause.
 */
package com.welmevio.spec.model;

public class InventoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public InventoryException() {
		super();
	}

	public InventoryException(String message) {
		super(message);
	}

	public InventoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public InventoryException(Throwable cause) {
		super(cause);
	}
}
