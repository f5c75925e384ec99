/*
 * Sounds a buzzer on a GPIO output line to signal changes of the system state. onInit reads the
 * line number, the disableStart flag and the GPIO management type from configuration, then
 * initializes that management. notify plays a beep pattern only when the reported state differs
 * from the last one. The pattern plays on the caller's thread while notify's lock is held, so the
 * caller blocks for the whole pattern, up to about one second.
 */
package com.welmevio.impl.advannet;

import com.welmevio.os.OSManager;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.advannet.AdvanNetDiagnostic;
import com.welmevio.spec.advannet.AdvanNetInstance;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class StatusBuzzerDiagnostics extends InitializableBase implements AdvanNetDiagnostic{

	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");
	private int buzzerLine;
	/**
	 * Last state acted on. It is null until the first notify, so the first state reported always
	 * gets a pattern.
	 */
	private AdvanNetInstance.SystemState currentSS = null;
	private GPIOManagement gpio;
	/**
	 * When true, suppresses both the OK beep and the unknown-state warning.
	 */
	private boolean disableStart;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		buzzerLine = ch.getInt("buzzerLine", 60);
		disableStart = ch.getBoolean("disableStart", false);
		String type = ch.getString("gpioType", "ADRD_M_180_GPIO");
		gpio = OSManager.getGlobal().getGPIOManagement(type);
		if(gpio != null){
			gpio.init();
		}
	}

	@Override
	public synchronized void notify(AdvanNetInstance.SystemState status) {
		// States are compared with equals, so repeated notifies of the same state make no sound.
		if(currentSS == null || !currentSS.equals(status)){
			currentSS = status;
			internalUpdate();	
		}
	}	
	
	@Override
	public void shutdown() {
	}
	
	private void internalUpdate() {
		// Without GPIO management the state is only logged, but it is still recorded as current,
		// so the same state will not be retried.
		if(gpio == null){
			log.warn("StatusBuzzerDiagnostics. GPIO management unavailable, cannot sound state: "+currentSS);
			return;
		}
		// The two start-up states produce no sound.
		if(!AdvanNetInstance.SystemState.INITIALIZING.equals(currentSS) && !AdvanNetInstance.SystemState.ESTABLISHING_CONNECTION.equals(currentSS)){
			if(AdvanNetInstance.SystemState.HW_OTHER_ERROR.equals(currentSS)){
				// The on/off edges are 200 ms apart, about 1000 ms in total. The finally block
				// turns off the last pulse, and it also forces the line low if setGPO or sleep
				// throws partway through.
				try{
					//3 beep x 200ms
					gpio.setGPO(buzzerLine, true);
					Thread.sleep(200);
					gpio.setGPO(buzzerLine, false);
					Thread.sleep(200);
					gpio.setGPO(buzzerLine, true);
					Thread.sleep(200);
					gpio.setGPO(buzzerLine, false);
					Thread.sleep(200);
					gpio.setGPO(buzzerLine, true);
					Thread.sleep(200);
				}catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						gpio.setGPO(buzzerLine, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(AdvanNetInstance.SystemState.HW_RFID_ERROR.equals(currentSS)){
				try{
					//2 beep x 200ms
					gpio.setGPO(buzzerLine, true);
					Thread.sleep(200);
					gpio.setGPO(buzzerLine, false);
					Thread.sleep(200);
					gpio.setGPO(buzzerLine, true);
					Thread.sleep(200);
				}catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						gpio.setGPO(buzzerLine, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if(!disableStart && AdvanNetInstance.SystemState.OK.equals(currentSS)){
				try{
					//1 beep x 300ms
					gpio.setGPO(buzzerLine, true);
					Thread.sleep(300);
				}catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						gpio.setGPO(buzzerLine, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(!disableStart){
				log.warn("StatusBuzzerDiagnostics. Unknown system state: "+currentSS);
			}
		}
	}
}
