package com.welmevio.spec.model;

import net.ihg.util.xmap.XMLMarshallable;

/** A reader port, with its multiplexer ports, orientation, location and RF settings. */
@SuppressWarnings("rawtypes")
public interface Antenna extends Comparable, Cloneable, XMLMarshallable {

	int getReaderPort();

	int getMuxPort();

	int getMuxPort2();

	Object clone();

	Location getLocation();

	AntennaConf getConf();

	int getDirectionOrientation();

	String getModel();

	String getControllerId();
}
