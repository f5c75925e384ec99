package net.ihg.util.xmap;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;

/** An object that writes itself to, and reads itself from, an XMap (nested Map of the XML). */
public interface XMLMarshallable {

	@SuppressWarnings("rawtypes")
	Map toXMap();

	@SuppressWarnings("rawtypes")
	void fromXMap(Map m) throws InvalidFormatException;
}
