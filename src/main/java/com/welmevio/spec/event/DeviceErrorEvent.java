/*
 * A device event that gathers DeviceError entries, either passed in built or made from a date, a
 * code or message, and an optional stack trace.
 */
package com.welmevio.spec.event;

import java.util.Collection;
import java.util.Date;

public interface DeviceErrorEvent extends DeviceEvent {

	void addError(Date date, int code, String humanCode);

	void addError(Date date, int code, String humanCode, String msg, String stack);

	void addError(Date date, String msg, String stack);

	void addError(DeviceError error);

	Collection<DeviceError> getErrors();
}
