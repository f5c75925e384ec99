/*
 * Blinks a status LED on a GPIO output in a timing pattern chosen by system state, using a
 * dedicated worker thread. notify records the state and hands it to the worker's play, which stops
 * any running pattern, builds a new GPOOp through getGPOOp and posts it. The worker sleeps in
 * wait() until a pattern is posted, then toggles the line until told to terminate. terminate,
 * running, pending and op are shared between callers and the worker, and they are coordinated
 * through the worker object's monitor. shutdown sets stop so the worker's outer loop ends.
 */
package com.welmevio.impl.advannet;

import com.welmevio.os.OSManager;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.advannet.AdvanNetDiagnostic;
import com.welmevio.spec.advannet.AdvanNetInstance;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;

import java.util.Collection;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class StatusLedDiagnostics extends InitializableBase implements AdvanNetDiagnostic{

	protected static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");
	protected int ledNo;
	private AdvanNetInstance.SystemState currentSS = null;
	/**
	 * When true, every notify restarts the pattern even for an unchanged state, which resets the
	 * blink phase.
	 */
	private boolean forceUpdate;
	private StatusLED ledThread;
	private int ledOKOnTime;
	private int ledOKOffTime;



	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		ledNo = ch.getInt("ledNo", 1);
		forceUpdate = ch.getBoolean("forceUpdate", false);
		ledOKOnTime = ch.getInt("ledOKOnTime", 1000);
		ledOKOffTime = ch.getInt("ledOKOffTime", 1000);
		String type = ch.getString("gpioType", "ADRD_M_180_GPIO");
		GPIOManagement gpio = OSManager.getGlobal().getGPIOManagement(type);
		if(gpio != null){
			gpio.init();
		}
		// A null gpio is still handed to the worker, which then logs a warning and exits at once.
		// In that case running stays false, so play never blocks.
		this.ledThread = new StatusLED(gpio);
		this.ledThread.start();
	}

	@Override
	public synchronized void notify(AdvanNetInstance.SystemState status) {
		if(forceUpdate || currentSS == null || currentSS.equals(status)==false){
			currentSS = status;
			ledThread.play(status);	
		} 
	}	
	
	@Override
	public void shutdown() {
		if(this.ledThread!=null){
			// terminate breaks the blink loop at its next check, stop ends the outer loop, and
			// notify wakes a worker parked in wait().
			this.ledThread.terminate = true;
			this.ledThread.stop = true;
			synchronized (this.ledThread) {
				this.ledThread.notify();	
			}
		}
	}
	
	/**
	 * Maps each known state to on/off times in milliseconds. Any other state yields null, and the
	 * worker then leaves the LED as it was last set.
	 */
	protected GPOOp getGPOOp(AdvanNetInstance.SystemState state){
		if(AdvanNetInstance.SystemState.INITIALIZING.equals(state)){
			//50ms on, 950ms off
			return new GPOOp(ledNo, true, 50, 950, -1);
		} else if(AdvanNetInstance.SystemState.ESTABLISHING_CONNECTION.equals(state)){
			return new GPOOp(ledNo, true, 500, 500, -1); //500ms on, 500ms off
		} else if(AdvanNetInstance.SystemState.HW_OTHER_ERROR.equals(state)){
			return new GPOOp(ledNo, true, 100, 1900, -1);
		} else if(AdvanNetInstance.SystemState.HW_RFID_ERROR.equals(state)){
			return new GPOOp(ledNo, true, 100, 100, -1);
		} else if(AdvanNetInstance.SystemState.OK.equals(state)){
			return new GPOOp(ledNo, true, ledOKOnTime, ledOKOffTime, -1);
		}else{
			return null;
		}
	}

	private class StatusLED extends Thread{
		private GPOOp op;
		private volatile boolean terminate = false;
		private volatile boolean running = false;
		private volatile boolean stop = false;
		/**
		 * Guarded by this thread's monitor. play sets it and the worker clears it when it takes
		 * the posted op.
		 */
		private boolean pending = false;
		/**
		 * Stays true until the first failure switches gpio to a device's MCU GPIO. After that,
		 * failures are only logged.
		 */
		private boolean devicelessMode = true;
		private GPIOManagement gpio;

		public StatusLED(GPIOManagement gpio) {
			this.gpio = gpio;
		}

		@Override
		public void run() {
			if(gpio == null){
				log.warn("StatusLedDiagnostics. GPIO management cannot be used.");
				return;
			}
			while(!stop){
				synchronized (this) {
					try {
						while(!pending && !stop){
							this.wait();
						}
						pending = false;
						// Set under the lock so that a play call entering its synchronized block
						// afterwards sees the pattern as running and waits for it to end.
						running = !terminate && op != null;
					} catch (InterruptedException e) {
						log.warn("StatusLedDiagnostics. InterruptedException caught, terminating thread...");
						return;
					}
				}
				if(terminate==false){
					if(op!=null){
						running = true;
						boolean currentValue = op.getHigh();
						try{
							long startTs = System.currentTimeMillis();
							int cycles = 0;
							if(op.getTotal()==-1){
								while(terminate==false){
									try{
										gpio.setGPO(ledNo, op.getHigh());
										currentValue = op.getHigh();
										Thread.sleep(op.getTon());
										if(terminate) break;
										gpio.setGPO(ledNo, !op.getHigh());
										currentValue = !op.getHigh();
										Thread.sleep(op.getToff());
										// After every activeCycles on/off cycles, the loop pads
										// out to activeCycleTime. For example, 3 cycles of 100 ms
										// on and 100 ms off with a 5000 ms cycle time add 5000 -
										// 3*200 = 4400 ms of sleep.
										if(++cycles >= op.getActiveCycles()){
											long t = op.getActiveCycleTime() - (op.getActiveCycles() * (op.getTon()+op.getToff()));
											if(t>0){
												Thread.sleep(t);
											}
											cycles = 0;
										}
									}catch (Exception e) {
										// without a device yet, retry on the first available device's GPIO
										if(devicelessMode){
											// If no device exists yet, gpio is unchanged and the
											// loop tries again on its next pass.
											Device d = getFirstDevice();
											if(d!=null){
												this.gpio = d.getMCU().getGPIOManagement();	
												this.devicelessMode = false;
											}
										}else{
											log.error("StatusLedDiagnostics. Error setting diagnostics led.", e);
										}
									}
								}
							} else {
								// Bounded variant: blinks until startTs plus the total in
								// milliseconds has passed or terminate is set.
								long finishTime = startTs + op.getTotal();
								while(finishTime > System.currentTimeMillis() && !terminate){
									try{
										if(terminate) break;
										gpio.setGPO(ledNo, op.getHigh());
										currentValue = op.getHigh();
										Thread.sleep(op.getTon());
										if(terminate) break;
										gpio.setGPO(ledNo, !op.getHigh());
										currentValue = op.getHigh();
										Thread.sleep(op.getToff());
										if(++cycles >= op.getActiveCycles()){
											long t = op.getActiveCycleTime() - (op.getActiveCycles() * (op.getTon()+op.getToff()));
											if(t>0){
												Thread.sleep(t);
											}
											cycles = 0;
										}
									}catch (Exception e) {
										if(devicelessMode){
											Device d = getFirstDevice();
											if(d!=null){
												this.gpio = d.getMCU().getGPIOManagement();	
												this.devicelessMode = false;
											}
										}else{
											log.error("StatusLedDiagnostics. Error setting diagnostics led.", e);	
										}
									}
								}
							}
						}catch (Exception e) {
							log.error("StatusLedDiagnostics. Error setting diagnostics led.", e);		
						}finally{
							try{
								// Drives the line to the non-high level, so the LED ends off
								// wherever the loop stopped.
								gpio.setGPO(ledNo, !op.getHigh());	
							}catch (Exception e) {
								log.error("StatusLedDiagnostics. Error re-setting diagnostics led.", e);
							}
						}
						running = false;
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							return;
						}
						synchronized (this) {
							// Wakes play, which waits on this monitor until running is false.
							this.notifyAll();	
						}
					} else {
						continue;
					}
				} else {
					break;
				}
			}
			// Reached after shutdown or an early break. The line is driven low only if a pattern
			// was ever posted.
			if(gpio != null && op!=null){
				try{
					gpio.setGPO(ledNo, false);
				}catch (Exception e) {
					log.error("StatusLedDiagnostics. Error setting led status to low.", e);
				}
			}
		}

		private Device getFirstDevice(){
			Collection<? extends Device> devices = DeviceUtil.getAllDevices();
			if(devices.size()>0){
				return devices.iterator().next();
			}else{
				return null;
			}
		}

		public void play(AdvanNetInstance.SystemState state) {
			synchronized (this) {
				// Stops the current pattern first: terminate makes the worker leave its loop, and
				// the worker's notifyAll after clearing running ends this wait.
				if(running){
					try{
						terminate = true;
						while(running){
							this.wait();
						}
					}catch (InterruptedException e) {
						return;
					}
				}
			}
			// op is written outside the lock, and the worker reads it only after taking the
			// pending flag set below.
			op = getGPOOp(state);
			if(op== null){
				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName()+"X", 1000*60)){
					log.warn("Cannot infer LED code for state: "+state);
				}
			}
			// Gives the worker time to return to wait() before the new op is posted.
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				// terminate is cleared before pending is set, so the worker does not skip the new
				// pattern as soon as it wakes.
				terminate = false;
				pending = true;
				this.notify();
			}
		}
	}
}
