package net.ihg.mutil.xmap;

/** The same error as net.ihg.serializable.InvalidFormatException, under the name some callers import. */
public class InvalidFormatException extends net.ihg.serializable.InvalidFormatException {

	private static final long serialVersionUID = 1L;

	public InvalidFormatException(String message) {
		super(message);
	}
}
