/*
 * Turns hysteresis state changes reported by a sensor handler into HysteresisEvents on the
 * AdvanNet event management. onInit reads the device id, handler type, handler id and an enabled
 * flag from configuration. Each hysteresis callback resolves the sensor handler by id, fills an
 * event with the sensor, hysteresis, new state and device id, and queues it. Measurement and error
 * callbacks do nothing.
 */
package com.welmevio.advannet.impl.io;

import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.IOHandler;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorHandler;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.HysteresisEvent;
import com.welmevio.util.EventUtil;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

public class AdvanNetSensorHandlerListener extends InitializableBase implements SensorHandler.SensorHandlerListener{   
    private String deviceId;
    private String handlerId;
    private boolean inited;
    private IOHandler handler;
    private SensorHandler sh;
    private String handlerType;
    private boolean enabled;

    public AdvanNetSensorHandlerListener() {
        
    }
    
    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        deviceId = ch.getString("deviceID");
        handlerType = ch.getString("handlerType");
        handlerId = ch.getString("id");
        // The listener stays enabled when the key is absent; when disabled, onHysteresis returns
        // before any lookup or event creation.
        enabled = ch.getBoolean("enabled", true);
    }
    
    /**
     * Looks up the handler registered under Sensor with handlerId. sh is replaced only when that
     * lookup yields a SensorHandler, so a null or other handler leaves any earlier value in place.
     * The method is synchronized so concurrent callbacks do not interleave these field writes.
     */
    private synchronized void init(){
        handler = OSManager.getGlobal().getOSManagement().getHandlers(Sensor.class).get(handlerId);
        if (handler != null && handler instanceof SensorHandler){
            sh = (SensorHandler) handler;
        }
        inited = true;
    }
    
    @Override
    public void onMeasure(String id, float measure) {
        // NO-OP    
    }

    @Override
    public void onError(String id, int errorCode) {
    }

    @Override
    public void onHysteresis(Hysteresis.HysteresisStateEvent event) {
        if (!enabled){
            return;
        }
        
        // The inited flag is not checked, so the handler is resolved again on every hysteresis
        // event.
        init();
        
        HysteresisEvent e = (HysteresisEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(HysteresisEvent.class,DeviceEvent.EventType.SENSOR);
        // The sensor is null when no SensorHandler was found.
        e.setSensor(sh != null ? sh.getSensor() : null);
        e.setHysteresis(event.getHysteresis());
        e.setState(event.getNewState());
        e.setDeviceId(deviceId);
        
        // The event is queued for asynchronous handling with the RUNTIME_ASYNCH_MAX_5 setting
        // rather than dispatched on the caller's thread.
        AdvanNetManager.getGlobal().getEventManagement().queueEvent(e, EventUtil.RUNTIME_ASYNCH_MAX_5);
    }
    
}
