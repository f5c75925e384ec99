/*
 * Wraps a failure with one AdvanNet server as a library exception with an error code; each
 * constructor passes its message or cause to the base class.
 */
package com.welmevio.advannetlib.spec;

import com.welmevio.advannetlib.spec.AdvanNetConstants.ERROR;

/**
 * A failure talking to one AdvanNet server.
 */
public class AdvanNetException extends AdvanNetLibException {
	private static final long serialVersionUID = 1L;

	public AdvanNetException(AdvanNetServerInstance instance, ERROR error, Throwable cause) {
		super(error, cause);
	}

	public AdvanNetException(AdvanNetServerInstance instance, String msg, ERROR error) {
		super(msg, error);
	}
}
