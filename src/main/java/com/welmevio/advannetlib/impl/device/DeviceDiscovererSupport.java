/*
 * Base for device discoverers. onInit reads an id, an optional slave discoverer, an
 * AdvanNetDiscoverer and a comma-separated whitelist from configuration. Listeners registered here
 * are also registered on the slave, so both discoverers report to the same listeners. notify
 * delivers an event to each local listener in registration order.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.AdvanNetDiscoverer;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceDiscoverer;
import com.welmevio.advannetlib.spec.device.DeviceDiscovererListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;

public abstract class DeviceDiscovererSupport extends InitializableBase implements DeviceDiscoverer {

	protected static final ClassLog log = ClassLog.getClassLog("[DEVICE_DISCOVERER]");
	
	protected String id;
	
	protected List<DeviceDiscovererListener> listeners = new ArrayList<DeviceDiscovererListener>();
	
	protected DeviceDiscoverer slave ;
	
	/**
	 * Null when the whiteList setting is void, otherwise the setting split on commas.
	 */
	protected List<String> whiteList;
	
	protected AdvanNetDiscoverer advanNetDiscoverer;
	
	@Override
	public void onInit() {
		ConfigurationHelper ch = this.getConfigurationHelper();
		this.id =ch.getString("id");
		// Cast from configuration, so an object of another type fails here with
		// ClassCastException.
		this.slave = (DeviceDiscoverer) ch.getObject("slave");
		this.advanNetDiscoverer = (AdvanNetDiscoverer) ch.getObject("advanNetDiscoverer");
		
		String tmp = ch.getString("whiteList");
		if ( !ObjectHelper.isVoid(tmp) ) {
			this.whiteList = StringUtil.toList(tmp, ",");
		}
		
		
	}
	
	public String getId() {
		return id;
	}
	
	@Override
	public void registerListener(DeviceDiscovererListener listener) {
		// Null listeners are ignored. A listener registered twice is stored twice and gets each
		// event twice, and it is forwarded only if onInit has already set the slave.
		if (listener != null)  {
			this.listeners.add(listener);
			if ( this.slave != null){
				this.slave.registerListener(listener);
			}
		}
	}
	
	public void removeListener(DeviceDiscovererListener listener) {
		if (listener != null) {
			// Removes the listener only from this discoverer's list, so the slave keeps it.
			this.listeners.remove(listener);
		}
	}
	
	protected void notify(DeviceDiscovererListener.DeviceDiscovererEvent event) {
		// An exception from one listener propagates, and the listeners after it are not notified.
		for ( DeviceDiscovererListener listener: this.listeners) {
			listener.notify(event);
		}
	}

	/******************** Support Classes **********************/
	protected static class DummyDiscovererEvent implements DeviceDiscovererListener.DeviceDiscovererEvent {

		private Collection<Device> list = new ArrayList<Device>();
		private DeviceDiscovererListener.DeviceDiscovererEvent.Type type;
		private Throwable t;
		
		public DummyDiscovererEvent(Device d, DeviceDiscovererListener.DeviceDiscovererEvent.Type type) {
			list.add(d);
			this.type = type;
		}
		
		public DummyDiscovererEvent(Collection<Device> d, DeviceDiscovererListener.DeviceDiscovererEvent.Type type) {
			// Keeps the caller's collection itself, so changes to it show in getDevices.
			this.list = d;
			this.type = type;
		}
		
		/**
		 * No device is added, so getDevices returns an empty list for error events.
		 */
		public DummyDiscovererEvent(DeviceDiscovererListener.DeviceDiscovererEvent.Type type, Throwable t) {
			this.type = type;
			this.t = t;
		}
		
		public DeviceDiscovererListener.DeviceDiscovererEvent.Type getType() {
			return type;
		}

		public Collection<Device> getDevices() {
			return list;
		}

		public Throwable getError() {
			return t;
		}
		
	}
	
}
