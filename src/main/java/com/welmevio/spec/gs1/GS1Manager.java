/*
 * A process-wide singleton created when the class loads. It holds one DefaultGS1ObjectFactory,
 * initialised with an empty configuration map before any caller can reach it, and hands that
 * factory out as a GS1ObjectFactory.
 */
package com.welmevio.spec.gs1;

import java.util.HashMap;

import com.welmevio.impl.gs1.DefaultGS1ObjectFactory;

/** Holds the GS1 object factory of the agent. */
public class GS1Manager {

	private static final GS1Manager global = new GS1Manager();

	private final DefaultGS1ObjectFactory objectFactory = new DefaultGS1ObjectFactory();

	private GS1Manager() {
		objectFactory.init(new HashMap<String, Object>());
	}

	public static GS1Manager getGlobal() {
		return global;
	}

	public GS1ObjectFactory getObjectFactory() {
		return objectFactory;
	}
}
