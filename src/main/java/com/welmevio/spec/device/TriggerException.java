package com.welmevio.spec.device;

/**
 * A read trigger could not be started.
 */
public class TriggerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TriggerException(String msg) {
		super(msg);
	}

	public TriggerException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
