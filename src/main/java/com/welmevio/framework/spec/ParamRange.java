package com.welmevio.framework.spec;

/**
 * The values a parameter accepts.
 */
public interface ParamRange {

	Param getParam();

	/** Whether the value lies in the range. */
	boolean isValid(Object value);

	/** The accepted value nearest to an invalid one, or null when there is none. */
	Object getAllowedValue(Object value);
}
