package com.welmevio.spec.device.discovery;

/**
 * A network device could not be reached or did not answer; the code tells the step that failed.
 */
public class DeviceConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int codeError;

	public DeviceConnectException(int codeError, String msg) {
		this(codeError, msg, null);
	}

	public DeviceConnectException(int codeError, Throwable cause) {
		this(codeError, cause != null ? cause.getMessage() : null, cause);
	}

	public DeviceConnectException(int codeError, String msg, Throwable cause) {
		super("CONNECT_ERROR[" + codeError + "]" + (msg != null ? ": " + msg : ""), cause);
		this.codeError = codeError;
	}

	public int getCodeError() {
		return codeError;
	}
}
