/*
 * Provides a concrete serial M6e-Nano reader on the Series200 base. onInit reads rfEngine, stores
 * the Nano sensitivity and power limits, builds read-power, write-power and sensitivity ranges
 * from them, and sets write power to the Nano maximum. It also sets the Gen2 Tari and backscatter
 * link frequency. getInternalReader opens the module through an adrd60 URI on the configured ip,
 * with a list of baud rates to probe.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.ReaderParam;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;

import java.math.BigDecimal;

import net.ihg.util.ConfigurationHelper;

public class M6eNanoSerial extends ThingMagicOEMSerialSeries200{

	
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = this.getConfigurationHelper();
		
		// The rfEngine field is overwritten from configuration, with "M6e-Nano" passed as the
		// default.
		rfEngine = ch.getString("rfEngine", "M6e-Nano");

		
		try {
			
			
			this.setParameter(ReaderParam.RF_SENSITIVITY_MAX, ThingMagicUtil.M6E_NANO_MAX_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_SENSITIVITY_MIN, ThingMagicUtil.M6E_NANO_MIN_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_POWER_MAX, ThingMagicUtil.M6E_NANO_POWER_MAX, true);
			this.setParameter(ReaderParam.RF_POWER_MIN, ThingMagicUtil.M6E_NANO_POWER_MIN, true);
			
			this.addParamRange(ReaderParam.RF_READ_POWER, new ParamRangeSupport(ReaderParam.RF_READ_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );
			this.addParamRange(ReaderParam.RF_WRITE_POWER, new ParamRangeSupport(ReaderParam.RF_WRITE_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );
			
			this.addParamRange(ReaderParam.RF_SENSITIVITY, new ParamRangeSupport(ReaderParam.RF_SENSITIVITY, (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MAX), (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MIN), false, null) );
			
			// Write power starts at the top of its own range, rather than at 30 as in the other
			// variants.
			this.setParameter(ReaderParam.RF_WRITE_POWER, ThingMagicUtil.M6E_NANO_POWER_MAX, true);

			
			//Adjust Tari and BLF.
			this.setParameter(ReaderParam.GEN2_TARI, EpcGen2.TARI.TARI25, true);
			this.setParameter(ReaderParam.GEN2_BLF, EpcGen2.BLF.BLF250, true);
		} catch (ParamException e) {
// onInit declares no checked exceptions, so a ParamException, including one from the Gen2
// settings, is rethrown unchecked.
throw new RuntimeException(e);

		}
		
	}

	@Override
	protected Reader getInternalReader() throws ReaderException {
		// A new Reader is created on each call, with the ip field appended to the adrd60 scheme
		// string.
		Reader r = Reader.create("adrd60://"+ip); 
		// Sets the baud rates the Mercury API tries while connecting, listed as 921600, then
		// 115200, then 9600.
		r.paramSet("/reader/probeBaudRates",new int[] { 921600, 115200, 9600 });
		return r;
	}

	@Override
	public String getModel() {
		return "M6e-Nano";
	}
	
}
