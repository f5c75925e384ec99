/*
 * Configures a serial M6e-micro reader on the Series200 base. onInit stores the micro sensitivity
 * and power limits, registers read-power, write-power and sensitivity ranges from them, and sets
 * write power to 30. In compatibility mode it also splits the shared portNumber into GPO and GPI
 * counts using the direction flags of the first two GPIO pins, and publishes both counts as
 * parameters.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;

public class M6eMicroSerial extends ThingMagicOEMSerialSeries200{

	
	@Override
	public void onInit() {
		super.onInit();
		this.getConfigurationHelper();
		
		try {
			this.setParameter(ReaderParam.RF_SENSITIVITY_MAX, ThingMagicUtil.M6E_MICRO_MAX_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_SENSITIVITY_MIN, ThingMagicUtil.M6E_MICRO_MIN_SENSITIVITY, true);
			this.setParameter(ReaderParam.RF_POWER_MAX, ThingMagicUtil.M6E_MICRO_POWER_MAX, true);
			this.setParameter(ReaderParam.RF_POWER_MIN, ThingMagicUtil.M6E_MICRO_POWER_MIN, true);

			// The bounds are fetched back with getParameter, so they must be stored above before
			// the ranges are built.
			this.addParamRange(ReaderParam.RF_READ_POWER, new ParamRangeSupport(ReaderParam.RF_READ_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );
			this.addParamRange(ReaderParam.RF_WRITE_POWER, new ParamRangeSupport(ReaderParam.RF_WRITE_POWER, (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)this.getParameter(ReaderParam.RF_POWER_MAX), false, null) );

			this.addParamRange(ReaderParam.RF_SENSITIVITY, new ParamRangeSupport(ReaderParam.RF_SENSITIVITY, (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MAX), (BigDecimal)this.getParameter(ReaderParam.RF_SENSITIVITY_MIN), false, null) );
			
			
			this.setParameter(ReaderParam.RF_WRITE_POWER, new BigDecimal("30"), true);

			if(compatMode){
				//Update the GPO, GPI Configuration
				gpoNumber = portNumber;
				gpiNumber = portNumber;
				
				// Both counts start at portNumber, and each pin lowers the count opposite its
				// direction: an output pin lowers gpiNumber and an input pin lowers gpoNumber.
				// With portNumber 4, gpio1 out and gpio2 in, both counts end at 3.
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
				
				
				this.setParameter(ReaderParam.DATA_GPO_NUMBER, gpoNumber, true);
				this.setParameter(ReaderParam.DATA_GPI_NUMBER, gpiNumber, true);
				
				
			}
		} catch (ParamException e) {
// A ParamException, including one from publishing the GPIO counts, is rethrown unchecked because
// onInit declares no checked exceptions.
throw new RuntimeException(e);
		}
	}

	@Override
	public String getModel() {
		return "M6e-micro";
	}
	
}
