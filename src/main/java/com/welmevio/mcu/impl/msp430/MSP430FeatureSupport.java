package com.welmevio.mcu.impl.msp430;

import com.welmevio.mcu.impl.MCUFeatureSupport;
import com.welmevio.reader.impl.welmevio.ADRD100Support;
import com.welmevio.spec.mcu.MCUFeature;

import java.util.Map;

/**
 * Base class for the board's features. It holds the reader injected by MSP430.initFeature;
 * getReaderParam prefers a non-null "PARAM_READER" entry in the execute map and otherwise falls
 * back to that injected reader, which may still be null.
 */
public abstract class MSP430FeatureSupport extends MCUFeatureSupport {

	protected ADRD100Support reader;
	
	
	public MSP430FeatureSupport(MCUFeature.Type type) {
		super(type);
	}

	public void onInit() {
		super.onInit();
	}

	public void setReader(ADRD100Support reader) {
		this.reader = reader;
	}
	
	protected ADRD100Support getReaderParam(Map<String, Object> parameters) {
		ADRD100Support r = null;
		if (parameters != null)
			r = (ADRD100Support) parameters.get("PARAM_READER");
		if (r == null) {
			r = reader; 
		}
		return r;
	}
}
