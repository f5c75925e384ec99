/*
 * Follows the same setup as the M6e Lantronix variant, but uses fixed M6e-micro constants for
 * sensitivity and both power bounds. The parameters are stored first, then read back into ranges
 * for read power, write power and sensitivity, and write power is finally set to 30. The internal
 * reader is an ADRD_M2_50_Ethernet built from the configured IP.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.adrd_m4_100.ADRD_M2_50_Ethernet;
import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.reader.ReaderParam;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;

import java.math.BigDecimal;

public abstract class M6eMicroLantronix extends ThingMagicLantronixOEM{

	
	@Override
	public void onInit() {
		super.onInit();
		this.getConfigurationHelper();
		
		try {
			
			this.setParameter(ReaderParam.RF_SENSITIVITY_MAX, ThingMagicUtil.M6E_MICRO_MAX_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_SENSITIVITY_MIN, ThingMagicUtil.M6E_MICRO_MIN_SENSITIVITY, true);
			// Unlike the M6e variants, the power ceiling here is a constant rather than the result
			// of getMaxAllowedPower().
			this.setParameter(ReaderParam.RF_POWER_MAX, ThingMagicUtil.M6E_MICRO_POWER_MAX, true);
			this.setParameter(ReaderParam.RF_POWER_MIN, ThingMagicUtil.M6E_MICRO_POWER_MIN, true);

			this.addParamRange(ReaderParam.RF_READ_POWER, new ParamRangeSupport(ReaderParam.RF_READ_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );
			this.addParamRange(ReaderParam.RF_WRITE_POWER, new ParamRangeSupport(ReaderParam.RF_WRITE_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );

			this.addParamRange(ReaderParam.RF_SENSITIVITY, new ParamRangeSupport(ReaderParam.RF_SENSITIVITY, (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MAX), (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MIN), false, null) );
			
			
			// The default write power is assigned only after the write-power range has been
			// registered.
			this.setParameter(ReaderParam.RF_WRITE_POWER, new BigDecimal("30"), true);

			
		} catch (ParamException e) {
throw new RuntimeException(e);
		}
	}

	
	@Override
	public String getModel() {
		return "M6e-micro";
	}
	

	@Override
	protected Reader getInternalReader() throws ReaderException {
		// Each call constructs a new reader object from getIP(); a ReaderException from
		// construction passes to the caller.
		return new ADRD_M2_50_Ethernet(this.getIP());
	}
}
