package com.welmevio.framework.spec;

/**
 * A runtime parameter reachable by key, with its type, description and current value.
 */
public interface Parameter {

	String getKey();

	Class getRequiredType();

	String getDescription();

	Object getCurrentValue();
}
