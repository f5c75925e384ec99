/*
 * Adds the id of the device a message concerns; addMessage copies this id onto device events it
 * creates. The id goes to and from the XMap form under "id", after the parent's fields. The
 * inherited hashCode ignores it, so messages that differ only in device share a cache key.
 */
package com.welmevio.impl.advannet;

import com.welmevio.spec.advannet.StateDeviceMessage;
import com.welmevio.spec.advannet.StateDeviceMessageSetter;
import com.welmevio.spec.event.AdvanNetEvent;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultStateDeviceMessage extends DefaultStateMessage implements StateDeviceMessage, StateDeviceMessageSetter {


	private String id;
	
	public DefaultStateDeviceMessage() {}

	public DefaultStateDeviceMessage(AdvanNetEvent.AdvanNetEventType type, String id, String msg, Throwable error) {
		super(type, msg, error);
		this.id = id;
	}
	
	
	
	public String getDeviceId() {
		return id;
	}
	
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		id = XMLMarshallableUtil.getString(m, "id");
	}
	
	/**
	 * Adds the 'id' element to the structure.
	 */
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "id", id);
		return m;
	}



	public void setDeviceId(String id) {
		this.id = id;
	}
	
}
