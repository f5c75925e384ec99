package com.welmevio.spec.model;

import com.welmevio.serializable.ByteArrayMarshallable;

import net.ihg.util.xmap.XMLMarshallable;

/** A read placed at the location of the antenna that saw it. */
public interface LocatedTagData extends XMLMarshallable, ByteArrayMarshallable {

	String getEPC();

	Location getLocation();

	Antenna getAntenna();

	LocatedTagData getPoolObject();
}
