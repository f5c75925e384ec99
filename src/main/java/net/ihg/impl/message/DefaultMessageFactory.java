package net.ihg.impl.message;

import java.util.Map;

import net.ihg.framework.message.AbstractMessage;
import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageFactory;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * Creates messages through the class factory: a message type is the alias (or class name) of the
 * class that implements it (else DEFAULT_MESSAGE), and an XMap names its class under "class".
 */
public class DefaultMessageFactory implements MessageFactory {

	public static final String DEFAULT_MESSAGE = "DEFAULT_MESSAGE";

	/**
	 * The class aliased by the type; a type without its own alias (or class) is created from the
	 * alias DEFAULT_MESSAGE.
	 */
	public Message newInstance(String type) throws MessageException {
		try {
			return newInstance(type, type);
		} catch (MessageException e) {
			return newInstance(type, DEFAULT_MESSAGE);
		}
	}

	public Message newInstance(String type, String classname) throws MessageException {
		Object o;
		try {
			o = ClassFactoryUtil.getObject(classname);
		} catch (Exception e) {
			throw new MessageException("Unable to create message of type " + type + " (" + classname + ")", e);
		}
		if (!(o instanceof Message)) {
			throw new MessageException("Not a message: " + classname + " for type " + type);
		}
		if (o instanceof AbstractMessage && ((AbstractMessage) o).getType() == null) {
			((AbstractMessage) o).setType(type);
		}
		return (Message) o;
	}

	public XMLMarshallable fromXMap(Map m) throws InvalidFormatException {
		return fromXMap(m, false);
	}

	/**
	 * Without a "class" entry the object is built from its "type", unless forceClassname is set.
	 */
	public XMLMarshallable fromXMap(Map m, boolean forceClassname) throws InvalidFormatException {
		Object cl = m.get("class");
		if (cl instanceof String) {
			return fromXMap(m, (String) cl);
		}
		Object type = m.get("type");
		if (forceClassname || !(type instanceof String)) {
			throw new InvalidFormatException("No class in map " + m);
		}
		try {
			Message msg = newInstance((String) type);
			msg.fromXMap(m);
			return msg;
		} catch (MessageException e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}
	}

	public XMLMarshallable fromXMap(Map m, String classname) throws InvalidFormatException {
		Object o;
		try {
			o = ClassFactoryUtil.getObject(classname);
		} catch (Exception e) {
			throw new InvalidFormatException("Unable to create " + classname, e);
		}
		if (!(o instanceof XMLMarshallable)) {
			throw new InvalidFormatException("Not marshallable: " + classname);
		}
		((XMLMarshallable) o).fromXMap(m);
		return (XMLMarshallable) o;
	}
}
