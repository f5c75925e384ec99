package net.ihg.serializable;

/**
 * Thrown when a serialized form (XMap, XML, bytes) does not hold what the reader expects.
 */
public class InvalidFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidFormatException() {
		super();
	}

	public InvalidFormatException(String message) {
		super(message);
	}

	public InvalidFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidFormatException(Throwable cause) {
		super(cause);
	}
}
