/*
 * Carries a reader failure with a message, an optional cause and a numeric code; the two shorter
 * constructors chain to the full one with code 0.
 */
package com.welmevio.spec.reader;

/**
 * Error reported by an RFID reader.
 */
public class RFIDReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int codeError;

	public RFIDReaderException(String msg) {
		this(msg, 0, null);
	}

	public RFIDReaderException(String msg, Throwable cause) {
		this(msg, 0, cause);
	}

	public RFIDReaderException(String msg, int codeError, Throwable cause) {
		super(msg, cause);
		this.codeError = codeError;
	}

	/**
	 * A code of 0 can mean either that no code was given or that the reader reported 0.
	 */
	public int getCode() {
		return codeError;
	}
}
