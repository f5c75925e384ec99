package com.welmevio.spec.model;

/** Last location of each tag, simple and extended. */
public interface LocationStorage {

	int DefTagCacheSize = 10000;
	int DefTagCacheTTLSecs = 60;

	void addLocation(TagDataX tag, Location location);

	Location getLocation(TagDataX tag);

	void clear();

	void addExtendedLocation(TagDataX tag, LocationDataContainer location);

	LocationDataContainer getExtendedLocation(TagDataX tag);
}
