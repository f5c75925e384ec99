/*
 * Runs a one-shot device discovery from the command line. It gets the discoverer from the class
 * factory by class name, starts the global services and then the discoverer, and waits for its
 * first cycle. It then prints each device's reader IP and spec, waits 20 seconds, and stops the
 * services.
 */
package com.welmevio.utils;

import com.welmevio.impl.device.discovery.LantronixDeviceDiscoverer_V1;
import com.welmevio.spec.device.Device;

import java.io.IOException;
import java.util.Iterator;

import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ClassFactoryManager;

public class DiscoverDevices {

    public void start() throws Exception {
        // The cast throws ClassCastException if the factory returns another type.
        LantronixDeviceDiscoverer_V1
                discoverer = (LantronixDeviceDiscoverer_V1)
                ClassFactoryManager.getGlobal()
                        .getInstance("com.welmevio.impl.device.discovery.LantronixDeviceDiscoverer_V1");
        ServiceManager.getGlobal().startServices();
        System.out.println("Starting discovery process...");
        discoverer.start();
        discoverer.waitForFirstCycle();
        Iterator<Device> it = discoverer.discover();
        // An empty result prints this notice and still waits out the 20 seconds below.
        if (!it.hasNext()) {
            System.out.println("No device found!!");
        }
        while (it.hasNext()) {
            Device d = it.next();
            System.out.println("Device[" + d.getRFReaderIP() + "] " + d.getSpec());
        }
        System.out.println("Process will end in 20 seconds...");
        Thread.sleep(20000);
        ServiceManager.getGlobal().stopServices();
    }

    public static void main(String[] args) throws IOException {
        try {
            DiscoverDevices server = new DiscoverDevices();
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
