/*
 * Provides shared behaviour for network RFID readers whose read power, sensitivity and address are
 * handled through reader parameters. onInit reads the configuration and passes read power and
 * sensitivity to setParameter; init then falls back to the maximum sensitivity and snapshots the
 * subscribers. Callbacks sit in a global set and in per-event-type sets, both guarded by
 * subscriberLock; notifySubscribers copies them under the lock and calls them outside it. setIP
 * and fromXMap publish address changes as PARAM_CHANGE events, and the firmware version field
 * drives version comparison and the node id.
 */
package com.welmevio.reader.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.reader.ControllableRFIDDevice;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.DependenceUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.GenericVersion;
import net.ihg.util.MD5Util;
import net.ihg.util.ObjectHelper;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.xmap.XMLMarshallableUtil;

public abstract  class ControllableRFIDDeviceSupport extends RFIDDeviceSupport implements ControllableRFIDDevice{
    
    /**
     * Reader address, set from configuration in onInit or by setIP; toXMap and fromXMap persist it
     * under the key ip.
     */
    protected String ip;
    /**
     * Returned by getFirmware and getVersion and compared in compareTo; this class never assigns
     * it, so it stays null unless a subclass sets it.
     */
    protected DeviceSpec.FirmwareVersion fVersion = null;
    
    protected boolean invertGPIO;
    protected boolean invertGPIO48;
    
    /**
     * Field behind getPower and setPower; here it is written only by onInit and setPower, not by
     * setReadPower.
     */
    protected BigDecimal currentPower;
    
    protected abstract void notifyParamChange(ReaderParam key, boolean success);
    
    /**
     * Callbacks that receive every event; although the set is synchronized itself, the
     * check-then-add and the copies run under subscriberLock.
     */
    private Set<RFIDDeviceCallback> subscribers = Collections.synchronizedSet(new HashSet<RFIDDeviceCallback>());
    /**
     * Callbacks per event type; a plain HashMap, so every access must hold subscriberLock.
     */
    private Map<RFIDDeviceCallback.Event.EventType, Set<RFIDDeviceCallback>> subscribersByType = new HashMap<RFIDDeviceCallback.Event.EventType, Set<RFIDDeviceCallback>>();
    /**
     * Guards the subscribe and unsubscribe methods and the copies taken in notifySubscribers and
     * getSubscribersScreenshot.
     */
    protected Object subscriberLock = new Object();
    
