/*
 * Reads the state of one GPI line through the reader and returns the reader's result. The line is
 * set through setLine and is reported as the only PARAM_LINE option.
 */
package com.welmevio.mcu.impl.msp430;

import com.welmevio.reader.impl.welmevio.ADRD100Support;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPOLineSetter;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.util.DeviceUtil;

import java.util.Map;

/**
 * The <code>MSP430GPIFeature</code> class is responsible of requesting GPI line status using the 
 * MSP430 board integrated within the device. 
 * <p>
 * Currently this class is part of the ADRD-100 reader.
 */
public class MSP430GPIFeature extends MSP430FeatureSupport
		implements GPIFeature, GPOLineSetter {

	protected int line;
	
	public MSP430GPIFeature() {
		super(MCUFeature.Type.GPI);
	}

	public void onInit() {
		super.onInit();
	}

	public Object execute(Map<String, Object> parameters) throws MCUException {
		// The read is refused with code 6 while the device has RF operations active.
		if (DeviceUtil.isRFOn(mcu.getDevice())) 
			throw new MCUException(6, "Device[" + mcu.getDevice().getID() + "] has active RF operations.");
				
		ADRD100Support reader = getReaderParam(parameters);
		
		try {
			// Only RFIDReaderException is wrapped as code 5; other runtime exceptions propagate
			// unwrapped.
			return reader.getGPI(line);
		} catch (RFIDReaderException e) {
			throw new MCUException(5, e);
		}
	}

	public void stop() throws MCUException {
	}

	public String[] getParameters() {
		return new String[] {"PARAM_LINE"};
	}

	public Object[] getOptions(String parameter) {
		if ("PARAM_LINE".equals(parameter)) {
			// Reports 0 until setLine has been called.
			return new String[]{Integer.toString(line) };
		}
		
		return new Object[] {};
	}

	@Override
	public void setLine(int line) {
		this.line = line;
	}
}
