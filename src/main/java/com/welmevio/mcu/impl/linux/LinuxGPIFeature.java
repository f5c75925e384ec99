/*
 * Reads one general-purpose input line through the MCU's GPIO management. The line number comes
 * from the gpiNumber configuration key, default 0, and setLine can replace it at any time. execute
 * reads whichever number is current.
 */
package com.welmevio.mcu.impl.linux;

import com.welmevio.mcu.impl.MCUFeatureSupport;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPOLineSetter;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;

import java.util.Map;

import net.ihg.util.ConfigurationHelper;

/**
 * Basic GPI support for Linux based MCU
 * 
 */
public class LinuxGPIFeature extends MCUFeatureSupport implements GPIFeature, GPOLineSetter {

	protected int gpiNumber;
	
	public LinuxGPIFeature() {
		super(MCUFeature.Type.GPI);
	}

	@Override
	public void onInit(){
		super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
		gpiNumber = ch.getInt("gpiNumber", 0);
	}

	@Override
	public Object execute(Map<String, Object> parameters) throws MCUException {
        try {
            return mcu.getGPIOManagement().getGPI(gpiNumber);
        } catch (Exception e) {
            // Any exception from the read is wrapped as MCUException code 5, with the cause kept.
            throw new MCUException(5, e);
        }
	}

	/**
	 * Reads are immediate, so there is nothing to stop.
	 */
	public void stop() throws MCUException {
	}

    @Override
    public String []getParameters() {
        return new String [] {"PARAM_LINE"};
    }

    @Override
    public Object []getOptions(String parameter) {
        if ("PARAM_LINE".equals(parameter)) {
			return new String [] {Integer.toString(gpiNumber)};
		}
        return new Object [0];
    }

	@Override
	public void setLine(int line) {
		gpiNumber = line;
	}

}
