package com.welmevio.framework.spec;

/**
 * A parameter could not be read or set. Error code OUT_OF_BOUNDS comes with the nearest value the
 * parameter accepts.
 */
public class ParamException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int OUT_OF_BOUNDS = 1;

	private int errorCode;
	private Object allowedParamValue;

	public ParamException(String message) {
		super(message);
	}

	public ParamException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParamException(Throwable cause) {
		super(cause);
	}

	public ParamException(String message, int errorCode, Object allowedParamValue) {
		super(message);
		this.errorCode = errorCode;
		this.allowedParamValue = allowedParamValue;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Object getAllowedParamValue() {
		return allowedParamValue;
	}
}
