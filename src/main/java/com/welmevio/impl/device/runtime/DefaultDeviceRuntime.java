package com.welmevio.impl.device.runtime;

import com.welmevio.impl.device.ControllerModeTransparent;
import com.welmevio.spec.device.scheduler.DeviceRuntime;

import net.ihg.util.MapUtil;

public class DefaultDeviceRuntime extends DeviceRuntimeSupport {
    
    
    public DefaultDeviceRuntime() {
        super();
        controllerMode=new ControllerModeTransparent();
    }

    /**
     * Gives each device its own runtime from the ___ANY_DEVICE_ID___ template. lastRead, cronSpec and the
     * other fields are copied, and controllerMode and readMode end up shared with the source.
     */
    public DeviceRuntime copy() {
        DefaultDeviceRuntime drs =new DefaultDeviceRuntime();
        drs.deviceId=deviceId;
        drs.allowedQueuedScans=allowedQueuedScans;
        drs.controllerMode=controllerMode;
        drs.doNotMonitor=doNotMonitor;
        drs.estimatedPollTime=estimatedPollTime;
        drs.lastRead=lastRead;
        drs.priority = priority;
        drs.readMode=readMode;
        drs.cronSpec=cronSpec;
        drs.deviceNo=deviceNo;
        drs.properties=MapUtil.cloneMap(properties);
        return drs;
    }

}
