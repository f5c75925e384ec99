/*
 * Names the parameters that belong to a device itself. Each constant carries the class of its
 * value and a TRUE_FALSE_MAYBE read-only flag. Its path is "/device/" followed by the constant
 * name.
 */
package com.welmevio.spec.device;

import com.welmevio.framework.spec.Param;
import com.welmevio.util.Constants;

/**
 * Parameters of a device itself (serial number, autostart and GPI read trigger), beside those of
 * its reader and MCU.
 */
public enum DeviceParam implements Param {
	/**
	 * This is the only constant whose read-only flag is TRUE; the autostart and every trigger
	 * constant have FALSE.
	 */
	DEVICE_INSTANCE_SERIAL(String.class, Constants.TRUE_FALSE_MAYBE.TRUE),
	DEVICE_RUNTIME_AUTOSTART(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE),
	DEVICE_RUNTIME_TRIGGER_DISABLEONFAIL(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE),
	DEVICE_RUNTIME_TRIGGER_GPI_ENABLE(Boolean.class, Constants.TRUE_FALSE_MAYBE.FALSE),
	DEVICE_RUNTIME_TRIGGER_GPI_LINE(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE),
	DEVICE_RUNTIME_TRIGGER_GPI_TYPE(String.class, Constants.TRUE_FALSE_MAYBE.FALSE),
	DEVICE_RUNTIME_TRIGGER_GPI_ADVANCED_CONFIG(String.class, Constants.TRUE_FALSE_MAYBE.FALSE);

	private final Class clazz;
	private final Constants.TRUE_FALSE_MAYBE readOnly;

	DeviceParam(Class clazz, Constants.TRUE_FALSE_MAYBE readOnly) {
		this.clazz = clazz;
		this.readOnly = readOnly;
	}

	@Override
	public String getPath() {
		// For example, DEVICE_RUNTIME_AUTOSTART has the path /device/DEVICE_RUNTIME_AUTOSTART, so
		// renaming a constant changes its path.
		return "/device/" + name();
	}

	@Override
	public Class getClazz() {
		return clazz;
	}

	@Override
	public Constants.TRUE_FALSE_MAYBE getReadOnlyParameter() {
		return readOnly;
	}
}
