/*
 * Read-trigger event that carries a sensor, an integer error code and the trigger that raised it;
 * all three are set once in the constructor and only read through getters.
 */
package com.welmevio.device.impl.trigger;

import com.welmevio.os.io.Sensor;
import com.welmevio.spec.device.ReadTrigger;

public class ReadTriggerEventError implements ReadTrigger.ReadTriggerEvent{
    private ReadTrigger trigger;
    private Sensor sensor;
    private int errorCode;
    
    public ReadTriggerEventError(Sensor sensor, int errorCode, ReadTrigger trigger) {
        this.sensor = sensor;
        this.errorCode = errorCode;
        this.trigger =  trigger;
    }
    
    public Sensor getSensor() {
        return sensor;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public ReadTrigger getTrigger() {
        return trigger;
    }
}
