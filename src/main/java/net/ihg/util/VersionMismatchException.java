package net.ihg.util;

/** A configuration written by another version than the running one. */
public class VersionMismatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public VersionMismatchException(String message) {
		super(message);
	}
}
