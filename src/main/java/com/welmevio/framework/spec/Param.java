package com.welmevio.framework.spec;

import com.welmevio.util.Constants;

/**
 * A configurable parameter (the Param enums of devices, readers, MCUs and the system).
 */
public interface Param {

	String name();

	/** The parameter's identifier as it travels in paths and XML. */
	default String getValue() {
		return name();
	}

	/** The configuration path of the parameter. */
	String getPath();

	/** The type of the parameter's value. */
	Class getClazz();

	/** TRUE: never writable; FALSE: always; MAYBE: writable while getCondition() holds. */
	Constants.TRUE_FALSE_MAYBE getReadOnlyParameter();

	/** The boolean parameter that makes a MAYBE parameter writable, or null. */
	default Param getCondition() {
		return null;
	}

	/** The allowed values, or null when unrestricted. */
	default Object[] getOptions() {
		return null;
	}

	/** Whether the parameter may hold null (it then has no default value). */
	default boolean acceptsNull() {
		return false;
	}
}
