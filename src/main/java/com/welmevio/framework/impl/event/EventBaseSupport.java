package com.welmevio.framework.impl.event;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseSetter;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.util.AdvanNetEventUtil;

import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Base of the events: type, time stamp, and their XMap ("class", "type", "timeStamp"). The type
 * is written by name and read back from "type", else from "class" (the data stream names an event
 * by its type, as in &lt;class&gt;GPI&lt;/class&gt;); a "type" that names no event type is CANNOT_PARSE_TYPE.
 */
public abstract class EventBaseSupport implements EventBase, EventBaseSetter {

	protected EventBaseType type;
	protected long timeStamp;
	/** Values that travel with the event, by name. */
	protected Map<String, Object> ctx = new HashMap<String, Object>();
	protected String contextId;
	protected boolean active = true;

	public EventBaseSupport(EventBaseType type) {
		this.type = type;
		this.timeStamp = System.currentTimeMillis();
	}

	public EventBaseType getType() {
		return type;
	}

	public void setType(EventBaseType type) {
		this.type = type;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Map<String, Object> getContext() {
		return ctx;
	}

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String id) {
		this.contextId = id;
	}

	public boolean isActive() {
		return active;
	}

	/** Called when a pooled instance is taken into use again. */
	public void activate() {
		timeStamp = System.currentTimeMillis();
		active = true;
	}

	/** Called when the instance is released: clears its state. */
	public void passivate() {
		type = null;
		timeStamp = 0L;
		ctx.clear();
		contextId = null;
		active = false;
	}

	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		if (type != null) {
			XMLMarshallableUtil.setString(m, "type", type.name());
		}
		m.put("timeStamp", Long.toString(timeStamp));
		return m;
	}

	public void fromXMap(Map m) {
		Object t = m.get("type");
		EventBaseType parsed = AdvanNetEventUtil.getEnumForString(String.valueOf(t != null ? t : m.get("class")).trim(),
				DeviceEvent.EventType.class, AdvanNetEvent.AdvanNetEventType.class, SystemEvent.SystemEventType.class);
		if (parsed != null) {
			type = parsed;
		} else if (t != null) {
			throw new IllegalArgumentException("CANNOT_PARSE_TYPE");
		}
		Object ts = m.get("timeStamp");
		if (ts != null) {
			timeStamp = Long.parseLong(ts.toString().trim());
		}
	}
}
