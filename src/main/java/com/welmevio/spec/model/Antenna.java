package com.welmevio.spec.model;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;

/** A reader port, with its multiplexer ports, orientation, location and RF settings. */
@SuppressWarnings("rawtypes")
public interface Antenna extends Comparable, Cloneable {

	int getReaderPort();

	int getMuxPort();

	int getMuxPort2();

	Object clone();

	Location getLocation();

	AntennaConf getConf();

	int getDirectionOrientation();

	Map toXMap();

	void fromXMap(Map m) throws InvalidFormatException;

	String getModel();

	String getControllerId();
}
