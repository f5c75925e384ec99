package com.welmevio.spec.mcu;

/**
 * Error of an MCU operation, identified by a numeric code.
 */
public class MCUException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int codeError;

	public MCUException(int codeError) {
		this(codeError, (String) null);
	}

	public MCUException(int codeError, String msg) {
		super("MCU_ERROR[" + codeError + "]" + (msg != null ? ": " + msg : ""));
		this.codeError = codeError;
	}

	public MCUException(int codeError, Throwable cause) {
		super("MCU_ERROR[" + codeError + "]" + (cause != null ? ": " + cause.getMessage() : ""), cause);
		this.codeError = codeError;
	}

	public int getCodeError() {
		return codeError;
	}
}
