package com.welmevio.framework.spec;

/**
 * A handler for keys of the form "&lt;target&gt;/&lt;key&gt;": the target picks the handler that
 * takes the rest of the key.
 */
public interface ParameterResolver extends ParameterHandler {

	ParameterHandler resolveKey(String key);
}
