package com.welmevio.framework.spec;

public class ParamException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParamException(String message) {
		super(message);
	}

	public ParamException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParamException(Throwable cause) {
		super(cause);
	}
}
