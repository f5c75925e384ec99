package com.welmevio.spec.conf;

/**
 * A configuration that is not valid.
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
