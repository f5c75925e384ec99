/*
 * Provides the shared base for MCU features: a feature number and type, a link to the owning MCU,
 * XML map conversion, and helpers that pull an operation out of a parameter map. The number comes
 * from configuration in onInit, defaulting to 0, or from fromXMap, and together with the feature
 * class it forms the id. Each helper reads the "PARAM_OP" entry and either returns it directly
 * when it already has the wanted type or converts it from a map through XMLMarshallableUtil.
 * FutureWrapper exposes a ScheduledFuture through the ActionFuture interface.
 */
package com.welmevio.mcu.impl;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.impl.FeatureSupport;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.op.GPOKeepAliveOp;
import com.welmevio.spec.op.GPOMultipleOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.SpeakerOp;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * 
 * Base implementation of an MCU feature. 
 */
public abstract class MCUFeatureSupport extends FeatureSupport implements MCUFeature {
    /** logging utility */
    protected static ClassLog log = ClassLogFactory.getLog("[MCU]"); 

    /** feature number */
    protected int number;

    /** "parent" MCU */
    protected MCUSupport mcu;

    /** feature type */
    protected MCUFeature.Type featureType;

    public MCUFeatureSupport(MCUFeature.Type type) {
        this.featureType = type;
    }

    /** @inheritDoc */
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        number = ch.getInt("number", 0);
    }

    /**
     * Neither the constructor nor onInit sets this, so mcu stays null until the owner calls it.
     */
    public void setMCU(MCUSupport mcu) {
        this.mcu = mcu;
    }

    /** @inheritDoc */
    public int getFeatureNumber() {
        return number; 
    }

    public void setFeatureNumber(int number) {
        this.number = number; 
    }

    /** @inheritDoc */
    public String getId() {
        // A feature class with simple name Buzzer and number 2 gives "Buzzer-2"; with no feature
        // class the id is just "-2".
        return ""+ (getFeatureClass()!=null? getFeatureClass().getSimpleName() : "") +"-"+getFeatureNumber(); 
    }

    public Type getFeatureType() {
        return featureType; 
    }

    /** @inheritDoc */
    public Map toXMap() {
        // Starts from the map built by FeatureSupport and adds the number and type under the same
        // keys that fromXMap reads back.
        Map map = super.toXMap();
        XMLMarshallableUtil.setInt(map, "number", number);
        XMLMarshallableUtil.setEnum(map, "type", featureType);
        return map;
    }

    /** @inheritDoc */
    public void fromXMap(Map map) throws InvalidFormatException {
        number = XMLMarshallableUtil.getInt(map, "number");
        featureType = XMLMarshallableUtil.getEnum(map, "type", Type.class);
    }

    private Collection<String> atts = null;


    /** helper method that extracts a GPOOp form the parameters */
    protected GPOOp getGPOParam(Map<String,Object> parameters) {

        Object obj = parameters.get("PARAM_OP");
        // A GPOMultipleOp is itself a GPOOp, so it is handed back unchanged just like a plain
        // GPOOp.
        if(obj instanceof GPOMultipleOp) {
            return (GPOMultipleOp) obj;
        } else if(obj instanceof GPOOp ) {
            return (GPOOp) obj;
        } else if(obj instanceof Map) {
            try {
                return (GPOOp)XMLMarshallableUtil.getObject(parameters, "PARAM_OP"); 
            } catch(Exception e) {
                log.error("Error parsing GPO parameters.", e);
            }
        }
        // Reached when the key is absent, holds an unrelated type, or conversion failed, so
        // callers must check the result for null.
        return null;
    }

    /** helper method that extracts a BuzzerOp form the parameters */
    protected BuzzerOp getBuzzerParam(Map<String,Object> parameters) {

        Object obj = parameters.get("PARAM_OP");
        // Same lookup order as getGPOParam: an object already of this type first, then a map to
        // convert.
        if(obj instanceof BuzzerOp ) {
            return (BuzzerOp) obj;
        } else if(obj instanceof Map) {
            try {
                return (BuzzerOp)XMLMarshallableUtil.getObject(parameters, "PARAM_OP"); 
            } catch(Exception e) {
                log.error("Error parsing GPO parameters.", e);
            }
        }
        return null;
    }

    /** helper method that extracts a SpeakerOp form the parameters */
    protected SpeakerOp getSpeakerParam(Map<String,Object> parameters) {

        Object obj = parameters.get("PARAM_OP");
        if(obj instanceof SpeakerOp ) {
            return (SpeakerOp) obj;
        } else if(obj instanceof Map) {
            try {
                return (SpeakerOp)XMLMarshallableUtil.getObject(parameters, "PARAM_OP"); 
            } catch(Exception e) {
                log.error("Error parsing GPO parameters.", e);
            }
        }
        return null;
    }

    /** helper method that extracts a GPOKeepAliveOp form the parameters */
    protected GPOKeepAliveOp getGPOKeepAliveParam(Map<String,Object> parameters) {

        Object obj = parameters.get("PARAM_OP");
        if(obj instanceof GPOKeepAliveOp) {
            return (GPOKeepAliveOp) obj;
        } else if(obj instanceof Map) {
            try {
                return (GPOKeepAliveOp)XMLMarshallableUtil.getObject(parameters, "PARAM_OP"); 
            } catch(Exception e) {
                log.error("Error parsing GPO parameters.", e);
            }
        }
        return null;
    }

    /**
     * Delegates every ActionFuture call to the wrapped ScheduledFuture, so cancelling or waiting
     * on the wrapper acts on the scheduled task itself.
     */
    protected static class FutureWrapper<V> implements ActionFuture<V> {
        private ScheduledFuture<V> scheduled;
        public FutureWrapper(ScheduledFuture<V> scheduled) {
            this.scheduled = scheduled;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return scheduled.cancel(mayInterruptIfRunning);
        }

        public boolean isDone() {
            return scheduled.isDone();
        }

        public V get() throws InterruptedException, ExecutionException {
            return scheduled.get();
        }

        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return scheduled.get(timeout, unit);
        }
    }
}
