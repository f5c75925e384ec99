/*
 * Read-trigger event for one GPI line and its level; the GPI trigger sends it with high true to
 * start reading and false from its stop task to end reading.
 */
package com.welmevio.device.impl.trigger;

import com.welmevio.spec.device.ReadTrigger;

public class ReadTriggerEventGPI implements ReadTrigger.ReadTriggerEvent{
    private boolean high;
    private ReadTrigger trigger;
    private int line;
    
    public ReadTriggerEventGPI(int line, boolean high, ReadTrigger trigger) {
        this.line = line;
        this.high = high;
        this.trigger = trigger;
    }
    public int getLine() {
        return line;
    }        
    public boolean isHigh() {
        return high;
    }
    public ReadTrigger getTrigger() {
        return trigger;
    }
}
