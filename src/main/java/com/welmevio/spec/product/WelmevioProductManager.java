/*
 * Lazily builds one shared manager and, on the first request, one catalogue that later calls
 * reuse. Both lazy steps are synchronized, on the class and on the instance, so concurrent first
 * calls build each only once.
 */
package com.welmevio.spec.product;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.log.ClassLog;

/**
 * Holds the product catalogue: the class-factory alias PRODUCT_MANAGEMENT, else an
 * AliasesBasedProductManagement with no specs. Built on first use.
 */
public class WelmevioProductManager {
	private static final ClassLog log = ClassLog.getClassLog("WelmevioProductManager");

	private static WelmevioProductManager global;

	private WelmevioProductManagement management;

	public static synchronized WelmevioProductManager getGlobal() {
		if (global == null) {
			global = new WelmevioProductManager();
		}
		return global;
	}

	public synchronized WelmevioProductManagement getManagement() {
		if (management == null) {
			try {
				management = (WelmevioProductManagement) ClassFactoryManager.getGlobal().getInstance("PRODUCT_MANAGEMENT");
			} catch (RuntimeException e) {
				// A failing alias lookup is only logged, so the fallback below still runs.
				log.warn("PRODUCT_MANAGEMENT not available (" + e.getMessage() + "); using an empty catalogue.");
			}
			// Reached when the alias lookup threw or returned null. An exception from the fallback
			// is not caught and leaves management null, so the next call tries both lookups again.
			if (management == null) {
				management = (WelmevioProductManagement) ClassFactoryManager.getGlobal()
						.getInstance("com.welmevio.impl.product.AliasesBasedProductManagement");
			}
		}
		return management;
	}
}
