/*
 * Adds buzzer control and limited GPIO to the M6e Micro Lantronix driver for the ADRD M2 50. The
 * buzzer is a GPO line whose polarity depends on useBuzzerHW_REV01: with it set, driving the line
 * high enables the buzzer; otherwise low does. Both buzzer methods do nothing when DATA_GPO_NUMBER
 * is 0. They write the raw level without invertGPIO and mirror it into lastGPO.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.thingmagic.M6eMicroLantronix;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.thingmagic.Reader;

import net.ihg.util.log.ClassLogFactory;

public abstract class ADRD50Support extends M6eMicroLantronix {

	@Override
	public void onInit() {
		super.onInit();
		log = ClassLogFactory.getLog("[ADRD_M2_50]");
	}
	
	/**
	 * Selects buzzer polarity. True means a high level turns the buzzer on.
	 */
	private boolean useBuzzerHW_REV01 = false;
	private int buzzerLine;
	/**
	 * Only stored and returned here; neither buzzer method reads it.
	 */
	private boolean disableBuzzer;
	
	public void setUseBuzzerHW_REV01(boolean useBuzzer) {
		this.useBuzzerHW_REV01 = useBuzzer;
	}
	
	public boolean isUseBuzzerHW_REV01() {
		return useBuzzerHW_REV01;
	}

	public void setBuzzerLine(int buzzerLine) {
		this.buzzerLine = buzzerLine;
	}
	
	public int getBuzzerLine() {
		return buzzerLine;
	}
	
	public boolean isBuzzerDisabled() {
		return disableBuzzer;
	}
	
	public void setBuzzerDisabled(boolean disableBuzzer) {
		this.disableBuzzer = disableBuzzer;
	}
	
	public void enableBuzzer() throws RFIDReaderException {
		int activeGpos;
		try {
			activeGpos = (Integer)getParameter(ReaderParam.DATA_GPO_NUMBER);
		} catch (ParamException e) {
            throw new RFIDReaderException("INVALID_GPO_NUMBER", e);
		}
		
		if (activeGpos == 0) {
			return;
		}
		
		
		boolean high;
		
		if (isUseBuzzerHW_REV01()) {
			high = true;
		} else {
			high = false;
		}
		
		try {
			makeSureIsInited();

			internal.gpoSet(new Reader.GpioPin[]{new Reader.GpioPin(getBuzzerLine(), high)});
			
			
			// The buzzer level is cached in the last slot of a one- or two-entry lastGPO. Any
			// other length leaves the cache unchanged.
			if (lastGPO.length == 1) {
				lastGPO[0] = high;
			} else if (lastGPO.length  == 2) {
				lastGPO[1] = high;
			}			
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}
	}

	public void disableBuzzer() throws RFIDReaderException {
		int activeGpos;
		try {
			activeGpos = (Integer)getParameter(ReaderParam.DATA_GPO_NUMBER);
		} catch (ParamException e) {
            throw new RFIDReaderException("INVALID_GPO_NUMBER", e);
		}

		if (activeGpos == 0) {
			return;
		}

		boolean high;

		// Opposite polarity to enableBuzzer, so the two calls always write opposite levels on the
		// same line.
		if (isUseBuzzerHW_REV01()) {
			high = false;
		} else {
			high = true;
		}

		try {
			makeSureIsInited();

			internal.gpoSet(new Reader.GpioPin[]{new Reader.GpioPin(getBuzzerLine(), high)});

			if (lastGPO.length == 1) {
				lastGPO[0] = high;
			} else if (lastGPO.length  == 2) {
				lastGPO[1] = high;
			}			
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}
	}


	@Override
	public boolean getGPI(int line) throws RFIDReaderException {
		int gpis;
		try {
			gpis = (Integer)getParameter(ReaderParam.DATA_GPI_NUMBER);
		} catch (ParamException e) {
            throw new RFIDReaderException("INVALID_GPI_NUMBER", e);
		}

		// The count is read before the range check, so a parameter error is reported before a bad
		// line number.
		if (line < 1 || line > gpis) {
			throw new RFIDReaderException("INVALID_GPI_NUMBER");
		}

		try {
			makeSureIsInited();
			Reader.GpioPin[] pins = internal.gpiGet();
			return invertGPIO ^ pins[line-1].high;
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}
	}

	
	
	
    @Override
	public Object[] getParameterOptions(Param param) {
    	if (ReaderParam.DATA_GPO_NUMBER.equals(param) || ReaderParam.DATA_GPI_NUMBER.equals(param)) {
    		// GPO and GPI counts are limited to 0, 1 or 2 for this model; every other parameter
    		// uses the parent's options.
    		return new Object[]{0, 1, 2};
    	}
		return super.getParameterOptions(param);
	}

}
