/*
 * Stands in for an MCU when no hardware is present: it reports the id "simulator" and the
 * description "Void MCU" and answers most queries with null, zero, false or an empty result. Only
 * onInit does real work, flagging date-time and time-zone support and then loading the "params"
 * map from configuration into parameters. The int and long setters, the if-not-exists setters,
 * validation and the feature hooks are empty, so anything written through them is discarded.
 * Callers must cope with null returns from getFeatures, getFeature, getDevice, getACPI, getSlave
 * and executeOp.
 */
package com.welmevio.mcu.impl;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.os.io.IOHandler;
import com.welmevio.os.io.IOListener;
import com.welmevio.os.io.PWMOptions;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.FeatureNotSupported;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.power.ACPI;
import com.welmevio.util.CyclicArrayLong;
import com.welmevio.util.LogUtil;
import com.welmevio.util.RFIDObjectHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/** {@link MCU} implementation that does nothing. */
public class VoidMCU extends MCUSupport {
    protected static ClassLog log = ClassLogFactory.getLog("[MCU]"); 

    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // Any exception while setting these flags or loading params is wrapped in a
        // RuntimeException, so an error aborts onInit.
        try {
            setParameter(MCUParam.MCU_DATETIME_SUPPORT, true, true);
            setParameter(MCUParam.MCU_TIMEZONE_SUPPORT, true, true);
            readMCUParams(ch.getMap("params"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void readMCUParams(Object obj) throws Exception {
        // Anything other than a map, including a missing "params" entry, is skipped without error.
        if (obj != null && obj instanceof Map) {
            Map mapMCUParams = (Map)obj;
            Map<Param, Object> l = ParamUtil.fromNiceXML(mapMCUParams, MCUParam.class);
            for (Param p : l.keySet()) {
                Object value = l.get(p);
                try {
                	// Each value is first coerced to the class its parameter declares; an
                	// exception other than ParamException from this coercion is not caught here
                	// and ends the whole loop through onInit.
                	value = RFIDObjectHelper.figureOutObject(p.getClazz(), value);
                    setParameter(p, value);
                } catch (ParamException e) {
                    // error code 1: value out of bounds, fall back to the allowed value
                    if (e.getErrorCode() == 1) {
                        log.warn("Parameter["+p+"] value["+value+"] is out of bounds. Setting value: "+e.getAllowedParamValue());
                        // If this retry also throws, the ParamException leaves readMCUParams and
                        // onInit turns it into a RuntimeException.
                        setParameter(p, e.getAllowedParamValue());
                    } else
                        LogUtil.logWithFrequency(ParamUtil.class.getName()+"", 200, "Error setting parameter: "+p, e, 3);
                }
            }
        }
    }

    public String getID() {
        return "simulator";
    }

    public void fromXMap(Map map) throws InvalidFormatException {
    }

    public void addHiddenAttribute(String att) {
    }

    public void addHiddenAttributes(Collection<String> atts) {
    }

    public Object[] getParameterOptions(Param param) {
        // An empty array, so no parameter offers selectable options.
        return new Object[] {};
    }

    public boolean init() {
        // Reports success although nothing is set up, so startup code treats this MCU as ready.
        return true;
    }

    public void shutdown() {
    }

    public GPIOManagement getGPIOManagement() {
        // Builds a new do-nothing GPIOManagement on every call; its init returns false, and
        // getHandlers, getAllADvalue and getGPIHistory return null rather than empty objects.
        return new GPIOManagement() {
            public String getID() {
                return null;
            }
            public void stopPWM(int line) throws Exception {
            }
            public ScheduledFuture<?> startPWM(int line, PWMOptions options)
                    throws Exception {
                return null;
            }
            public void shutdown() {
            }
            public void setGPO(int number, boolean high) throws Exception {
            }
            public boolean removeListener(IOListener listener) {
                return false;
            }
            public void registerListener(IOListener listener) {
            }
            public void putSetting(int id, Object value) {
            }
            public void potientiometer(Potentiometer p, int number, int position)
                    throws Exception {
            }
            public void loadAllADvalue(Map<Integer, Float> voltages)
                    throws Exception {
            }
            public boolean isGPIOLine(int number, boolean i) {
                return false;
            }
            public boolean init() {
                return false;
            }
            public Object getSetting(int id) {
                return null;
            }
            public Map<String, IOHandler> getHandlers(Class type) {
                return null;
            }
            public int getGPONumber() {
                return 0;
            }
            public int getGPIState() throws Exception {
                return 0;
            }
            public int getGPIOPinNumber(String name, boolean out) {
                return 0;
            }
            public String getGPIOPinName(int number, boolean out) {
                return null;
            }
            public int getGPINumber() {
                return 0;
            }
            public long getGPIHistoryStart() {
                return 0;
            }
            public CyclicArrayLong getGPIHistory() {
                return null;
            }
            public boolean getGPI(int number) throws Exception {
                return false;
            }
            public Map<Integer, Float> getAllADvalue() throws Exception {
                return null;
            }
            public float getADvalue(int gpioNumber) throws Exception {
                return 0;
            }
            public void disableGPIO(int line, boolean isInputLine, boolean disableIt) {
            }
        };
    }

    public Object executeOp(Op op, Map<? extends Param, Object> params) throws MCUException {
        // Returns null for any operation, whatever the parameters.
        return null;
    }

    public MCUFeature getFeature(Class featureClass, int number) {
        return null;
    }

    public Map<String, MCUFeature> getFeatures() {
        // Returns null rather than an empty map, so iteration over the result must be guarded.
        return null;
    }

    public NetworkDevice getNetworkDevice() {
        return null;
    }

    public Device getDevice() {
        return null;
    }

    public ACPI getACPI() {
        return null;
    }

    public String getDescription() {
        return "Void MCU";
    }

    public Map toXMap() {
        // A LinkedHashMap keeps id ahead of desc in the output; fromXMap does not read these keys
        // back.
        Map result = new LinkedHashMap();
        XMLMarshallableUtil.setString(result, "id", getID());
        XMLMarshallableUtil.setString(result, "desc", getDescription());
        return result;
    }

    public void reboot() throws IOException {
    }

    public MCU getSlave() {
        return null;
    }

    public int getIntParameter(Param param) throws ParamException {
        // Always 0 for any parameter, even one set during onInit.
        return 0;
    }

    public long getLongParameter(Param param) throws ParamException {
        return 0;
    }

    public void setParameter(Param param, int value) throws ParamException {
    }

    public void setParameter(Param param, long value) throws ParamException {
    }

    public void setParameterIfNotExists(Param param, Object value)
            throws ParamException {
    }

    public void setParameterIfNotExists(Param param, int value)
            throws ParamException {
    }

    public void setParameterIfNotExists(Param param, long value)
            throws ParamException {
    }

    protected void notifyParamChange(MCUParam param, Object obj)
            throws ParamException {
    }

    protected void initFeature(MCUFeature feature) throws FeatureNotSupported {
    }

    protected void validateParam(MCUParam param, Object value)
            throws ParamException {
    }
}
