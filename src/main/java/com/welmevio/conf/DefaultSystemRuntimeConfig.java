/*
 * Captures the running system as serializable maps: the device controller's map, one map per
 * service that can marshal itself, and maps for the classes named in othersList. The constructor
 * takes the snapshot, and onInit reads othersList from configuration again to refresh those
 * entries. toXMap and fromXMap carry the snapshot out and back in, tagging each child map with its
 * name so it can be keyed again on reading.
 */
package com.welmevio.conf;

import com.welmevio.spec.conf.SystemRuntimeConfig;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.reader.ControllerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.framework.service.Service;
import net.ihg.framework.service.ServiceManager;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ApplicationUtil;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.GenericVersion;
import net.ihg.util.InitializableBase;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

public class DefaultSystemRuntimeConfig extends InitializableBase implements SystemRuntimeConfig{

    /**
     * Null when no device controller instance exists at construction.
     */
    private Map controllerXMap;
    private Map<String, Map>othersMap=new HashMap<String, Map>();
    private Map<String, Map>servicesMap=new HashMap<String, Map>();
    /**
     * Starts as the running application's version; fromXMap or setVersion replaces it.
     */
    private GenericVersion version=ApplicationUtil.findApplication().getVersion();

    private List<String>others=new ArrayList<String>();
    
    
    public DefaultSystemRuntimeConfig(){
        DeviceController ctl=ControllerManager.getDeviceInstance();
        controllerXMap=ctl!=null ?ctl.toXMap() :null;
        // Only services implementing XMLMarshallable are recorded; any other service is left out
        // of the snapshot.
        for (String name:ServiceManager.getGlobal().getServiceNames()){
            Service service=ServiceManager.getGlobal().getService(name);
            if (service instanceof XMLMarshallable){
                servicesMap.put(name, ((XMLMarshallable) service).toXMap());        
            }
        }
        // othersList is a comma-separated list of names with a two-name default. Each name is
        // looked up as a running instance and kept only if it can marshal itself.
        others = StringUtil.toList(getConfigurationHelper().getString("othersList","URL_TRANSPORT,SOCKET_TRANSPORT"), ",");
        if (others!=null){
            for (String other:others){
                Object obj=ClassFactoryUtil.getRunningInstance(other);
                if (obj instanceof XMLMarshallable){
                    othersMap.put(other, ((XMLMarshallable) obj).toXMap());        
                }
            }            
        }
        
    }
    
    
    public void onInit(){
        super.onInit();
        ConfigurationHelper configHelper = getConfigurationHelper();
        
        // Repeats the constructor's lookup; put replaces any entry of the same name taken during
        // construction.
        others = StringUtil.toList(configHelper.getString("othersList","URL_TRANSPORT,SOCKET_TRANSPORT"), ",");        
        if (others!=null){
            for (String other:others){
                Object obj=ClassFactoryUtil.getRunningInstance(other);
                if (obj instanceof XMLMarshallable){
                    othersMap.put(other, ((XMLMarshallable) obj).toXMap());        
                }
            }            
        }
        
        
    }
    
    
    
    
    
    
    
    public Map getControllerXMap(){ return controllerXMap; }


    public Map getServiceXMap(String serviceName){ return servicesMap.get(serviceName); }


    public Map getOtherXMap(String classname){ return othersMap.get(classname); }


    public GenericVersion getVersion(){ return version; }
    
    public void setVersion(GenericVersion version){
        this.version = version;
    }
    
    // --- marshallable
    
    
    public Map toXMap(){
        Map<String, Object>m=new LinkedHashMap<String, Object>();
        
        XMLMarshallableUtil.setString(m, "class",ClassFactoryUtil.getJavaClassnameAlias(this));
        XMLMarshallableUtil.setObject(m, "version", getVersion());
        m.put("controller",getControllerXMap());
        
        Map tmp=new HashMap();
        // The name is written into the stored service map itself under a marker key, because the
        // services list has no other place for it. fromXMap reads that key back to rebuild
        // servicesMap.
        for (Map.Entry<String, Map>entry:servicesMap.entrySet()){
            entry.getValue().put("__servicename___",entry.getKey());
            XMapUtil.addMultipleChild(tmp, "service", entry.getValue());
        }
        m.put("services",tmp);
        
        tmp=new HashMap();
        for (Map.Entry<String, Map>entry:othersMap.entrySet()){
            entry.getValue().put("__otherclassname___",entry.getKey());
            XMapUtil.addMultipleChild(tmp, "other", entry.getValue());
        }
        m.put("others",tmp);
        
        return m;
    }

    public void fromXMap(Map m) throws InvalidFormatException{
        controllerXMap=(Map) m.get("controller");
        // Each service child is keyed by its marker entry, and a child with a repeated name
        // replaces the earlier one.
        List<Map> serviceList=XMapUtil.getMultipleChild(m, "services", "service");
        if (serviceList!=null){
            for (Map serviceMap:serviceList){
                String serviceName=(String)serviceMap.get("__servicename___");
                servicesMap.put(serviceName, serviceMap);
            }
        }
        List<Map> otherList=XMapUtil.getMultipleChild(m, "others", "other");
        if (otherList!=null){
            for (Map otherMap:otherList){
                String otherName=(String)otherMap.get("__otherclassname___");
                othersMap.put(otherName, otherMap);
            }
        }
        // The version is restored from the version entry after both lists are read.
        version=(GenericVersion) XMLMarshallableUtil.getObjectWithClass(m, "version", "SOFTWARE_VERSION");
    }
    
    // --- hidable

    public void addHiddenAttribute(String att){
    }

    public void addHiddenAttributes(Collection<String> atts){
    }

    /**
     * Returns the live key set, so it reflects entries added by later fromXMap calls.
     */
    public Collection<String> getServiceNames(){
        return servicesMap.keySet();
    }


    public Collection<String> getOthersNames(){
        return othersMap.keySet();
    }

}
