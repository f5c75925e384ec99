/*
 * Configures a serial M6e reader on the Series200 base. onInit reads rfEngine, stores the M6e
 * sensitivity limits, a computed power ceiling and a fixed floor, registers read-power,
 * write-power and sensitivity ranges from them, and sets write power to 30. In compatibility mode
 * it splits portNumber into GPO and GPI counts using four GPIO direction flags, and publishes both
 * counts.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;

import net.ihg.util.ConfigurationHelper;

public class M6eSerial extends ThingMagicOEMSerialSeries200{

	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = this.getConfigurationHelper();
		
		// Here rfEngine defaults to "M6e", unlike the Nano variants.
		rfEngine = ch.getString("rfEngine", "M6e");
		
		try {
			this.setParameter(ReaderParam.RF_SENSITIVITY_MAX, ThingMagicUtil.MAX_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_SENSITIVITY_MIN, ThingMagicUtil.MIN_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_POWER_MAX, ThingMagicUtil.getMaxAllowedPower(), true);
			this.setParameter(ReaderParam.RF_POWER_MIN, ThingMagicUtil.POWER_MIN, true);

			// The ranges read back the limits stored just above, so those setParameter calls must
			// come first.
			this.addParamRange(ReaderParam.RF_READ_POWER, new ParamRangeSupport(ReaderParam.RF_READ_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );
			this.addParamRange(ReaderParam.RF_WRITE_POWER, new ParamRangeSupport(ReaderParam.RF_WRITE_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );

			this.addParamRange(ReaderParam.RF_SENSITIVITY, new ParamRangeSupport(ReaderParam.RF_SENSITIVITY, (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MAX), (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MIN), false, null) );
			
			
			this.setParameter(ReaderParam.RF_WRITE_POWER, new BigDecimal("30"), true);
			
			if(compatMode){
				//Update the GPO, GPI Configuration
				gpoNumber = portNumber;
				gpiNumber = portNumber;
				
				// Each of the four pins lowers the count opposite its direction. For example,
				// portNumber 4 with gpio1 to gpio3 out and gpio4 in gives gpiNumber 1 and
				// gpoNumber 3.
				if(gpio1OutDirection){
					--gpiNumber;
				}else{
					--gpoNumber;
				}
				
				if(gpio2OutDirection){
					--gpiNumber;
				}else{
					--gpoNumber;
				}
				
				if(gpio3OutDirection){
					--gpiNumber;
				}else{
					--gpoNumber;
				}

				if(gpio4OutDirection){
					--gpiNumber;
				}else{
					--gpoNumber;
				}
				
				// The guard skips building the concatenated debug string when debug logging is
				// off.
				if(log.isDebugEnabled())
					log.debug("M6eSerial. gpoNumber: "+gpoNumber+" gpiNumber: "+gpiNumber);
				
				this.setParameter(ReaderParam.DATA_GPO_NUMBER, gpoNumber, true);
				this.setParameter(ReaderParam.DATA_GPI_NUMBER, gpiNumber, true);
			}
			
		} catch (ParamException e) {
// A ParamException from any setting above is rethrown unchecked, and this ends initialization.
throw new RuntimeException(e);
		}
	}

	@Override
	public String getModel() {
		return "M6e";
	}
	
	
}
