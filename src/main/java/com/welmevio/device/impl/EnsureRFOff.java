/*
 * Runs a subclass's run() so that it does not interfere with RF reads. In synchronous read mode it
 * holds a semaphore shared with other synchronous operations. In asynchronous mode it stops a
 * started device for the duration and restarts it afterwards. The finally block checks the read
 * mode again and undoes whichever of these steps was taken.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import net.ihg.util.log.ClassLog;

/**
 * Helper class for asynchronous tag operations
 * 
 *
 */
public abstract class EnsureRFOff {

	private static final ClassLog log=ClassLog.getClassLog("EnsureRFOff");

	private Semaphore sem;
	
	private Device d;
	
	public EnsureRFOff(Device d,Semaphore rfidSemaphore){
		this.d=d;
		this.sem=rfidSemaphore;
	}

	/**
	 * Takes the semaphore from a DeviceSupport device; any other Device type raises
	 * RuntimeException.
	 */
	public EnsureRFOff(Device d) {
		if (d instanceof DeviceSupport) {
			this.d=d;
			this.sem=((DeviceSupport)d).getRFIDSemaphore();
		} else {
			throw new RuntimeException("INVALID_DEVICE_IMPLEMENTER");
		}
	}
	
	public Device getDevice() {
		return d;
	}
	
	public abstract Object run() throws Exception;
	
	public Object start() throws Exception {
		Object resp=null;
		// These flags record what was actually done, so the finally block releases or restarts
		// only that.
		boolean hasSem=false;
		boolean stopped=false;
		try{
			if (!d.getEffectiveReadMode().isAsynch()) {
				//block other synch operations
				try {
					sem.acquire();
					hasSem=true;
				} catch (InterruptedException e) {
					throw e;//low probability
				}
			} else if (d.isStarted()) {
				//check if device is running: in synch mode read events will not be generated anyway
				log.info("Stopping reader");
				d.stop();
				stopped=true;
			}
			resp=run();
		} finally {
			try{
				if (!d.getEffectiveReadMode().isAsynch()) {
					if (hasSem) {
						sem.release();
					}
				} else {
					if (stopped) {
						//only start device if it was started before
						try {
							// Restart failures are only logged, so the caller sees run()'s result
							// or exception rather than the restart error.
							d.start();
						} catch (IOException e) {
							log.error("run() io error starting device: " + e.getMessage());
							if (log.isDebugEnabled()) {
								log.debug("", e);
							}
						} catch (DeviceException e) {
							log.error("run() error starting device: " + e.getMessage());
							if (log.isDebugEnabled()) {
								log.debug("", e);
							}
						}						
					}
				}
			} catch (Exception e){
				throw e;
			}
		}
		return resp;
	}

}
