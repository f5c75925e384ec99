/*
 * Sets up an M6e-Micro serial reader variant. After the parent initialisation it switches to its
 * own logger and reads the RF engine name, and its GPIO setup is a no-op.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.reader.impl.thingmagic.M6eMicroSerial;
import com.thingmagic.ReaderException;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLogFactory;

public class ADRD_M2_60_Module extends M6eMicroSerial {

	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();
		log = ClassLogFactory.getLog("[ADRD_M2_60]");
		
		// Falls back to M6e-Micro when the configuration has no rfEngine entry.
		this.rfEngine = ch.getString("rfEngine", "M6e-Micro");
	}

	/**
	 * Leave the GPIO untouched. No changes in input.
	 * @throws ReaderException
	 */
	@Override
	protected void initGPIO() throws ReaderException {
	}
	
}
