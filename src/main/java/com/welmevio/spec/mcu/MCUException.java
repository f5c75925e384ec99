package com.welmevio.spec.mcu;

import com.welmevio.spec.device.DeviceException;

/**
 * Error of an MCU operation, identified by a numeric code; a device error, as the MCU is part of
 * the device.
 */
public class MCUException extends DeviceException {

	private static final long serialVersionUID = 1L;

	public MCUException(int codeError) {
		this(codeError, (String) null);
	}

	public MCUException(int codeError, String msg) {
		super(codeError, msg);
	}

	public MCUException(int codeError, Throwable cause) {
		super(codeError, cause);
	}
}
