/*
 * An M6e serial reader variant that installs its own logger after the parent init. Its GPIO setup
 * makes all four lines outputs and leaves none as inputs.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.reader.impl.thingmagic.M6eSerial;
import com.thingmagic.ReaderException;

import net.ihg.util.log.ClassLogFactory;

public class ADRD_M_150_M6E_Module extends M6eSerial {

	@Override
	public void onInit() {
		super.onInit();
		
		getConfigurationHelper();
		log = ClassLogFactory.getLog("[ADRD_M4_150]");
		
	}

	@Override
	protected void initGPIO() throws ReaderException {
		try {
			//no GPI
			internal.paramSet("/reader/gpio/inputList", new int[]{});
			internal.paramSet("/reader/gpio/outputList", new int[]{1,2,3,4});
		} catch (Exception e) {
			log.warn("Unable to change the GPIO ports direction: "+e.getMessage());
			log.info("This may be the normal behaviour when using the SwitchPorts");
		}
	}
	
}
