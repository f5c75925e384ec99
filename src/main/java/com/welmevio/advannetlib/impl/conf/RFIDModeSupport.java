/*
 * Holds the configurable parameters of one RFID operation mode. They are loaded from a definition
 * file fetched from the server instance and kept in two maps: a flat name-to-string map and a
 * separate map of typed reader parameters. Construction triggers initialize(), which builds the
 * parameter spec and applies each default through setParam. The parameter accessors first call
 * verify(), which runs initialize() if needed and throws once loading has failed. setParam records
 * changes in a dirty flag that callers read with needsUpdate() and clear with resetUpdate(), while
 * toXMap and fromXMap convert both maps to and from the XML map form.
 */
package com.welmevio.advannetlib.impl.conf;

import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.advannetlib.spec.conf.DeviceMode;
import com.welmevio.advannetlib.spec.conf.RFIDMode;
import com.welmevio.advannetlib.util.AdvanNetLibUtil;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.LogUtil;
import com.welmevio.util.RFIDObjectHelper;
import com.welmevio.util.Spec;
import com.welmevio.util.SpecifiableUtil;
import com.welmevio.util.alias.TypeDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class RFIDModeSupport implements RFIDMode,XMLMarshallable {
    private static final ClassLog log=ClassLog.getClassLog("[ADVANNETLIB]");
    /**
     * Keys that fromXMap must not copy into the flat params map, because readReaderParams decodes
     * them separately.
     */
    private static final String[] IGNORE_PARAMS= {"readerParams"};

    protected RFIDOperationMode mode;
    protected DeviceMode deviceMode;
    protected boolean useM6eFastSearch;
    /**
     * Dirty flag set whenever setParam stores a changed value; it stays set until resetUpdate()
     * clears it.
     */
    private boolean toUpdate;
    
    /**
     * Starts false, so the constructor always loads the definition immediately instead of waiting
     * for the first verify().
     */
    private boolean lazyLoading=false;
    /**
     * Together with inError this drives verify(): initialize runs only while both are false, and
     * once inError is set every parameter access is rejected.
     */
    private boolean initialized=false;
    private boolean inError=false;
    /**
     * Values are held as strings, whether stored by setParam (null becomes "") or copied in by
     * fromXMap.
     */
    private Map<String,Object> params=new HashMap<String, Object>();
    private Map<com.welmevio.spec.reader.ReaderParam, Object> readerParams=new HashMap<ReaderParam, Object>();
    private AdvanNetServerInstance instance;
    /**
     * Parameter definitions, null until initialize loads them; getParamSpecByName relies on
     * verify() having run first.
     */
    private Spec spec;
    
    public RFIDModeSupport(AdvanNetServerInstance instance, DeviceMode deviceMode, RFIDOperationMode mode) {
        this.instance=instance;
        this.deviceMode=deviceMode;
        this.mode=mode;
        if(!lazyLoading) {
            initialize();
        }
    }

    protected void markUpdate() {
        toUpdate=true;
    }
    public boolean needsUpdate() {
        return toUpdate;
    }
    public void resetUpdate() {
        toUpdate=false;
    }

    public Object getParam(String name) throws AdvanNetLibException {
        verify();
        Object value=params.get(name);
        if(value==null) {
            log.info("Param["+name+"] was not defined.");
        }
        return value;
    }

    /**
     * Names absent from the spec and values that fail verifyValue are logged and dropped rather
     * than thrown. The previous stored string, or "" when absent, is compared against the raw
     * value, so "10" replacing "" on first assignment sets the dirty flag.
     */
    public void setParam(String name, Object value) throws AdvanNetLibException {
        verify();
        if(!verifyOption(name, value)) {
            log.warn("Param["+name+"] value rejected: "+value);
            return;
        }
        
        if(name.equals("offTime")) {
        	System.out.println();
        }
        Object current=params.get(name);
        Spec.Param p=getParamSpecByName(name);        
        if(p==null) {
            log.info("Param["+name+"] was not defined.");
        }
        
        
        // With a missing entry treated as "", setting "" on an unset name changes nothing, while
        // setting null still marks an update and stores "".
        current=current==null?"":current;
        if(!current.equals(value)) {
            markUpdate();
            params.put(name, value==null?"":value.toString());
        }
    }

    /**
     * Synchronized and guarded by the initialized flag, so concurrent first calls load the
     * definition only once.
     */
    private synchronized void initialize() {
        if(initialized) {
            return;
        }
        try {
            // The definition path is chosen by mode, with "READMODE_" prefixed to the mode's name,
            // e.g. SEQUENTIAL gives READMODE_SEQUENTIAL.
            String url=AdvanNetLibUtil.replaceVars("/conf/definitionByClass/{0}", new Object[]{"READMODE_"+mode.toString()});
            Map m=instance.retrieveFile(url);
            spec=SpecifiableUtil.fomXMap(m);
            // Set before the defaults are applied because setParam calls verify(), which would
            // otherwise recurse into initialize for each default.
            initialized=true;
            // Because defaults go through setParam, each accepted default that differs from ""
            // sets the dirty flag on a freshly built object.
            for(Spec.Param p:spec.getParams()) {
                setParam(p.getName(), p.getDefault());
            }
        } catch (Exception e) {
            log.error("Error while loading RFIDReadmode: "+mode+" Error: "+e.getMessage());
            log.error("", e);
            // Any failure, including one while applying defaults, leaves the object unusable for
            // good, since verify() never retries once inError is set.
            inError=true;
        }
    }

    
    //XMLMarshallable
    @Override
    public Map toXMap() {
        // A LinkedHashMap keeps "name" as the first entry; the params follow in HashMap iteration
        // order.
        Map m=new LinkedHashMap();
        XMLMarshallableUtil.setEnum(m, "name", mode);
        for(String name:params.keySet()) {
            XMLMarshallableUtil.setString(m, name, params.get(name).toString());
        }
        
        // Reader params are nested under "readerParams" only when there are any; a serialization
        // failure is logged and the entry left out rather than failing the whole map.
        if(readerParams.size()>0) {
            try {
                Map mm = ParamUtil.toNiceXML(com.welmevio.spec.reader.ReaderParam.class, readerParams);
                m.put("readerParams",mm);
            } catch (ParamException e) {
                log.error("Error serializing reader params.",e);
            }
        }
        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        // Copies each String-valued top-level entry into params, skipping ignored keys and nested
        // structures, then decodes the reader params. Entries are merged into the existing maps,
        // which are not cleared first.
        mode=XMLMarshallableUtil.getEnum(m, "name", RFIDOperationMode.class);
        for(Object key: m.keySet()) {
            String paramName=(String)key;
            if(ignoreParam(paramName)) {
                continue;
            }
            
            Object value=m.get(paramName);
            if(!(value instanceof String)) {
                log.warn("Ignoring param["+paramName+"] value. Is a complex type: "+value);
                continue;
            }
            
            params.put(paramName,(String) value);
        }
        
        //we read readerParams
        readReaderParams(m.get("readerParams"));
    }
    private boolean ignoreParam(String paramName) {
        for(String s:IGNORE_PARAMS) {
            if(s.equals(paramName)) {
                return true;
            }
        }
        return false;
    }
    @SuppressWarnings("unchecked")
    private void readReaderParams(Object obj) {
        // Anything other than a map is ignored, leaving readerParams unchanged.
        if(obj!=null && obj instanceof Map) {
            Map<String, Object> map=(Map<String, Object>)obj;
            Map<Param, Object> l = ParamUtil.fromNiceXML(map, com.welmevio.spec.reader.ReaderParam.class);
            for(Param p: l.keySet()) {
                Object value=l.get(p);
                try {
                    // Converts the decoded value to the param's declared class; if conversion
                    // fails, the error is logged and the unconverted value is stored anyway.
                    value = RFIDObjectHelper.figureOutObject(p.getClazz(), value);
                } catch (Exception e) {
                    LogUtil.logWithFrequency(ParamUtil.class.getName()+"", 200, "Error figuring out object", e, 3);
                }
                readerParams.put((com.welmevio.spec.reader.ReaderParam)p, value);
            }
        }
    }

    public void addHiddenAttribute(String att) {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }
    public void addHiddenAttributes(Collection<String> atts) {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public RFIDOperationMode getMode() {
        return mode;
    }

    public DeviceMode getDeviceMode() {
        return deviceMode;
    }
    
    public boolean isAsynch() {
        // Every mode other than SEQUENTIAL counts as asynchronous, including a null mode.
        return !RFIDOperationMode.SEQUENTIAL.equals(mode);
    }
    public Object getReaderParam(ReaderParam param) throws AdvanNetLibException {
        verify();
        return readerParams.get(param);
    }
    public Collection<ReaderParam> getReaderParams() throws AdvanNetLibException {
        verify();
        // Returns the map's live key view, so later setReaderParam calls show through it.
        return readerParams.keySet();
    }

    public void setReaderParam(ReaderParam p, Object value) throws AdvanNetLibException {
        verify();
        readerParams.put(p, value); 
    }

    @Override
    public String toString() {
        return "RFIDReadMode["+mode+"]";
    }

    public Set<String> getParamNames() throws AdvanNetLibException {
        verify();
        return Collections.unmodifiableSet(params.keySet());
    }

    public List<Object> getParamOptions(String param) throws AdvanNetLibException {
        verify();
        Spec.Param p = getParamSpecByName(param);
        if(p!=null) {
            // Options come from the spec entry, not from the currently stored value.
            return Collections.unmodifiableList(p.getOptions());
        } else {
            log.warn("Param["+param+"] not defined");
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Undefined names always fail; defined ones are checked by SpecifiableUtil.verifyValue against
     * their spec entry.
     */
    public boolean verifyOption(String name, Object value) throws AdvanNetLibException {
        verify();
        Spec.Param p=getParamSpecByName(name);
        if(p==null) {
            log.warn("Param["+name+"] not defined");
            return false;
        }
        
        return SpecifiableUtil.verifyValue(p, value, false);
    }

    /**
     * A linear scan that returns the first spec entry with exactly this name, or null.
     */
    private Spec.Param getParamSpecByName(String name) {
        for(Spec.Param p: spec.getParams()) {
            if(p.getName().equals(name)) {
                return p;
            }    
        }
        return null;
    }

    /**
     * Gate for parameter access: runs initialize() if it has neither run nor failed, then throws
     * UNUSABLE_OBJECT if loading failed now or earlier.
     */
    private void verify() throws AdvanNetLibException {
        if(!initialized && !inError) {
            initialize();
        }
        
        if(inError) {
            throw new AdvanNetLibException(AdvanNetConstants.ERROR.UNUSABLE_OBJECT);
        }
    }

    /**
     * Resolves the spec's typedef name through the global ClassFactoryManager, then loads the Java
     * class it names. Returns null when the param is undefined, has no typedef instance, or names
     * a class that cannot be loaded.
     */
    public Class getParamClass(String paramName) throws AdvanNetLibException {
        verify();
        Spec.Param p=getParamSpecByName(paramName);
        if(p==null) {
            log.warn("Param["+paramName+"] not defined");
            return null;
        }

    	TypeDefinition typedef=(TypeDefinition) ClassFactoryManager.getGlobal().getInstance(p.getTypedef());
    	if(typedef!=null) {
    		try {
    			return Class.forName(typedef.getJavaClass());
    		} catch (ClassNotFoundException e) {
    			log.warn("Param["+p+"] has a wrong defined typedef: "+typedef);
    		}
    	}
    	
    	return null;
	}

}
