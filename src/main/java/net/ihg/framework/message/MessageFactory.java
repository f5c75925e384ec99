/*
 * Builds messages from a type name and rebuilds marshalled objects from XMaps. The overloads
 * differ in where the class comes from: the map's own entry, a given class name, or the type.
 */
package net.ihg.framework.message;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * Creates messages by type and rebuilds marshalled objects from their XMap.
 */
public interface MessageFactory {

	Message newInstance(String type) throws MessageException;

	Message newInstance(String type, String classname) throws MessageException;

	XMLMarshallable fromXMap(Map m) throws InvalidFormatException;

	XMLMarshallable fromXMap(Map m, String classname) throws InvalidFormatException;

	/**
	 * With forceClassname set, a map without a "class" entry is rejected.
	 */
	XMLMarshallable fromXMap(Map m, boolean forceClassname) throws InvalidFormatException;
}
