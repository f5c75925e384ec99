/*
 * Base for ADRD-C4-20 MCU features that need an ADRD_C_Module reader. Subclasses set a default
 * reader through setReader and look it up per call with getReaderParam, where a "PARAM_READER"
 * entry in the parameters wins.
 */
package com.welmevio.mcu.impl.adrdc20;

import com.welmevio.mcu.impl.MCUFeatureSupport;
import com.welmevio.reader.impl.welmevio.ADRD_C_Module;
import com.welmevio.spec.mcu.MCUFeature;

import java.util.Map;

public abstract class ADRD_C4_20FeatureSupport extends MCUFeatureSupport {

	protected ADRD_C_Module reader;

	public ADRD_C4_20FeatureSupport(MCUFeature.Type type) {
		super(type);
	}

	public void onInit() {
		super.onInit();
	}

	public void setReader(ADRD_C_Module reader) {
		this.reader = reader;
	}

	/**
	 * @param parameters
	 * @return the reader from the execute() parameters or the default one
	 *         stored via setReader()
	 */
	protected ADRD_C_Module getReaderParam(Map<String, Object> parameters) {		
		ADRD_C_Module r= null;
		if (parameters != null)
			r = (ADRD_C_Module) parameters
					.get("PARAM_READER");
		// Covers both a null parameters map and a map with no "PARAM_READER" entry; the result is
		// null if setReader was never called.
		if (r == null)
			r = reader;
		return r;
	}

}