    /**
     * invertGPIO and invertGPIO48 default to false; readPower and sensitivity reach the device
     * only when configured, and a ParamException from setParameter aborts initialisation as an
     * unchecked exception.
     */
    public void onInit(){
        super.onInit();
        try{
            ConfigurationHelper ch = getConfigurationHelper();
            invertGPIO = ch.getBoolean("invertGPIO", false);
            invertGPIO48 = ch.getBoolean("invertGPIO48", false);
            
            BigDecimal readPower = ch.getBigDecimal("readPower", null);
            if (readPower != null)
                setParameter(ReaderParam.RF_READ_POWER, readPower);
            // Assigned even when readPower is absent, so getPower returns null until setPower is
            // called.
            currentPower = readPower;
            
            BigDecimal sensitivity = ch.getBigDecimal("sensitivity", null);
            if (sensitivity != null)
                setParameter(ReaderParam.RF_SENSITIVITY, sensitivity);
            ip = ch.getString("ip");
        }catch(com.welmevio.framework.spec.ParamException e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Subscriber copy taken at the end of init; later subscribe or unsubscribe calls do not
     * refresh it.
     */
    protected List<RFIDDeviceCallback> lastScreenShot = null;
    
    /**
     * Never returns null. The copy is taken under subscriberLock.
     */
    protected List<RFIDDeviceCallback> getSubscribersScreenshot() {
        synchronized (subscriberLock) {
            return new ArrayList<RFIDDeviceCallback>(subscribers);
        }
    }
    
    public boolean init() throws Exception {
        
        /*if there is no sensitivity parameter set, leave it at the max value*/
        BigDecimal sensitivity = (BigDecimal) getParameter(ReaderParam.RF_SENSITIVITY);
        // Null means neither configuration nor a subclass set a sensitivity, so the value of
        // RF_SENSITIVITY_MAX is copied in.
        if (sensitivity == null)
            setParameter(ReaderParam.RF_SENSITIVITY, getParameter(ReaderParam.RF_SENSITIVITY_MAX));
        
        lastScreenShot = getSubscribersScreenshot();
        return true;
    }
    
    public boolean close(){
        return true;
    }
    
    /**
     * A ParamException is logged and turned into null, whereas the setters below rethrow it
     * unchecked.
     */
    public BigDecimal getReadPower(){
        try{
            return (BigDecimal) getParameter( ReaderParam.RF_READ_POWER);
        }catch(ParamException e){
            log.error("",e);
            return null;
        }
    }
    
    public void setReadPower(BigDecimal power){
        try{
            setParameter(ReaderParam.RF_READ_POWER, power);
        }catch(ParamException e){
            throw new RuntimeException(e);
        }
    }
    
    public BigDecimal getSensitivity(){
        try{
            return (BigDecimal) getParameter( ReaderParam.RF_SENSITIVITY);
        }catch(ParamException e){
            log.error("",e);
            return null;
        }
    }
    
    public void setSensitivity(BigDecimal sensitivity){
        try{
            setParameter(ReaderParam.RF_SENSITIVITY, sensitivity);
        }catch(ParamException e){
            throw new RuntimeException(e);
        }
    }
    
    
    public BigDecimal getPower(){
        return currentPower;
    }
    
    public void setPower(BigDecimal current){
        currentPower = current;
    }
    
    
    public String getIP(){
        return ip;
    }
    
    /**
     * A void address is ignored and sends no event; otherwise a PARAM_CHANGE event for
     * DATA_IP_ADDRESS carries the old and new values, and it is sent even when the address did not
     * change.
     */
    public void setIP(String ip){
        if (ObjectHelper.isVoid(ip)) return;
        
        String oldIP = this.ip;
        this.ip = ip;
        
        DefaultEvent event = new DefaultEvent(RFIDDeviceCallback.Event.EventType.PARAM_CHANGE, ReaderParam.DATA_IP_ADDRESS, oldIP, ip);
        notifySubscribers(event);
    }

    
    protected boolean getGPIO(int line, boolean value){
        if (line >= 4 && line <= 8){
            return (invertGPIO || invertGPIO48) ? !value: value;
        }
        return invertGPIO ? !value: value;
    }
    
    /**
     * Registers for all event types; a repeated call keeps a single entry.
     */
    public void subscribe(RFIDDeviceCallback callback){
        synchronized (subscriberLock) {
            if (!subscribers.contains(callback))
                subscribers.add(callback);
        }
    }
    
    /**
     * The type is required. A callback already in the global set is not added to the typed set,
     * since it receives every event anyway.
     */
    public void subscribe(RFIDDeviceCallback callback, RFIDDeviceCallback.Event.EventType type){
        if (type == null) throw new IllegalArgumentException("Null parameter");
        
        synchronized (subscriberLock) {
            if (!subscribers.contains(callback)) {
                java.util.Set<RFIDDeviceCallback> l = subscribersByType.get(type);
                if (l == null) {
                    l = new HashSet<RFIDDeviceCallback>();
                    subscribersByType.put(type, l);
                }
                l.add(callback);
            }
        }
    }
    
    /**
     * Removes only the typed registration; a global one for the same callback stays.
     */
    public void unsubscribe(RFIDDeviceCallback callback, RFIDDeviceCallback.Event.EventType type){
        synchronized (subscriberLock) {
            java.util.Set<RFIDDeviceCallback> l = subscribersByType.get(type);
            if (l != null) l.remove(callback);
        }
    }
    
    /**
     * Removes only the global registration; typed entries in subscribersByType are left in place.
     */
    public void unsubscribe(RFIDDeviceCallback callback){
        synchronized (subscriberLock) {
            subscribers.remove(callback);
        }
    }
    
    /**
     * Both sets are copied under the lock, so callbacks run without holding it and may subscribe
     * or unsubscribe meanwhile. Global subscribers are called first, and typed ones already called
     * are skipped, so no callback gets the same event twice. An exception from a callback
     * propagates and stops delivery to those after it.
     */
    protected void notifySubscribers(RFIDDeviceCallback.Event event){
        Set<RFIDDeviceCallback> notified = new HashSet<RFIDDeviceCallback>();
        List<RFIDDeviceCallback> global;
        List<RFIDDeviceCallback> l = null;
        synchronized (subscriberLock) {
            global = new ArrayList<RFIDDeviceCallback>(subscribers);
            Set<RFIDDeviceCallback> typed = subscribersByType.get(event.getType());
            if (typed != null) l = new ArrayList<RFIDDeviceCallback>(typed);
        }
        for (RFIDDeviceCallback callback : global) {
            callback.callback(event);
            notified.add(callback);
        }
        
        if (l != null)
            for (RFIDDeviceCallback callback : l) {
                if (!notified.contains(callback))
                    callback.callback(event);
            }
    }
    
    /**
     * Against a SoftwareVersion the firmware version decides the order; any other object yields 0
     * when equal and 1 otherwise, never a negative value.
     */
    public int compareTo(Object o){
        if (o instanceof SoftwareVersion) {
            return DependenceUtil.compareVersions(fVersion, (SoftwareVersion) o);
        } else {
            return equals(o) ? 0 : 1;
        }
    }
    
    public void loadFirmware(InputStream is) throws RFIDReaderException {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }
    
    public DeviceSpec.FirmwareVersion getFirmware() {
        return fVersion;
    }
    
    public String getClassName() {
        return getClass().getName();
    }

    public GenericVersion getVersion() {
        return fVersion;
    }
    
    /**
     * MD5 of the class name followed by the DependenceUtil unique id of the firmware version.
     */
    public String getNodeId() {
        return MD5Util.getMD5FromString("" + getClassName() + DependenceUtil.getUniqueId(getVersion()));
    }
    
    /*
     * Return any real-time param values. Return null if this type of param should not be retrieved
     */
    protected Object getRealTimeParam(ReaderParam key) {
        return null;
    }

    public Map toXMap(){
        Map m = super.toXMap();
        XMLMarshallableUtil.setString(m, "ip", getIP());
        return m;
    }
    
    /**
     * Goes through setIP, so a restored address fires a PARAM_CHANGE event and a void one keeps
     * the current address.
     */
    public void fromXMap(Map m) throws InvalidFormatException{
        super.fromXMap(m);
        setIP(XMLMarshallableUtil.getString(m, "ip"));
    }
    
}
