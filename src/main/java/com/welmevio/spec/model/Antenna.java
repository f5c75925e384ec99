package com.welmevio.spec.model;

import com.welmevio.serializable.ByteArrayMarshallable;
import com.welmevio.spec.device.RFIDDevice;

import net.ihg.util.xmap.XMLMarshallable;

/** A reader port, with its multiplexer ports, orientation, location and RF settings. */
@SuppressWarnings("rawtypes")
public interface Antenna extends RFIDDevice, Comparable, Cloneable, XMLMarshallable, ByteArrayMarshallable {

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
