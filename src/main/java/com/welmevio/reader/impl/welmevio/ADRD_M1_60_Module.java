/*
 * Serial M6e Nano driver for the ADRD M1 60. It only renames the logger after parent init and
 * skips GPIO setup entirely.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.reader.impl.thingmagic.M6eNanoSerial;
import com.thingmagic.ReaderException;

import net.ihg.util.log.ClassLogFactory;

public class ADRD_M1_60_Module extends M6eNanoSerial {

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
		log = ClassLogFactory.getLog("[ADRD_M1_60]");
	}

	@Override
	protected void initGPIO() throws ReaderException {
	}

}
