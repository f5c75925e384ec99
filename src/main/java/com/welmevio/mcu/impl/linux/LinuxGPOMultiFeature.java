/*
 * Drives several GPO lines with one timed pattern. execute takes a GPOMultipleOp from the
 * parameters and hands its line array to the array variant of LinuxGPOFeature.execute, so every
 * listed line is set together in each phase.
 */
package com.welmevio.mcu.impl.linux;

import com.welmevio.spec.mcu.GPOMultiFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.op.GPOMultipleOp;
import com.welmevio.util.LogUtil;

import java.util.Map;

import net.ihg.util.ConfigurationHelper;

/**
 * Allows setting multiple GPO channels at the same time
 * 
 */
public class LinuxGPOMultiFeature extends LinuxGPOFeature implements GPOMultiFeature {


	public LinuxGPOMultiFeature() {
		super(MCUFeature.Type.GPO);
	}

    public LinuxGPOMultiFeature(MCUFeature.Type type) {
		super(type);
	}
	
    protected GPOMultipleOp multiGpo;

	@Override
	public void onInit() {
		super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
		gpoNumber = ch.getInt("gpoNumber", 0);
	}

	@Override
	public Object execute(Map<String, Object> parameters) throws MCUException {
		// Throws ClassCastException when the parameter holds an operation that is not a
		// GPOMultipleOp.
		GPOMultipleOp gop = (GPOMultipleOp) getGPOParam(parameters);
		
		multiGpo = gop;
		// Check the previous execution  
		if (task != null) {
			// Unlike the single-line path, a prior task is cancelled regardless of
			// CANCEL_ONGOING_TASK or whether it has finished. Its own stopped flag is not set, and
			// the new operation runs even if the cancel fails, with only a rate-limited log.
			stop = true;
			if (!task.cancel(true)) {
				LogUtil.logWithFrequency(this.getClass().getName() + "GPO task cannot be cancelled", 200, log, "GPO[" + gpoNumber + "] task cannot be cancelled.", 2);
            }
		}
		
		long total = gop.getTotal();
		
		if (total <= 0) {
			total = Long.MAX_VALUE;
		}
		return execute(gop.getLines(), gop.getTon(), gop.getToff(), total, gop.getHigh());
	}
	
    @Override
    public String []getParameters() {
        return new String [] {"PARAM_LINE", "PARAM_VALUE"};
    }

    @Override
    public Object []getOptions(String parameter) {
        if ("PARAM_LINE".equals(parameter)) {
			return new String [] {Integer.toString(gpoNumber)};
		} else if ("PARAM_VALUE".equals(parameter)) {
			return new String [] {"1","0"};
		}
        return new Object [0];
    }

}
