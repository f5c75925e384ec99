package com.welmevio.framework.spec;

import java.util.Iterator;

/**
 * Sets and lists parameters by key.
 */
public interface ParameterHandler {

	/** False when the key is unknown or the value could not be applied. */
	boolean applyParameter(String key, Object value);

	Iterator<Parameter> getKeys();
}
