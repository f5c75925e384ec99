/*
 * Starts its devices and then reads nothing itself: run is empty and notify only logs tag read and
 * tag alarm events. onInit reads cycles (default -1) and asynchProcessing (default false) and sets
 * up groups. start registers every device with addDeviceReal and then tries each queued start
 * once.
 */
package com.welmevio.device.impl.controller;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.event.DeviceEvent;

import java.io.IOException;
import java.util.Iterator;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class TransparentDeviceController extends DeviceControllerSupport
		implements DeviceListener {

	private static ClassLog log = ClassLogFactory
			.getLog("[CTL_TRANSPARENT]");
	
	private boolean asynchProcessing;

	@Override
    public void onInit() {
	    super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        this.cycles = ch.getInt("cycles",-1);
        this.asynchProcessing = ch.getBoolean("asynchProcessing",false);
	    initGroups(ch);
    }

    public void start() {
        for(Device d:getDevices()){
            addDeviceReal(d, true);
        }
        
		// running is set directly here; super.start is not called by this method.
		running = true;
		// An explicit iterator lets each started item be removed during the loop; an item whose
		// start throws IOException or DeviceException is logged and stays queued.
		Iterator<StartQueueItem> it = this.startQueue.iterator();
		while (it.hasNext()) {
			StartQueueItem item = it.next();
			try {
				if (debug)
					log.info("Device[" + item.d.getID()
							+ "] Starting queued device with mode " + item.mode);
				// The time is recorded before the start call, so it is set even when the start
				// fails.
				item.lastStartTime = System.currentTimeMillis();
			    item.d.start(item.mode);
				it.remove();
			} catch (IOException e) {
				log.error("Device[" + item.d.getID() + "] cannot be started:"
						+ e.getMessage(), e);
			} catch (DeviceException e) {
				log.error("Device[" + item.d.getID() + "] cannot be started:"
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Wakes up any thread waiting on the lock and stops the controller.
	 */
	public void stop() {
		// The lock's monitor must be held to call notify, which wakes just one waiting thread.
		synchronized(lock){
		    lock.notify();
		}
		
		super.stop();
	}
	
    public void run() throws Exception {
     
    }

    public void notify(DeviceEvent event) {
        if (verbose && debugPerf)
            log.info("notify() received event type: " + event.getType());

        if (DeviceEvent.EventType.TAG_READ.equals(event.getType())) {
            log.warn("notify() received event: " + event);
        } else if (DeviceEvent.EventType.TAG_ALARM.equals(event.getType())) {
            log.warn("notify() received event: " + event);
        }
    }

    protected DeviceListener getListener() {
        return this;
    }
}
