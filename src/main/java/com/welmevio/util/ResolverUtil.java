/*
 * Finds the default InventoryResolver under the key "DEFAULT_RESOLVER" in the global
 * ClassFactoryManager, and hands read events to a given resolver.
 */
package com.welmevio.util;

import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.reader.InventoryResolver;

import java.util.List;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.log.ClassLog;

public class ResolverUtil {
	
	private static final ClassLog log = ClassLog.getClassLog("ResolverUtil");
	
	public static InventoryResolver getDefault() {
		return (InventoryResolver) ClassFactoryManager.getGlobal().getInstance("DEFAULT_RESOLVER");
	}

	public static List<LocatedTagData> resolveInventory(List<ReadEvent> events, InventoryResolver resolver) {
		// A null resolver is logged as a warning and gives null rather than an empty list, so
		// callers must check for it.
		if (resolver == null) {
			log.warn("resolveInventory null resolver!!");
			return null;
		}
		return resolver.resolve(events);
	}
}
