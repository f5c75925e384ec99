/*
 * Extends the Lantronix OEM reader base for the M6e engine. After the base initialization, onInit
 * stores sensitivity and power limits as reader parameters. It then reads them back to register
 * allowed ranges for read power, write power and sensitivity, and finally sets a default write
 * power. The class is abstract, so a concrete subclass completes it.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;

public abstract class M6eLantronix extends ThingMagicLantronixOEM{

	
	@Override
	public void onInit() {
		super.onInit();
		this.getConfigurationHelper();
		try {
			this.setParameter(ReaderParam.RF_SENSITIVITY_MAX, ThingMagicUtil.MAX_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_SENSITIVITY_MIN, ThingMagicUtil.MIN_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_POWER_MAX, ThingMagicUtil.getMaxAllowedPower(), true);
			this.setParameter(ReaderParam.RF_POWER_MIN, ThingMagicUtil.POWER_MIN, true);
			
			// The ranges read back the limits just stored, so the four setParameter calls above
			// must come first; read and write power share one min/max pair.
			this.addParamRange(ReaderParam.RF_READ_POWER, new ParamRangeSupport(ReaderParam.RF_READ_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );
			this.addParamRange(ReaderParam.RF_WRITE_POWER, new ParamRangeSupport(ReaderParam.RF_WRITE_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );
			
			this.addParamRange(ReaderParam.RF_SENSITIVITY, new ParamRangeSupport(ReaderParam.RF_SENSITIVITY, (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MAX), (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MIN), false, null) );
			
			
			this.setParameter(ReaderParam.RF_WRITE_POWER, new BigDecimal("30"), true);
			
		} catch (ParamException e) {
// onInit declares no checked exceptions, so a ParamException is rethrown unchecked and ends
// initialization.
throw new RuntimeException(e);
		}
	}

	@Override
	public String getModel() {
		return "M6e";
	}
}
