package com.welmevio.spec.bc;

import net.ihg.util.ClassFactoryManager;

/**
 * Holds the BC object factory: the class-factory alias BC_OBJECT_FACTORY (a DefaultBCObjectFactory
 * with its "conf"), built on first use.
 */
public class BCManager {
	private static BCManager global;

	private BCObjectFactory factory;

	public static synchronized BCManager getGlobal() {
		if (global == null) {
			global = new BCManager();
		}
		return global;
	}

	public synchronized BCObjectFactory getObjectFactory() {
		if (factory == null) {
			factory = (BCObjectFactory) ClassFactoryManager.getGlobal().getInstance("BC_OBJECT_FACTORY");
		}
		return factory;
	}
}
