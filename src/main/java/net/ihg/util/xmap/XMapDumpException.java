package net.ihg.util.xmap;

/** An XMap that cannot be written as XML. */
public class XMapDumpException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMapDumpException(String message) {
		super(message);
	}

	public XMapDumpException(String message, Throwable cause) {
		super(message, cause);
	}
}
