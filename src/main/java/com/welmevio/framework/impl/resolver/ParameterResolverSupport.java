/*
 * Base for resolvers whose subclasses supply the key lookup and the key list; resolveKey and
 * getKeys pass straight through to them.
 */
package com.welmevio.framework.impl.resolver;

import java.util.Iterator;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterHandler;
import com.welmevio.framework.spec.ParameterResolver;

/**
 * Resolves "&lt;target&gt;/&lt;key&gt;" through localResolveKey and applies the key's remainder to
 * the handler found.
 */
public abstract class ParameterResolverSupport implements ParameterResolver {

	public abstract ParameterHandler localResolveKey(String key);

	public abstract Iterator<Parameter> localKeys();

	public ParameterHandler resolveKey(String key) {
		return localResolveKey(key);
	}

	public boolean applyParameter(String key, Object value) {
		// A null key or a key without '/' is refused; for "motor/speed", the handler is looked up
		// with the whole key and is then given "speed".
		int i = key == null ? -1 : key.indexOf('/');
		if (i < 0) {
			return false;
		}
		ParameterHandler h = localResolveKey(key);
		return h != null && h.applyParameter(key.substring(i + 1), value);
	}

	public Iterator<Parameter> getKeys() {
		return localKeys();
	}
}
