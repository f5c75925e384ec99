/*
 * Carries one reader event to callbacks: either a list of tag reads or a parameter change with its
 * old and new values, plus a context map. Fields the chosen constructor does not set stay null.
 */
package com.welmevio.reader.impl;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.ReaderParam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultEvent implements RFIDDeviceCallback.Event {

    private EventType type;
    private List<TagDataX> reads;
    private ReaderParam name;
    private Object value;
    private Object oldValue;
    /**
     * Returned directly by getContext, so any holder of the event can add entries that later
     * readers of it see.
     */
    private Map<String, Object> ctx = new HashMap<String, Object>();
    
    
    public DefaultEvent(EventType type, List<TagDataX> reads){
        this.type = type;
        this.reads = reads;
    }
    
    public DefaultEvent(EventType type, ReaderParam name, Object oldValue, Object newValue){
        this.type = type;
        this.name = name;
        this.oldValue = oldValue;
        this.value = newValue;
    }
    
    public DefaultEvent(EventType type){this.type = type;}
    
    public List<TagDataX> getReads(){ return reads;}
    
    /**
     * Only valid for read events; when reads is null, as after the parameter-change constructor,
     * this throws NullPointerException.
     */
    public Iterator<TagDataX> getReadsAsIterator(){ return reads.iterator();}

    public EventType getType() { return type;}
    
    /**
     * Prints only the type and reads, so parameter-change fields do not appear.
     */
    public String toString(){ return "TYPE[" + type + "] TAGS[" + reads +"]" ;}

    public boolean containsReads(){return reads != null && reads.size() > 0 ;}

    public ReaderParam getParamName(){ return name;}

    public Object getParamValue(){ return value;}

    public Object getParamOldValue(){ return oldValue;}
    
    public Map<String, Object> getContext() {
        return ctx;
    }
}
