/*
 * Keeps per-device values in a shared ObjectCache by prefixing each key with the current device's
 * ID. On a miss, `get` builds the value by reflectively calling the method described by a
 * CacheDefinition registered under the raw key, then stores it. `onInit` must run first, since it
 * loads the "slave" cache from configuration and registers the antenna-tree definition.
 * `setDevice` must come before any key-based call, because `getKey` dereferences `device`.
 * `keySet`, `size`, `clear` and the size methods act on the whole slave, so they are not limited
 * to this device's entries.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceCache;
import com.welmevio.spec.device.DeviceCacheSetter;
import com.welmevio.util.AntennaStructureUtil;
import com.welmevio.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.log.ClassLog;

public class DefaultDeviceCache extends InitializableBase implements
		DeviceCache, DeviceCacheSetter {
	
	private static final ClassLog log = ClassLog.getClassLog("DeviceCache");
	
	public static final String ANTENNA_TREE = "ANTENNA_TREE";
	
	/**
	 * Keyed by the raw, unprefixed key, which is also what `getObject` looks up.
	 */
	private Map<Object, CacheDefinition> map = new HashMap<Object, CacheDefinition>();	
	private ObjectCache slave;
	private Device device;

	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		this.slave = (ObjectCache) ch.getObject("slave");
		
		// Antenna tree is built lazily via AntennaStructureUtil.getNetwork(device)
		addCacheDefinition(ANTENNA_TREE, new CacheDefinition() {
			public Object getTarget() {
				return AntennaStructureUtil.class;
			}

			public List<Object> getParameters() {
				List<Object> l = new ArrayList<Object>();
				// `device` is read when the parameters are requested, not when the definition is
				// registered, so it picks up a later `setDevice`.
				l.add(device);
				return l;
			}

			public String getMethodName() {
				return "getNetwork";
			}
		});
		
	}
	
	private void addCacheDefinition(String id, CacheDefinition cacheDefinition) {
		map.put(id, cacheDefinition);
	}

	public boolean containsKey(Object key) {
		return slave.containsKey(getKey(device, key));
	}

	public Set<Object> keySet() {
		return slave.keySet();
	}

	/**
	 * A null from the slave counts as a miss, so a key whose build yields null, such as one with
	 * no definition, is rebuilt on every call.
	 */
	public synchronized Object get(Object key) {
		Object obj = slave.get(getKey(device, key)); 
		if(obj == null){
			obj = getObject(key);
			slave.put(getKey(device, key), obj, 0);
		}
		return obj;
	}

	public Object put(Object key, Object obj, long ttl) {
		return slave.put(getKey(device, key), obj, ttl);
	}

	public Object put(Object key, Object obj) {
		return slave.put(getKey(device, key), obj);
	}

	public long getLife(Object key) {
		return slave.getLife(getKey(device, key));
	}

	public int size() {
		return slave.size();
	}

	public Object remove(Object key) {
		return slave.remove(getKey(device, key));
	}

	public void clear() {
		slave.clear();		
	}
	
	private Object getKey(Device d, Object key){
		return d.getID() + "." + key;
	}

	/**
	 * Returns null after logging when no definition exists. A failed reflective call throws
	 * RuntimeException instead, so `get` propagates it and stores nothing.
	 */
	private Object getObject(Object key) {
		CacheDefinition cd = map.get(key);
		if(cd != null){
			ReflectionUtil.ReturnObject ro = ReflectionUtil.execute(
					cd.getTarget(), 
					cd.getMethodName(), 
					cd.getParameters());
			if(ro.isInError()){
				log.error("Unable to get object for: " + key);
				if(log.isDebugEnabled()){
					log.debug("", ro.th);
				}
				throw new RuntimeException("Unable to get object for: " + key + ". Error: " + ro.getErrorMsg());
			}
			return ro.obj;
		} else {			
			log.error("Device cache object not defined for key: " + key);
		}
		return null;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
	
	
	/**
	 * Describes one lazily built value as the target, method name and argument list handed to
	 * ReflectionUtil.execute.
	 */
	protected static interface CacheDefinition {
		public Object getTarget();
		public String getMethodName();
		public List<Object> getParameters();
	}

	public int hardSize() {
		return slave.hardSize();
	}

	public int softSize() {
		return slave.softSize();
	}

	public Set softKeySet() {
		return slave.softKeySet();
	}

	public long getDefaultLife() {
		return slave.getDefaultLife();
	}
	
}
