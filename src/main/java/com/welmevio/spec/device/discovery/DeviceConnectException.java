package com.welmevio.spec.device.discovery;

/**
 * A network device could not be reached or did not answer; the code tells the step that failed.
 */
public class DeviceConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	public DeviceConnectException(int status, String msg) {
		this(status, msg, null);
	}

	public DeviceConnectException(int status, Throwable cause) {
		this(status, cause != null ? cause.getMessage() : null, cause);
	}

	public DeviceConnectException(int status, String msg, Throwable cause) {
		super("CONNECT_ERROR[" + status + "]" + (msg != null ? ": " + msg : ""), cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
