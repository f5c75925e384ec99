/*
 * Buzzer feature driven as a GPO line: it inherits the scheduled on/off pulsing of LinuxGPOFeature
 * and adds the buzzer parameter names plus a mute check before each run.
 */
package com.welmevio.mcu.impl.linux;

import com.welmevio.spec.advannet.AdvanNetConfigurator;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;

import java.util.Map;

/**
 * Buzzer functionality for Linux based MCU using GPOConfiguration
 *
 */
public class LinuxBuzzerFeature extends LinuxGPOFeature implements BuzzerFeature {

    public LinuxBuzzerFeature() {
        super(MCUFeature.Type.BUZZER);
    }

    @Override
    public String []getParameters() {
        return new String [] {"PARAM_TON", "PARAM_TOFF", "PARAM_TOTAL"};
    }

    @Override
    public Object []getOptions(String parameter) {
        if ("PARAM_TON".equals(parameter)) {
            return ON_VALUES;
        } else if ("PARAM_TOFF".equals(parameter)) {
            return OFF_VALUES;
        } else if ("PARAM_TOTAL".equals(parameter)) {
            return TOTAL_VALUES;
        }
        // An unknown name gets an info log and an empty array rather than null.
        log.info("Unknown parameter: "+parameter);
        return new Object[0];
    }

    @Override
    public Object execute(Map<String,Object> parameters) throws MCUException {
        AdvanNetConfigurator conf = AdvanNetManager.getGlobal().getConfigurator("JSON");
        // When the global JSON configurator reports muted, no task is scheduled and null is
        // returned; a missing configurator counts as not muted.
        if (conf != null && conf.isMutted()) {
            return null;
        }
        return super.execute(parameters);
    }
}
