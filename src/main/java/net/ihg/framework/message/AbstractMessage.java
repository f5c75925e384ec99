/*
 * Carries a message's type and status and turns them into an XMap and back. toXMap also writes the
 * class alias so that the message factory can rebuild the right class. fromXMap reads only type
 * and status and leaves the choice of class to its caller.
 */
package net.ihg.framework.message;

import java.util.HashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Base of a message: its type and the class alias, as an XMap.
 */
public abstract class AbstractMessage implements Message {

	protected String type;
	protected String status;

	public AbstractMessage() {
	}

	public AbstractMessage(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map toXMap() {
		Map m = new HashMap();
		// The alias from ClassFactoryUtil, not the plain class name, goes under "class".
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		XMLMarshallableUtil.setString(m, "type", type);
		XMLMarshallableUtil.setString(m, "status", status);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		this.type = XMLMarshallableUtil.getString(m, "type");
		this.status = XMLMarshallableUtil.getString(m, "status");
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + type + "]";
	}
}
