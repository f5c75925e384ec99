/*
 * Serial M6e Nano driver for the ADRD M1 70. It only renames the logger after parent init and
 * leaves GPIO setup empty.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.reader.impl.thingmagic.M6eNanoSerial;
import com.thingmagic.ReaderException;

import net.ihg.util.log.ClassLogFactory;

public class ADRD_M1_70_Module extends M6eNanoSerial {

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
		log = ClassLogFactory.getLog("[ADRD_M1_70]");
	}

	@Override
	protected void initGPIO() throws ReaderException {
	}

}
