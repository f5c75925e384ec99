package com.welmevio.advannetlib.spec;

import com.welmevio.advannetlib.spec.AdvanNetConstants.ERROR;

import java.util.Map;

/**
 * An AdvanNet server answered with a message that could not be used (kept when known).
 */
public class AdvanNetMessageException extends AdvanNetException {
	private static final long serialVersionUID = 1L;

	private final transient Map xmap;

	public AdvanNetMessageException(AdvanNetServerInstance instance, ERROR error, Map xmap, Throwable cause) {
		super(instance, error, cause);
		this.xmap = xmap;
	}

	public AdvanNetMessageException(AdvanNetServerInstance instance, ERROR error, Map xmap) {
		this(instance, error, xmap, null);
	}

	/** The message the server answered, when there is one. */
	public Map getXMap() {
		return xmap;
	}
}
