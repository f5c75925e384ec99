package com.welmevio.spec.advancloud;

/**
 * The cloud agent could not be controlled or configured.
 */
public class SCloudException extends Exception {
	private static final long serialVersionUID = 1L;

	public SCloudException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
