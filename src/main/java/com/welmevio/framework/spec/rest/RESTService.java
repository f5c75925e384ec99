package com.welmevio.framework.spec.rest;

/**
 * The agent's REST interface.
 */
public interface RESTService {

	/** What a REST call does to a resource. */
	enum Operation {
		READ, UPDATE
	}
}
