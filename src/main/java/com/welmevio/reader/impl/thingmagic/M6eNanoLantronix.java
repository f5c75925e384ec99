/*
 * Configures an M6e-Nano engine on the Lantronix OEM base. onInit reads the rfEngine setting,
 * stores the Nano sensitivity limits, a computed power ceiling and a Nano power floor, and
 * registers read-power, write-power and sensitivity ranges from those stored values. Unlike the
 * other variants it sets no default write power. The class is abstract.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;

import net.ihg.util.ConfigurationHelper;

public abstract class M6eNanoLantronix extends ThingMagicLantronixOEM{

	
	
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = this.getConfigurationHelper();
		
		// The configured value replaces the inherited rfEngine field, with "M6e-Nano" passed as
		// the default.
		rfEngine = ch.getString("rfEngine", "M6e-Nano");

		
		try {
			this.setParameter(ReaderParam.RF_SENSITIVITY_MAX, ThingMagicUtil.M6E_NANO_MAX_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_SENSITIVITY_MIN, ThingMagicUtil.M6E_NANO_MIN_SENSITIVITY, true);
			// The top bound comes from getMaxAllowedPower(), while the bottom bound uses the
			// Nano-specific constant.
			this.setParameter(ReaderParam.RF_POWER_MAX, ThingMagicUtil.getMaxAllowedPower(), true);
			this.setParameter(ReaderParam.RF_POWER_MIN, ThingMagicUtil.M6E_NANO_POWER_MIN, true);
			
			this.addParamRange(ReaderParam.RF_READ_POWER, new ParamRangeSupport(ReaderParam.RF_READ_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );
			this.addParamRange(ReaderParam.RF_WRITE_POWER, new ParamRangeSupport(ReaderParam.RF_WRITE_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );
			
			this.addParamRange(ReaderParam.RF_SENSITIVITY, new ParamRangeSupport(ReaderParam.RF_SENSITIVITY, (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MAX), (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MIN), false, null) );
		} catch (ParamException e) {
// The checked ParamException is wrapped because onInit declares none, and this ends
// initialization.
throw new RuntimeException(e);

		}
		
	}


	@Override
	public String getModel() {
		return "M6e-Nano";
	}
	
}
