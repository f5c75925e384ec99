/*
 * Drives GPO lines through the reader. The map-based execute extracts the GPOOp and hands it to
 * the typed execute. That method either sets a static level or starts a timed pulse pattern, on
 * the op's single line or on each line of a GPOMultipleOp. Any failure is logged and wrapped as
 * code 5.
 */
package com.welmevio.mcu.impl.msp430;

import com.welmevio.reader.impl.welmevio.ADRD100Support;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.GPOLineSetter;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.op.GPOMultipleOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.util.LogUtil;

import java.util.Map;

/**
 * The <code>MSP430GPOFeature</code> class is responsible of executing GPO operations using
 * the MSP430 board  integrated within the device. 
 * <p>
 * Currently this class is part of the ADRD-100 reader.
 */
public class MSP430GPOFeature extends MSP430FeatureSupport
		implements GPOFeature, GPOLineSetter {

	protected int line;

	
	public MSP430GPOFeature() {
		super(MCUFeature.Type.GPO);
	}

	public void onInit() {
		super.onInit();
		
	}

	public Object execute(Map<String, Object> parameters) throws MCUException {
		GPOOp gop = getGPOParam(parameters);
		
		return execute(gop, parameters);
	}

	@Override
	public Object execute(GPOOp gop, Map<String, Object> parameters) throws MCUException {
		ADRD100Support r = getReaderParam(parameters);
		try {
			if (gop instanceof GPOMultipleOp) {
				// For a multiple op, getLine() is ignored, and an empty lines array does nothing.
				int[] lines = ((GPOMultipleOp)gop).getLines();
				
				for (int line : lines) {
					// A -1 in either ton or total selects a static level from getHigh(); toff is
					// not checked. For example, ton -1 with total 500 still just sets the level.
					if (gop.getTon() == -1 || gop.getTotal() == -1)  {
						r.setGPOAsynch(line, gop.getHigh());
					} else {
						r.gpoOperationAsynch(line, gop.getTon(), gop.getToff(), gop.getTotal());
					}
				}
			} else {
				if (gop.getTon() == -1 || gop.getTotal() == -1)  {
					r.setGPOAsynch(gop.getLine(), gop.getHigh());
				} else {
					r.gpoOperationAsynch(gop.getLine(), gop.getTon(), gop.getToff(), gop.getTotal());
				}
			}
			
		} catch (Exception e) {
			log.error("gpo() Error: " + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("", e);
			throw new MCUException(5, e);
		}
		return null;
	}

	public String[] getParameters() {
		return new String[] {"PARAM_LINE", "PARAM_VALUE"};
	}

	public Object[] getOptions(String parameter) {
		if ("PARAM_LINE".equals(parameter)) {
			// This reports the configured line, while execute uses the line carried by the op.
			return new String[] {Integer.toString(line) };
		} else if ("PARAM_VALUE".equals(parameter)) {
			return new String[] {"1", "0"};
		}
		
		return new Object[] {};
	}

	@Override
	public void setLine(int line) {
		this.line = line;
	}

	@Override
	public void stop() throws MCUException {
		// Nothing is cancelled; the notice is rate-limited.
		LogUtil.logWithTimeFrequency(this.getClass().getName() + "GPO_OP_STOP", 2 * 60 * 1000, log, "GPO operation cannot be stopped", 2);
	}
}
