/*
 * Keeps the latest location of each tag, and separately its extended location data, in two
 * expiring caches keyed by the bytes of the tag's EPC. Both caches share the capacity and
 * time-to-live read once from global configuration when the class loads, which default to 1024
 * entries and 300 seconds.
 */
package com.welmevio.impl.location;

import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.LocationDataContainer;
import com.welmevio.spec.model.LocationStorage;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.collections.Z0ByteObjectValueExpireCache;

import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ValueCache;

/**
 * Default impl for LocationStorage.
 * Configuration:
 * com.welmevio.LocationStorage.DefTagCacheSize = 1024
 * com.welmevio.LocationStorage.DefTagCacheTTLSecs = 300
 */
public class DefaultLocationStorage extends InitializableBase implements LocationStorage {

	private static final int DEF_TAGCACHE_SIZE = ConfigurationHelper.getGlobal()
		.getIntX("com.welmevio.LocationStorage.DefTagCacheSize", "com.welmevio.LocationStorage.DefTagCacheSize", 1024);
	private static final int DEF_TAGCACHE_TTL = ConfigurationHelper.getGlobal()
		.getIntX("com.welmevio.LocationStorage.DefTagCacheTTLSecs", "com.welmevio.LocationStorage.DefTagCacheTTLSecs", 300);

	private ValueCache<byte[], Location> cache =
		(ValueCache)(new Z0ByteObjectValueExpireCache.Builder().withMaxCapacity(DEF_TAGCACHE_SIZE).withTTLNS(TimeUnit.SECONDS.toNanos(DEF_TAGCACHE_TTL)).doReuseKeys(true).build());

	private ValueCache<byte[], LocationDataContainer> cache2 =
		(ValueCache)(new Z0ByteObjectValueExpireCache.Builder().withMaxCapacity(DEF_TAGCACHE_SIZE).withTTLNS(TimeUnit.SECONDS.toNanos(DEF_TAGCACHE_TTL)).doReuseKeys(true).build());

	@Override
	public void addLocation(TagDataX tag, Location location) {
		// Stores a copy stamped with the current time, so the caller's Location is not modified
		// and ts records when it was stored here.
		Location tmp = new Location(location.getX(), location.getY(), location.getZ(), location.getLocID());
		tmp.ts = System.currentTimeMillis();
		cache.put(tag.getEPC().createByteArray(), tmp);
	}

	@Override
	public Location getLocation(TagDataX tag){
		return cache.get(tag.getEPC().createByteArray());
	}

	/**
	 * Only the basic-location cache is emptied; the extended entries in cache2 remain.
	 */
	@Override
	public void clear(){
		cache.clear();
	}

	@Override
	public void addExtendedLocation(TagDataX tag, LocationDataContainer location) {
		cache2.put(tag.getEPC().createByteArray(), location);
	}

	@Override
	public LocationDataContainer getExtendedLocation(TagDataX tag){
		return cache2.get(tag.getEPC().createByteArray());
	}

}
