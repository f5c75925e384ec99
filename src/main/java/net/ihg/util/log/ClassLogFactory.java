/*
 * Caches one ClassLog per name; computeIfAbsent creates it on first request, so a name always maps
 * to the same instance, and a Class is keyed by its full name.
 */
package net.ihg.util.log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Hands out one ClassLog per name. */
public class ClassLogFactory {

	private static final ConcurrentMap<String, ClassLog> logs = new ConcurrentHashMap<String, ClassLog>();

	public static ClassLog getLog(String name) {
		return logs.computeIfAbsent(name, ClassLog::new);
	}

	public static ClassLog getLog(Class<?> clazz) {
		return getLog(clazz.getName());
	}
}
