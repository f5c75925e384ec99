package com.welmevio.framework.spec.event;

/**
 * The type of an event: a constant of an enum declared inside the event's interface or class.
 */
public interface EventBaseType {

	String name();

	/** Whether events of this type report an error. */
	boolean isErrorType();

	/** The position of the constant in its enum. */
	default int getOrdinal() {
		return ((Enum) this).ordinal();
	}
}
