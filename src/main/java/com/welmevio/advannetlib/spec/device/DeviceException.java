/*
 * Exception for a failed operation on a single device. Every constructor passes only the error
 * code, message and cause to AdvanNetLibException; the variant without an error code uses
 * ERROR.INTERNAL_ERROR.
 */
package com.welmevio.advannetlib.spec.device;

import com.welmevio.advannetlib.spec.AdvanNetConstants.ERROR;
import com.welmevio.advannetlib.spec.AdvanNetLibException;

/**
 * A failure of an operation on one device.
 */
public class DeviceException extends AdvanNetLibException {
	private static final long serialVersionUID = 1L;

	public DeviceException(Device device, ERROR error) {
		super(error);
	}

	public DeviceException(Device device, String msg, ERROR error) {
		super(msg, error);
	}

	public DeviceException(Device device, ERROR error, Throwable cause) {
		super(error, cause);
	}

	/**
	 * Used when only a cause is known, for example a wrapped I/O failure; the code is then
	 * INTERNAL_ERROR.
	 */
	public DeviceException(Device device, Throwable cause) {
		super(ERROR.INTERNAL_ERROR, cause);
	}
}
