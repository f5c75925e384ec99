/*
 * Runs a subclass's run() with the device stopped, then puts the device back into the running mode
 * it had before.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.util.DeviceUtil;

import net.ihg.util.log.ClassLog;

public abstract class EnsureDeviceIsNotRunning {
	
	private static final ClassLog log=ClassLog.getClassLog("EnsureDeviceIsShutdown");
	
	private Device d;
	
	public EnsureDeviceIsNotRunning(Device d) {
		this.d=d;
	}

	public Device getDevice() {
		return d;
	}
	
	public abstract Object run() throws Exception;
	
	public Object start() throws Exception {
		boolean executed=false;
		// Stays null when the device was not running, so nothing is restored afterwards.
		DeviceMonitor.RunningStatus oldStatus=null;
		try {
			if (DeviceUtil.isRunning(d)) {
				oldStatus=DeviceManager.getGlobal().getMonitor().getRunningMode(d);
				d.stop();
			} 
			executed=true;
			return run();
		} catch (Exception e){
			// Clearing the flag skips the restore when stop() or run() throws; the exception still
			// propagates to the caller.
			executed=false;
			throw e;
		} finally {
			try{
				if (executed ) {
					if (oldStatus!=null) {
						if (!DeviceUtil.changeRunningStatus(d, oldStatus.getStatus())) {
							log.warn("");
						}
					}
				}
			} catch (Exception e){
				log.error("");
			}
		}
	}

}
