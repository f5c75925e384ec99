/*
 * Delegates device discovery to slave discoverers chosen from configuration. onInit reads an
 * optional default slave, an optional comma-separated white list and, when useAddressType is set,
 * per-type slaves under the keys "ipv4" and "serial". Every slave read this way is gathered in
 * allSlaves. That collection drives listener registration and the pause, restart, start,
 * waitForFirstCycle and shutdown calls. getSlave picks the slave for one address: it classifies
 * the address as a serial port or a network address, caches that type, and falls back to the
 * default slave.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.comm.CommUtil;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.discovery.DeviceDiscoveryListener;
import com.welmevio.spec.reader.ReaderManager;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.SoftHardLRUCacheX;
import net.ihg.util.log.ClassLog;

public abstract class DeviceDiscovererSupport extends InitializableBase implements DeviceDiscoverer {
	protected static final ClassLog log = ClassLog.getClassLog("DeviceDiscoverer");
	protected String id;
	protected List<DeviceDiscoveryListener> listeners = new ArrayList<DeviceDiscoveryListener>();
	private DeviceDiscoverer slave;
	protected List<String> whiteList;
	protected Set<String> ignore;

	protected boolean useAddressType;
	private Map<String,DeviceDiscoverer> typeSlaves = new HashMap<String,DeviceDiscoverer>();
	 /**
	  * Holds the type already worked out for an address ("serial" or "ipv4"), so getSlave skips
	  * reclassifying it while the entry stays cached.
	  */
	 ObjectCache<String, String> addressTypesCache = (ObjectCache) new SoftHardLRUCacheX(50, 50,86400000L, false);
	/**
	 * Filled in onInit in this order: default slave, then the ipv4 slave, then the serial slave.
	 * The same object may be added more than once if it is configured under several keys.
	 */
	private Collection<DeviceDiscoverer> allSlaves = new ArrayList();
	
    @Override
	public void onInit() {
		ConfigurationHelper ch = getConfigurationHelper();
		id = ch.getString("id");
		// The default slave, used by getSlave whenever no type slave matches or useAddressType is
		// off.
		slave = (DeviceDiscoverer)ch.getObject("slave");
		if(slave != null){
			allSlaves.add(slave);
		}
		String tmp = ch.getString("whiteList");
		if(!ObjectHelper.isVoid(tmp)){
			whiteList = StringUtil.toList(tmp,",");
			
		}
		useAddressType = ch.getBoolean("useAddressType",false);
		// Type slaves are read only when useAddressType is true. A failure while building either
		// one is rethrown as RuntimeException, which aborts init.
		if(useAddressType){
			if(ch.existsKey("ipv4")){
				try{
					DeviceDiscoverer dd = (DeviceDiscoverer)ch.getObject("ipv4");
					if(dd != null){
						typeSlaves.put("ipv4",dd);
						allSlaves.add(dd);
					}
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			}
			if(ch.existsKey("serial")){
				try{
					DeviceDiscoverer dd = (DeviceDiscoverer)ch.getObject("serial");
					if(dd != null){
						typeSlaves.put("serial",dd);
						allSlaves.add(dd);
					}
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			}
		}
	}

	public String getId() {
		return id;
	}
	
	
	@Override
	public void addListener(DeviceDiscoveryListener listener) {
		if(listener != null){
			listeners.add(listener);
			// The default slave and any type slaves receive the listener, each only once.
			List<DeviceDiscoverer> registered = new ArrayList<DeviceDiscoverer>();
			for(DeviceDiscoverer dd : getAllSlaves()){
				if(!registered.contains(dd)){
					registered.add(dd);
					dd.addListener(listener);
				}
			}
		}
	}
	
	/**
	 * Removes the listener only from this discoverer's own list. Slaves that received it in
	 * addListener keep it.
	 */
	public void removeListener(DeviceDiscoveryListener listener) {
		if(listener != null){
			listeners.remove(listener);
		}
	}
	
	protected boolean hasSlave(String address){
		return getSlave(address) != null;
	}
	
	protected Collection<DeviceDiscoverer> getAllSlaves(){
		return allSlaves;
	}
	
	/**
	 * For example, with useAddressType on and an uncached address that is not a comm port but is a
	 * valid network address, the type becomes "ipv4" and is cached. The ipv4 slave is returned if
	 * one is configured; otherwise the check below fails too and the default slave is returned. An
	 * address of neither kind leaves the type void and also gets the default slave.
	 */
	protected DeviceDiscoverer getSlave(String address){
		if(useAddressType){
			String type = addressTypesCache.get(address);
			if(ObjectHelper.isVoid(type)){
				if(CommUtil.isCommPort(address)){
					type = "serial";
					addressTypesCache.put(address,type,0L);
					if(typeSlaves.containsKey("serial")){
						return typeSlaves.get("serial");
					}
				}else if(NetworkUtil.isValidAddress(address)){
					type = "ipv4";
					addressTypesCache.put(address,type,0L);
					if(typeSlaves.containsKey("ipv4")){
						return typeSlaves.get("ipv4");
					}
				}
			}
			if(!ObjectHelper.isVoid(type)){
				if(typeSlaves.containsKey(type)){
					return typeSlaves.get(type);
				}
			}
		}
		return slave;
	}

	/**
	 * Listeners are called in registration order. The first IOException stops the loop, so later
	 * listeners are not notified.
	 */
	protected void notify(DeviceDiscoveryListener.DeviceDiscoveryEvent event) throws IOException{
		for(DeviceDiscoveryListener l: listeners){
			l.notify(event);
		}
	}
	
	/**
	 * Counts an address as loaded when the monitor lists it as untracked, or when a device or
	 * reader is already registered for its IP. Otherwise it is loaded only if the monitor tracks
	 * it.
	 */
	protected boolean isLoaded(InetAddress deviceAddress){
		if (!DeviceManager.getGlobal().getMonitor().isUntracked(NetworkUtil.addressToString(deviceAddress))
				&& DeviceManager.getGlobal().getManagement().getDeviceForIP(deviceAddress.getHostAddress()) == null 
				&& ReaderManager.getGlobal().getManagement().getReaderForIP(deviceAddress.getHostAddress()) == null) {
			if(DeviceManager.getGlobal().getMonitor().isTracked(NetworkUtil.addressToString(deviceAddress))){
				//se encuentra en tracked mala pero managed
				return true; 
			}else{
				return false;
			}
		}else{
			return true;
		}
	}
	
	public void setIgnoreDeviceList(Set<String> ignore){
		this.ignore = ignore;
	}
	
	/**
	 * Needs setIgnoreDeviceList to have been called first, since ignore starts out null.
	 */
	public void clearIgnoreDeviceList(){
		ignore.clear();
	}
	
	
	@Override
	public void pause() {
		for(DeviceDiscoverer dd : getAllSlaves()){
			dd.pause();
		}
	}

	@Override
	public void restart() {
		for(DeviceDiscoverer dd : getAllSlaves()){
			dd.restart();
		}
	}
	
	/**
	 * With no slave for the address this throws NOT_IMPLEMENTED rather than returning false.
	 */
	public boolean pingDevice(String address) throws Exception{
		if(getSlave(address) != null){
			return getSlave(address).pingDevice(address);
		}
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	@Override
	public void waitForFirstCycle() {
		for(DeviceDiscoverer dd : getAllSlaves()){
			dd.waitForFirstCycle();
		}
	}

	@Override
	public void shutdown() {
		for(DeviceDiscoverer dd : getAllSlaves()){
			dd.shutdown();
		}
	}

	@Override
	public void start() {
		for(DeviceDiscoverer dd : getAllSlaves()){
			dd.start();
		}
	}
	
}
