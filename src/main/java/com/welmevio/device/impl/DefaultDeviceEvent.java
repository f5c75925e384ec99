/*
 * Event that carries a device identity, both as the raw string and as a DeviceID built from that
 * string's bytes, plus an optional IP address. Reads prefer the DeviceID form, falling back to the
 * string only when no DeviceID exists. The ID is written into the XMap under "deviceId" and into
 * the message when `getMessage` yields a DeviceMessage. `fromXMap` restores the ID and logs a
 * throttled warning when it is absent.
 */
package com.welmevio.device.impl;

import com.welmevio.advannet.impl.event.AdvanNetEventSupport;
import com.welmevio.impl.model.DefaultDeviceID;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.DeviceID;
import com.welmevio.util.LogUtil;

import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.jfree.util.Log;

public class DefaultDeviceEvent extends AdvanNetEventSupport implements
		DeviceEvent {
	
	static {
		// Runs once at class load. The returned object is discarded.
		ClassFactoryUtil.getObject("DEVICE_EVENT");
	}
	
	protected String devIdStr;
	protected String ip;
	protected DeviceID devId;
	
	public DefaultDeviceEvent() {
		super();
	}
	
	public DefaultDeviceEvent(String id) {
		super();
		setDeviceId(id);
	}
	
	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return "TYPE[" + type + "]";
	}
	
	public Object getSource() {
		return devId != null ? devId.toString() : null;
	}


	public String getDeviceId() {
		if(devId != null){
			return devId.toString();
		}
		return devIdStr;
	}

	/**
	 * Bytes use the platform default charset. A null ID clears `devIdStr` but leaves any earlier
	 * `devId`, so `getDeviceId` keeps returning the old value.
	 */
	public void setDeviceId(String id) {
		devIdStr = id;
		if(devIdStr != null){
			byte[] array = devIdStr.getBytes();
			devId = new DefaultDeviceID(array, 0, array.length);
		}
	}

	public Message getMessage() throws MessageException {
		EventMessage m = (EventMessage) super.getMessage();
		
		if(m instanceof DeviceMessage){
			((DeviceMessage) m).setDeviceId(getDeviceId());
		}
		return m;
	}

	public Map toXMap() {
		Map m = super.toXMap();
		
		XMLMarshallableUtil.setString(m, "deviceId", getDeviceId());
		
		return m;
	}

	public void fromXMap(Map m) {
		super.fromXMap(m);
		
		String tmp = XMLMarshallableUtil.getString(m, "deviceId");
		// When the value is void, the current ID is kept rather than cleared.
		if(!ObjectHelper.isVoid(tmp)) {
			setDeviceId(tmp);
		}  else {
			// Warn at most once per hour
			if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "DEVICE_ID_MISSING", 60*60*1000)){
				Log.warn("Device id missing in event: "+m);
			}
		}
		
	}
	
	public void passivate() {
		super.passivate();
	}

	public DeviceID getDeviceIdStatic() {
		return devId;
	}

	/**
	 * Leaves `devIdStr` unchanged, but the getters read `devId` first, so the new ID still wins.
	 */
	public void setDeviceId(DeviceID id) {
		devId = id;
	}

	public String getDeviceIP() {
		return ip;
	}

	public void setDeviceIP(String ip) {
		this.ip = ip;
	}	
	
	
}
