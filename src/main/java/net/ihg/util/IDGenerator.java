/*
 * Keeps one AtomicLong per name in a shared static map; computeIfAbsent and incrementAndGet give
 * concurrent callers distinct ids for a name.
 */
package net.ihg.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Sequential ids per name: name-1, name-2, ... */
public class IDGenerator {

	private static final Map<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

	public static String generateNewId(String name) {
		return name + "-" + counters.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
	}
}
