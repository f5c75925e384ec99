/*
 * Builds a system mode from configuration. onInit collects device specs, records the default mode
 * id, gathers device mode definitions and instantiates the actuators shared by all modes. When
 * USE_PROXY is on, a mode definition that has an id stays as a raw map in modesProxied. It becomes
 * a DeviceMode only on first lookup, either by id or all at once before any method that walks
 * every mode. Both mode maps are guarded by locking modesProxied.
 */
package com.welmevio.conf;

import com.welmevio.framework.spec.AllowedValues;
import com.welmevio.framework.spec.Identifiable;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.conf.SystemMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.product.WelmevioProductManager;
import com.welmevio.util.CodeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

public class DefaultSystemMode extends InitializableBase implements SystemMode{


    /**
     * Read once when the class loads and defaults to true; it decides for every instance whether
     * mode definitions that have an id are deferred.
     */
    private static final boolean USE_PROXY = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.conf.UseProxy","com.welmevio.conf.UseProxy", true); 
    private static final ClassLog log = ClassLog.getClassLog("[CONF_MANAGEMENT]");
    private Collection<DeviceSpec>deviceSpecs=new ArrayList<DeviceSpec>();
    /**
     * Holds instantiated modes keyed by their own getID(). Insertion order is kept, and it fixes
     * the order seen by getDeviceModes and getDeviceModeForReadMode.
     */
    private Map<String, DeviceMode>modes=new LinkedHashMap<String, DeviceMode>();
	/**
	 * Holds the raw maps of modes not yet instantiated, keyed by the configured id. An entry
	 * leaves this map once loading is tried, whether or not it succeeds.
	 */
	private Map<String, Map>modesProxied=new LinkedHashMap<String, Map>();
    private List<ActuatorMap> allModeActuators = new ArrayList<ActuatorMap>();
    private String id;
    /**
     * Caches the result of getDefaultDeviceMode; it stays null while the default id cannot be
     * resolved, so each later call retries the lookup.
     */
    private DeviceMode defMode;
    private String defaultId;
    private String source;

    
    public void onInit(){
        super.onInit();
        ConfigurationHelper configHelper=getConfigurationHelper();
        id=configHelper.getString("id");
        
        //load the device specs given as Welmevio codes
        List<Map<String, Object>>specList=configHelper.getList("specs", "spec");
        if (specList!=null && specList.size()>0){
            for (Map specMap:specList){
                // A code that fails to parse or resolve is printed and skipped, so one bad entry
                // does not stop the rest from loading.
                try{
                    String codeString=(String) specMap.get("code");
                    WelmevioCode code=CodeUtil.parseCode(codeString);
                    deviceSpecs.add(WelmevioProductManager.getGlobal().getManagement().resolve(code));                    
                }catch (WelmevioCodeException e) {
                    e.printStackTrace();
                }
            }            
        }
        //also load the device specs given as system specs
        specList=configHelper.getList("systemSpecs", "systemSpec");
        if (specList!=null){
            for (Map specMap:specList){
                // Built straight from its configuration map by the global class factory, bypassing
                // code resolution.
                DeviceSpec deviceSpec=(DeviceSpec) ClassFactoryManager.getGlobal().getInstance(specMap);
                deviceSpecs.add(deviceSpec);
            }            
        }
        
        if (deviceSpecs.size()==0){
            log.warn("No device specs defined for system mode "+id);
        }
        // Only the id is kept; getDefaultDeviceMode looks the mode up later, because it may still
        // be pending in modesProxied.
        defaultId=configHelper.getString("defaultMode");
        if (ObjectHelper.isVoid(defaultId)){
            log.warn("Default device mode not defined for system mode: "+id);
        }
        
        // Modes may be declared under any of four alternative list and element names, and all of
        // them are read into one list.
        List<Map<String, Object>>modeList=configHelper.getList(new String[]{"deviceModes","xdeviceModes", "ydeviceModes", "zdeviceModes"},new String[]{"deviceMode","xdeviceMode", "ydeviceMode","zdeviceMode"});
		if (modeList!=null){
			for (Map<String, Object>modeMap:modeList){
				String id = (String)modeMap.get("id");
				// With proxying on, a mode with a non-empty id is only recorded. A mode without an
				// id could not be found by id later, so it is built at once, as every mode is when
				// proxying is off.
				if(USE_PROXY && !ObjectHelper.isVoid(id))
					modesProxied.put(id,modeMap);
				else{
					try{
						DeviceMode dm =(DeviceMode) ClassFactoryManager.getGlobal().getInstance(modeMap);
						// A null instance is logged and skipped; an exception is printed and also
						// leaves the mode out.
						if (dm==null){
							log.error("Error loading DeviceMode: "+modeMap);
							continue;
						}
						modes.put(dm.getID(), dm);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		
		// Each allModes entry may hold an actuators list whose elements are instantiated one by
		// one, so a failing actuator drops only itself.
		List<Map<String, Object>> allModeList=configHelper.getList(new String[]{"allModes","xallModes", "yallModes", "zallModes"}, new String[]{"allMode","xallMode", "yallMode", "zallMode"});
		if (allModeList!=null){
		    for (Map<String, Object>allModeMap:allModeList){
				try{
					List<Map> actuatorList=XMapUtil.getMultipleChild(allModeMap, "actuators", "actuator");
					if (actuatorList!=null){
						for (Map<String, Object>actuatorMap:actuatorList){
					        try {
						    	ActuatorMap globalActuatorMap = (ActuatorMap)ClassFactoryManager.getGlobal().getInstance(actuatorMap);	
						    	this.allModeActuators.add(globalActuatorMap);						    
							} catch (Exception e) {
					            e.printStackTrace();
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
    }

    public Collection<DeviceSpec> getDeviceSpecs(){ return deviceSpecs; }
    public String getID(){  return id; }

    /**
     * Loads every pending mode first so the result covers all of them; the synchronized view is
     * still backed by the live map.
     */
    public Collection<DeviceMode> getDeviceModes(){ loadAllProxied(); return Collections.synchronizedCollection(modes.values()); }
    
    /**
     * Counts without loading anything by summing pending and loaded modes, because loading moves
     * an entry from one map to the other. A pending mode that fails to load leaves both maps.
     */
    public int getDeviceModesSize(){
    	if(USE_PROXY)
    		return modesProxied.size()+modes.size();
    	else
    		return modes.size();
    }
    
    /**
     * Loads all pending modes so the id set is complete; the result is a read-only view of the
     * live keys.
     */
    public Collection<String> getDeviceModeIds(){ loadAllProxied(); return Collections.unmodifiableCollection(modes.keySet());	}
	
	public DeviceMode getDeviceModeForId(String id){ return getDeviceModeForIdProxied(id); }
    
    /**
     * Instantiates each pending map and logs and skips any the factory returns null for. It then
     * empties modesProxied, so each entry is tried at most once.
     */
    private void loadAllProxied(){
    	synchronized (modesProxied) {
    		for(String id : modesProxied.keySet()){
    			DeviceMode dm =(DeviceMode) ClassFactoryManager.getGlobal().getInstance(modesProxied.get(id));
    			if (dm==null){
    				log.error("Error loading DeviceMode: "+modesProxied.get(id));
    				continue;
    			}
    			modes.put(dm.getID(), dm);
    		}
    		modesProxied.clear();
		}    	
    } 
    
    /**
     * Checks loaded modes first, then builds only the requested pending mode. The entry is removed
     * even when building fails, so later calls for that id return null without a retry. Example:
     * with modesProxied holding scan, the first call builds it and moves it into modes, and a
     * second call finds it there.
     */
    private DeviceMode getDeviceModeForIdProxied(String id){
    	synchronized (modesProxied) {
    	DeviceMode dm = modes.get(id);
       	if(dm == null)
    		synchronized (modesProxied) {    			
    			Map modeMap = modesProxied.get(id);
    			if(modeMap != null){
    				dm =(DeviceMode) ClassFactoryManager.getGlobal().getInstance(modeMap);
    				if (dm==null)
    					log.error("Error loading DeviceMode: "+modeMap);
    				else
    					modes.put(dm.getID(), dm);
    				modesProxied.remove(id);
    			}
    		}
    	return dm;
    	}
    }
    
    public synchronized DeviceMode getDefaultDeviceMode(){
        if (defMode==null){
            defMode=getDeviceModeForId(defaultId);
            if (defMode==null){
                log.warn("Default device mode "+defaultId+" for system: "+id+" cannot be found");
            }
        }
        return defMode;
    }
    
    
    public String getSource(){ return source; }
    protected void setSource(String source){ this.source=source; }
    
    // --- marshallable
    
    public Map toXMap(){
        // Pending modes are loaded first so that deviceModes lists every mode, not only those
        // already looked up.
        loadAllProxied();
        Map m=new LinkedHashMap();
        XMLMarshallableUtil.setString(m, "id", id);
        XMLMarshallableUtil.setString(m, "defaultMode", defaultId);
        XMLMarshallableUtil.setMapOfMarshallables(m, "deviceSpecs", "deviceSpec", deviceSpecs);        
        XMLMarshallableUtil.setMapOfMarshallables(m, "deviceModes", "deviceMode", modes.values());
        return m;
    }

    
    
    public void fromXMap(Map m) throws InvalidFormatException{
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    // --- Hidable (more or less)
    
    private Collection<String>hidden=new HashSet<String>();

    public void addHiddenAttribute(String att){ hidden.add(att); }

    public void addHiddenAttributes(Collection<String>atts){ hidden.addAll(atts); }

	@Override
	public DeviceMode getDeviceModeForReadMode(RFIDReadMode readMode) {
		
		// Walks the modes in insertion order. It returns the first mode whose default read mode,
		// or any listed read mode, has the same getMode() value as the argument, and null when
		// none matches.
		loadAllProxied();

		for(DeviceMode dm : this.modes.values())
			if(dm.getDefaultReadMode().getMode().equals(readMode.getMode())){
				return dm;
			}else
				for(RFIDReadMode r : dm.getReadModes())
					if(r.getMode().equals(readMode.getMode()))
						return dm;
		
		return null;
	}

	@Override
	public ActuatorConf getCommonActuatorConf(Device d) {
		// The shared list is passed as an unmodifiable view, so the returned configuration cannot
		// change it.
		return new DefaultConfRuntime.DummyActuatorMap(Collections.unmodifiableList(allModeActuators), d);
	}
    
    private static class DeviceModeProxied implements DeviceMode{

    	private Map data;
    	private DeviceMode real = null;
    	
		private DeviceModeProxied(Map data){this.data = data;}
    	
		public String getID(){ loadReal(); return real.getID(); }

		@SuppressWarnings("unchecked")
		private synchronized void loadReal(){
			if(this.real == null)
				this.real = (DeviceMode) ClassFactoryManager.getGlobal().getInstance(data);
		}
		
		@Override
		public AllowedValues getAllowedObjects(Class<? extends Identifiable> classname){ loadReal(); return real.getAllowedObjects(classname); }

		@SuppressWarnings("unchecked")
		@Override
		public Map toXMap(){ loadReal();return real.toXMap(); }

		@SuppressWarnings("unchecked")
		@Override
		public void fromXMap(Map m) throws InvalidFormatException{ loadReal(); real.fromXMap(m); }

		@Override
		public void addHiddenAttribute(String att){ loadReal(); real.addHiddenAttribute(att); }

		@Override
		public void addHiddenAttributes(Collection<String> atts){ loadReal(); real.addHiddenAttributes(atts); }

		@Override
		public List<RFIDReadMode> getReadModes() { loadReal(); return real.getReadModes(); }

		@Override
		public ActuatorConf getDefaultActuatorConf(Device device) { loadReal(); return real.getDefaultActuatorConf(device); }

		@Override
		public Collection<ActuatorEvent> getAvailableEvents() { loadReal(); return real.getAvailableEvents(); }

		@Override
		public Collection<ActuatorAction> getAvailableActions() { loadReal(); return real.getAvailableActions(); }

		@Override
		public RFIDReadMode getDefaultReadMode() { loadReal();return real.getDefaultReadMode(); }

		@Override
		public ReadTrigger getReadTrigger() { loadReal(); return real.getReadTrigger(); }
    	
    }
}
