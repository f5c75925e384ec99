/*
 * Runs buzzer operations. The BuzzerOp is taken from the parameter map, its timings are checked,
 * and they are forwarded to the reader's asynchronous buzz call. The reader comes from the map or,
 * if absent there, from the one injected by setReader.
 */
package com.welmevio.mcu.impl.msp430;

import com.welmevio.reader.impl.welmevio.ADRD100Support;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.util.LogUtil;

import java.util.Map;

/**
 * The <code>MSP430BuzzerFeature</code> class is responsible of executing Buzzer operations using
 * the MSP430 board  integrated within the device. 
 * <p>
 * Currently this class is part of the ADRD-100 reader.
 */
public class MSP430BuzzerFeature extends MSP430FeatureSupport
		implements BuzzerFeature {

	public MSP430BuzzerFeature() {
		super(MCUFeature.Type.BUZZER);
	}

	public void onInit() {
		super.onInit();
		super.getConfigurationHelper();
	}
	
	public Object execute(Map<String, Object> parameters) throws MCUException {
		BuzzerOp bop = getBuzzerParam(parameters);
		
		ADRD100Support reader = getReaderParam(parameters);
		
		// Negative timings are rejected with code 2 and never reach the reader; zero values are
		// accepted.
		if (bop.getTotal() < 0) {
			throw new MCUException(2, "" + bop.getTotal());
		}
		
		if (bop.getTon() < 0) {
			throw new MCUException(2, "" + bop.getTon());
		}
		
		if (bop.getToff() < 0) {
			throw new MCUException(2, "" + bop.getToff());
		}
		
		try {
			// Arguments go in the order ton, toff, total; any reader failure is wrapped as code 5.
			reader.buzzAsynch(bop.getTon(), bop.getToff(), bop.getTotal());
		} catch (Exception e) {
			log.error("buzz() Error: " + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("", e);
			throw new MCUException(5, e);
		}
		
		return null;
	}

	public void stop() throws MCUException {
		// Nothing is cancelled; this only emits a rate-limited notice.
		LogUtil.logWithTimeFrequency(this.getClass().getName() + "BUZZER_OP_STOP", 10000, log, "Buzzer operation cannot be stopped", 2);
	}

	public String[] getParameters() {
		return new String[] {"PARAM_TON", "PARAM_TOFF", "PARAM_TOTAL"};
	}

	public Object[] getOptions(String parameter) {
		if ("PARAM_TON".equals(parameter)) {
			return ON_VALUES;
		} else if ("PARAM_TOFF".equals(parameter)) {
			return OFF_VALUES;
		} else if ("PARAM_TOTAL".equals(parameter)) {
			return TOTAL_VALUES;
		}
		
		// An unknown parameter name yields an empty array after an info log.
		log.info("Unknown parameter: " + parameter);
		return new Object[] {};
	}
}
