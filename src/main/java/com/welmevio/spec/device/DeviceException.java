package com.welmevio.spec.device;

/**
 * Error of a device operation, identified by a numeric code.
 */
public class DeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int codeError;

	private boolean propagate = true;

	public DeviceException(int codeError) {
		this(codeError, (String) null);
	}

	public DeviceException(int codeError, String msg) {
		super("DEVICE_ERROR[" + codeError + "]" + (msg != null ? ": " + msg : ""));
		this.codeError = codeError;
	}

	public DeviceException(int codeError, Throwable cause) {
		super("DEVICE_ERROR[" + codeError + "]" + (cause != null ? ": " + cause.getMessage() : ""), cause);
		this.codeError = codeError;
	}

	public int getCodeError() {
		return codeError;
	}

	/** Whether the error is passed on to the caller's listeners. */
	public void setPropagate(boolean propagate) {
		this.propagate = propagate;
	}
}
