/*
 * Read-trigger event carrying a sensor, a float measurement from it and the trigger that raised
 * it; all three are fixed by the constructor and exposed only through getters.
 */
package com.welmevio.device.impl.trigger;

import com.welmevio.os.io.Sensor;
import com.welmevio.spec.device.ReadTrigger;

public class ReadTriggerEventSensor implements ReadTrigger.ReadTriggerEvent{
    private ReadTrigger trigger;
    private Sensor sensor;
    private float measure;
    
    public ReadTriggerEventSensor(Sensor sensor, float measure, ReadTrigger trigger) {
        this.sensor = sensor;
        this.measure = measure;
        this.trigger = trigger;
    }
    
    public Sensor getSensor() {
        return sensor;
    }
    public float getMeasure() {
        return measure;
    }
    public ReadTrigger getTrigger() {
        return trigger;
    }
}
