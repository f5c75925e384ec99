package com.welmevio.util;

/**
 * Constants shared by the parameter definitions.
 */
public class Constants {

	/** Whether a parameter is read only: always, never, or depending on the device's state. */
	public enum TRUE_FALSE_MAYBE {
		TRUE, FALSE, MAYBE
	}

	private Constants() {
	}
}
