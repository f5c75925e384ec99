/*
 * Holds a fixed event type and a collection of discovered devices for delivery to discovery
 * listeners.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.discovery.DeviceDiscoveryListener;

import java.util.ArrayList;
import java.util.Collection;

public class DummyDiscoveryEvent implements DeviceDiscoveryListener.DeviceDiscoveryEvent{
	private Collection<Device> list = new ArrayList<Device>();
	private Type type;
	
	public DummyDiscoveryEvent(Device d,Type type){
		list.add(d);
		this.type = type;
	}
	
	public DummyDiscoveryEvent(Collection<Device> d,Type type){
		// Keeps the caller's collection itself, so changes the caller makes to it later show
		// through getDevices.
		list = d;
		this.type = type;
	}
	
	@Override
	public Type getType() {
		return type;
	}

	@Override
	public Collection<Device> getDevices() {
		return list;
	}

}
