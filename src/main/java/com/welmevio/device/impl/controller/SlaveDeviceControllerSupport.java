/*
 * Base for controllers that take their device list from another controller. That controller comes
 * from the slave configuration entry in onInit, so getDevices fails with a NullPointerException if
 * it is called before onInit.
 */
package com.welmevio.device.impl.controller;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;

import java.util.List;

import net.ihg.util.ConfigurationHelper;

public abstract class SlaveDeviceControllerSupport extends DeviceControllerSupport{

    protected DeviceController slave;
    
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        this.slave = (DeviceController)ch.getObject("slave");
    }
  

    @Override
    public List<Device> getDevices() {
        return slave.getDevices();
    }
}
