/*
 * Serial M6e Nano driver for the ADRD M1 10. It replaces the logger after init and leaves GPIO
 * setup empty. It stores the serial device path in the inherited ip field.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.reader.impl.thingmagic.M6eNanoSerial;
import com.thingmagic.ReaderException;

import net.ihg.util.log.ClassLogFactory;

public class ADRD_M1_10_Module extends M6eNanoSerial {

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
		log = ClassLogFactory.getLog("[ADRD_M1_10]");
	}
	
	@Override
	protected void initGPIO() throws ReaderException {
	}

	public void setSerialDevice(String serialDevice) {
		// The device path is stored in the same field that network drivers use for their host.
		this.ip = serialDevice;
	}

}
