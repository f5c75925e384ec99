/*
 * Base for read triggers that keeps the listener set, device, id, enabled, debug and verbose flags
 * and an optional ReadTriggerConf. onInit loads the flags from configuration, and toXMap and
 * fromXMap carry them, with the conf stored as a JSON string under "config". Subclasses call these
 * methods through super and then add their own keys.
 */
package com.welmevio.device.impl.trigger;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallableUtil;

public abstract class ReadTriggerSupport extends InitializableBase implements ReadTrigger {
    
    protected static final ClassLog log = ClassLog.getClassLog("[TRIGGER]");
    
    /**
     * A HashSet, so adding the same listener twice keeps one entry.
     */
    protected Set<ReadTriggerListener> listeners = new HashSet<ReadTriggerListener>();
    protected Device device;
    protected String id;
    protected boolean enabled;
    protected boolean debug;
    protected boolean verbose;
    
    protected ReadTriggerConf triggerConf;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        id = ch.getString("id", "");
        // A trigger configured without "enabled" stays off, and the id defaults to an empty
        // string.
        enabled = ch.getBoolean("enabled",false);
        debug = ch.getBoolean("debug",false);
        verbose = ch.getBoolean("verbose",false);
    }
    
    /**
     * Always false here.
     */
    public boolean isInError() {
        return false;
    }
    
    public String getId() {
        return id;
    }
    /**
     * Returns device.
     */    
    public Device getDevice() {
        return device;
    }
    /**
     * Adds read trigger listener.
     */    
    public void addListener(ReadTriggerListener listener) {
        // Null listeners are ignored.
        if (listener!=null)
            listeners.add(listener);
    }
    /**
     * Remove the indicated read trigger listener
     */
    public void removeListener(ReadTriggerListener listener) {
        listeners.remove(listener);
    }
    /**
     * Returns true if trigger is enabled, false otherwise.
     */    
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * Enables read trigger.
     */   
    public void enable() {
        enabled = true;
    }
    
    /**
     * A LinkedHashMap keeps keys in insertion order; verbose is not written, and "config" is null
     * when no conf is set.
     */
    public Map toXMap() {
        Map m = new LinkedHashMap();
        XMLMarshallableUtil.setString(m,"class",ClassFactoryUtil.getJavaClassnameAlias(this));
        XMLMarshallableUtil.setString(m,"id", id);
        XMLMarshallableUtil.setBoolean(m,"enabled",enabled);
        XMLMarshallableUtil.setBoolean(m,"debug",debug);
        XMLMarshallableUtil.setString(m,"config",triggerConf!=null?triggerConf.toJSON():null);
        return m;
    }
    
    /**
     * A non-void "config" string is rebuilt into a conf through the global factory; otherwise any
     * earlier conf is cleared. verbose is left unchanged.
     */
    public void fromXMap(Map m) throws InvalidFormatException {
        id = XMLMarshallableUtil.getString(m,"id");
        enabled = XMLMarshallableUtil.getBoolean(m,"enabled");
        debug = XMLMarshallableUtil.getBoolean(m,"debug");
        String conf = XMLMarshallableUtil.getString(m,"config");
        if(ObjectHelper.isNotVoid(conf)){
            triggerConf = WelmevioObjectFactory.getGlobal().createConf(conf);
        }else
            triggerConf = null;
    }

    /**
     * Both methods do nothing here.
     */
    public void addHiddenAttribute(String att) {}
    public void addHiddenAttributes(Collection<String> atts) {}

    public ReadTriggerConf getTriggerConf() {
        return triggerConf;
    }
}
