/*
 * Carries one event together with the agent and device ids, and converts all of them to an XMap
 * and back. The event is stored as its own nested XMap under "event". Reading rebuilds the event
 * through the global class factory from that map's "class" entry, then lets the new event fill
 * itself from the same map.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;

import java.util.Map;

import net.ihg.framework.message.AbstractMessage;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * The message that carries an event (alias DEFAULT_MESSAGE): the event's type, the agent and
 * device it comes from, and the event itself under "event".
 */
public class DefaultEventMessage extends AbstractMessage implements EventMessage, DeviceMessage {

	private AdvanNetEvent event;
	private String deviceId;
	private String advanNetId;

	public AdvanNetEvent getEvent() {
		return event;
	}

	public void setEvent(AdvanNetEvent event) {
		this.event = event;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String id) {
		this.deviceId = id;
	}

	public void setAdvanNetId(String id) {
		this.advanNetId = id;
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "advanNetId", advanNetId);
		XMLMarshallableUtil.setString(m, "deviceId", deviceId);
		// A null event leaves "event" out of the map.
		if (event != null) {
			m.put("event", event.toXMap());
		}
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		advanNetId = XMLMarshallableUtil.getString(m, "advanNetId");
		deviceId = XMLMarshallableUtil.getString(m, "deviceId");
		Object e = m.get("event");
		// Without a nested map that has "class", the event field keeps its earlier value; the
		// object that newObject builds must be an AdvanNetEvent or the cast fails.
		if (e instanceof Map && ((Map) e).get("class") != null) {
			event = (AdvanNetEvent) ClassFactoryManager.getGlobal().newObject(((Map) e).get("class").toString());
			event.fromXMap((Map) e);
		}
	}
}
