package net.ihg.util.xmap;

/** An XML document that cannot be read into an XMap. */
public class XMapParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMapParseException(String message) {
		super(message);
	}

	public XMapParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
