/*
 * Serial M6e Micro driver for the ADRD M2 150 04. It renames the logger and skips GPIO setup.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.reader.impl.thingmagic.M6eMicroSerial;
import com.thingmagic.ReaderException;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLogFactory;

public class ADRD_M2_150_04_Module extends M6eMicroSerial {

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		log = ClassLogFactory.getLog("[ADRD_M2_150_04]");
		// Reads rfEngine from the configuration key "rfEngine" and uses "M6e-M" when the key is
		// absent.
		rfEngine = ch.getString("rfEngine", "M6e-M");
	}
	
	@Override
	protected void initGPIO() throws ReaderException {
		
	}

}
