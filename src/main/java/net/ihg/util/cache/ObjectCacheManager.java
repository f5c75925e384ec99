package net.ihg.util.cache;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ObjectCache;

/**
 * Hands out new caches. getNew(id, type) builds the alias named type (a cache class with its
 * settings, defined in the aliases files); without such an alias it gives an LRU cache of 1000
 * entries whose entries do not expire unless a life is given.
 */
public class ObjectCacheManager {

	@SuppressWarnings("rawtypes")
	public static ObjectCache getNew(String id, String type) {
		try {
			Object o = ClassFactoryManager.getGlobal().getInstance(type);
			if (o instanceof ObjectCache) return (ObjectCache) o;
		} catch (IllegalArgumentException e) {
			// no such alias: default cache
		}
		return new SoftHardLRUCacheX<Object, Object>(0, 1000, 0L, false);
	}
}
