package com.welmevio.mcu.impl.msp430;

import com.welmevio.reader.impl.welmevio.ADRD100Support;
import com.welmevio.spec.mcu.GPOKeepAliveFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.op.GPOKeepAliveOp;

import java.util.Map;

/**
 * The <code>MSP430GPOKeepAliveFeature</code> class is responsible of executing GPO Keep Alive operations using
 * the MSP430 board  integrated within the device. 
 * <p>
 * Currently this class is part of the ADRD-100 reader.
 */
public class MSP430GPOKeepAliveFeature extends MSP430GPOFeature
		implements GPOKeepAliveFeature {

	public void onInit() {
		super.onInit();
	}

	/**
	 * Overrides only the map form. The typed execute(GPOOp, ...) is still inherited from
	 * MSP430GPOFeature. The timer goes to the reader unchanged, and errors become code 5.
	 */
	public Object execute(Map<String, Object> parameters) throws MCUException {
		GPOKeepAliveOp gop = getGPOKeepAliveParam(parameters);
		
		ADRD100Support reader = getReaderParam(parameters);
		try {
			reader.gpoKeepAlive(gop.getLine(), gop.getTimer());
		} catch (Exception e) {
			log.error("gpo() Error: " + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("", e);
			throw new MCUException(5, e);
		}
		return null;
	}
}
