/*
 * An Error rather than an exception; ServiceManager catches it by type, so one broken service does
 * not stop the loading of the others.
 */
package net.ihg.framework.service;

/**
 * A service found its configuration unusable.
 */
public class ServiceConfigurationError extends Error {

	private static final long serialVersionUID = 1L;

	public ServiceConfigurationError(String message) {
		super(message);
	}

	public ServiceConfigurationError(String message, Throwable cause) {
		super(message, cause);
	}
}
