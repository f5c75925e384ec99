/*
 * One device error, set whole by the constructor and read through getters; DeviceErrorEvent
 * collects these.
 */
package com.welmevio.spec.event;

import java.util.Date;

/** One error of a device: date, code, readable code, message and stack trace. */
public class DeviceError {

	/**
	 * Every field is final and set once; the Date and strings are stored as passed, and any of
	 * them may be null.
	 */
	private final Date date;
	private final int code;
	private final String humanCode;
	private final String msg;
	private final String stackTrace;

	public DeviceError(Date date, int code, String humanCode, String msg, String stackTrace) {
		this.date = date;
		this.code = code;
		this.humanCode = humanCode;
		this.msg = msg;
		this.stackTrace = stackTrace;
	}

	public Date getDate() {
		return date;
	}

	public int getCode() {
		return code;
	}

	public String getHumanCode() {
		return humanCode;
	}

	public String getMsg() {
		return msg;
	}

	public String getStackTrace() {
		return stackTrace;
	}
}
