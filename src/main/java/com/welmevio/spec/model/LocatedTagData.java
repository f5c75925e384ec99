package com.welmevio.spec.model;

/** A read placed at the location of the antenna that saw it. */
public interface LocatedTagData {

	Location getLocation();

	LocatedTagData getPoolObject();
}
