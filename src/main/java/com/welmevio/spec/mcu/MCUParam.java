/*
 * Lists the MCU parameters as enum constants, each carrying its value class, a TRUE/FALSE/MAYBE
 * read-only flag and, optionally, the name of another constant that guards it. getPath files each
 * one under "/mcu/", and getCondition turns the guard name into its constant on each call. Every
 * MAYBE entry names a condition, and every entry with a condition is MAYBE. All other entries are
 * plain TRUE or FALSE with no condition.
 */
package com.welmevio.spec.mcu;

import java.util.List;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.actuator.ActuatorActionCondition;
import com.welmevio.util.Constants;

/**
 * Parameters of the MCU of a device. The *_SUPPORTED/_SUPPORT ones describe the hardware and are
 * set by the driver; the settings they guard are writable only while they hold. The *_OP_LINE
 * and MCU_OP_CONDITION entries travel with an operation, naming its line and its condition.
 */
public enum MCUParam implements Param {
	/**
	 * Constructor arguments are the value class, the read-only flag, and the exact constant name
	 * of the guard or null. In the shown entries every guard is a Boolean entry.
	 */
	MCU_GPI_NUMBER(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, null),
	MCU_GPO_NUMBER(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, null),
	MCU_GPIO_NUMBER(Integer.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_GPIO_BIDIRECTIONAL(Boolean.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_GPI_NOTIFICATION_SUPPORTED(Boolean.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_GPI_NOTIFICATION_ENABLE(Boolean.class, Constants.TRUE_FALSE_MAYBE.MAYBE, "MCU_GPI_NOTIFICATION_SUPPORTED"),
	MCU_SENSOR_NOTIFICATION_SUPPORTED(Boolean.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_SENSOR_NOTIFICATION_ENABLE(Boolean.class, Constants.TRUE_FALSE_MAYBE.MAYBE, "MCU_SENSOR_NOTIFICATION_SUPPORTED"),
	MCU_SENSOR_NOTIFICATION_PERIOD(Long.class, Constants.TRUE_FALSE_MAYBE.MAYBE, "MCU_SENSOR_NOTIFICATION_SUPPORTED"),
	MCU_DATETIME_SUPPORT(Boolean.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_DATETIME(String.class, Constants.TRUE_FALSE_MAYBE.MAYBE, "MCU_DATETIME_SUPPORT"),
	MCU_TIMEZONE_SUPPORT(Boolean.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_TIMEZONE(String.class, Constants.TRUE_FALSE_MAYBE.MAYBE, "MCU_TIMEZONE_SUPPORT"),
	MCU_TIMEZONE_RFC822(String.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_TIMEZONE_TZ(String.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_TIMEZONE_LIST(String.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_NET_CHANGE_SUPPORT(Boolean.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_NET_DHCP_SUPPORT(Boolean.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	MCU_NET_NTP_SUPPORT(Boolean.class, Constants.TRUE_FALSE_MAYBE.TRUE, null),
	/**
	 * The raw List.class records no element type for the server list.
	 */
	MCU_NET_NTP_SERVERS(List.class, Constants.TRUE_FALSE_MAYBE.MAYBE, "MCU_NET_NTP_SUPPORT"),
	MCU_SPEAKER_ONE_SHOT_VOLUME(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, null),
	MCU_GPO_OP_LINE(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, null),
	MCU_BUZZER_OP_LINE(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, null),
	MCU_SPEAKER_OP_LINE(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, null),
	MCU_SENSOR_OP_LINE(Integer.class, Constants.TRUE_FALSE_MAYBE.FALSE, null),
	MCU_OP_CONDITION(ActuatorActionCondition.class, Constants.TRUE_FALSE_MAYBE.FALSE, null);

	private final Class clazz;
	private final Constants.TRUE_FALSE_MAYBE readOnly;
	private final String condition;

	MCUParam(Class clazz, Constants.TRUE_FALSE_MAYBE readOnly, String condition) {
		this.clazz = clazz;
		this.readOnly = readOnly;
		this.condition = condition;
	}

	@Override
	public String getPath() {
		// For example, MCU_DATETIME gives "/mcu/MCU_DATETIME", so renaming a constant changes its
		// path.
		return "/mcu/" + name();
	}

	@Override
	public Class getClazz() {
		return clazz;
	}

	@Override
	public Constants.TRUE_FALSE_MAYBE getReadOnlyParameter() {
		return readOnly;
	}

	@Override
	public Param getCondition() {
		// valueOf needs an exact name match. If a guard constant is renamed but these strings are
		// not, this call throws IllegalArgumentException.
		return condition != null ? valueOf(condition) : null;
	}
}
