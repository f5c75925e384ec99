/*
 * Actuator-capable event raised by the system itself, typed by the nested SystemEventType enum
 * whose constants carry their error flag.
 */
package com.welmevio.framework.spec.event;

import com.welmevio.framework.impl.event.EventBaseSupport;
import com.welmevio.framework.spec.actuator.ActuatorEvent;

/**
 * An event of the system itself: start-up, shut-down and hardware errors.
 */
public class SystemEvent extends EventBaseSupport implements ActuatorEvent {

	public enum SystemEventType implements EventBaseType {
		/**
		 * Only the two SYSTEM_HW constants report errors.
		 */
		SYSTEM_STARTING_UP(false), SYSTEM_STARTED_UP(false), SYSTEM_SHUTING_DOWN(false), SYSTEM_HW_GPIO_ERROR(true), SYSTEM_HW_OTHER_ERROR(true), SYSTEM_10MINUTE_TIMER(false);

		private final boolean error;

		SystemEventType(boolean error) {
			this.error = error;
		}

		public boolean isErrorType() {
			return error;
		}
	}

	/**
	 * The public no-argument constructor leaves the type null and allows reflective creation as
	 * createEvent performs it.
	 */
	public SystemEvent() {
		super(null);
	}

	public SystemEvent(SystemEventType type) {
		super(type);
	}

	public void fromXMap(java.util.Map m) {
		super.fromXMap(m);
		Object t = m.get("type");
		// valueOf needs the exact constant name after trimming and throws IllegalArgumentException
		// otherwise; a missing type gives null.
		type = t == null ? null : SystemEventType.valueOf(t.toString().trim());
	}

	public String toString() {
		return "SystemEvent[" + type + "]";
	}
}
