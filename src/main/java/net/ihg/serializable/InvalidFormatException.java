package net.ihg.serializable;

/**
 * Thrown when a serialized form (XMap, XML, bytes) does not hold what the reader expects.
 * Unchecked: overrides of toXMap/fromXMap declare it where their supertypes do not.
 */
public class InvalidFormatException extends RuntimeException {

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
