package com.welmevio.impl.advannet;

import com.welmevio.os.OSManager;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.advannet.AdvanNetDiagnostic;
import com.welmevio.spec.advannet.AdvanNetInstance;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

/**
 * 
 * Lights up the power led as on.
 * This will have to be hacked / customized per platform.
 * It assumes the ADRD configuration is:
 *  - GPIO port for the power led.
 *  - High signal to turn on
 */
public class PowerOnLedDiagnostics extends InitializableBase implements AdvanNetDiagnostic {
	
	private int ledNo; 
	private GPIOManagement gpio;
	
	
	public PowerOnLedDiagnostics() { }
	
	
	/**
	 * Configuration values:
	 * <ul>
	 *  <li> <b>ledNo</b>: Pin number where the power led is connection, default =1  </li>
	 *  <li> <b>gpioType</b>: type of gpio board to use, default ADRD_M_180_GPIO</li>
	 * </ul>
	 */
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		ledNo = ch.getInt("ledNo", 1);
		
		String type = ch.getString("gpioType", "ADRD_M_180_GPIO");
		gpio = OSManager.getGlobal().getGPIOManagement(type); 
		// gpio stays null when no board of the configured type is found, and init runs only on a
		// board that was found.
		if(gpio != null) {
			gpio.init();
		}
	}

	
	
	
	public void shutdown() { }

	/**
	 * Lights up to indicate that the system is up and running. 
	 */
	public void notify(AdvanNetInstance.SystemState state) {
		
		// Only INITIALIZING turns the LED on, and no state turns it off. Exceptions from setGPO
		// are printed and not rethrown, so notify returns normally.
		if(AdvanNetInstance.SystemState.INITIALIZING.equals(state) ) {
			try {
				gpio.setGPO(ledNo, true);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
}
