package com.welmevio.reader.impl.welmevio;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.thingmagic.ThingMagicUtil;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.BooleanUtil;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;

import net.ihg.util.ConfigurationHelper;

public class ADRD_M2_50_Module extends ADRD50Support {

	protected boolean gpio1OutDirection;
	protected boolean gpio2OutDirection;
	
	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();
		
		this.rfEngine = ch.getString("rfEngine", "M6e-Micro");
		
		try {
			setParameter(ReaderParam.DATA_GPIO_BIDIRECTIONAL, true, true);
			setParameter(ReaderParam.RF_SENSITIVITY_MAX, ThingMagicUtil.M6E_MICRO_MAX_SENSITIVITY, true);
			setParameter(ReaderParam.RF_POWER_MAX, ThingMagicUtil.M6E_MICRO_POWER_MAX, true);
			setParameter(ReaderParam.RF_POWER_MIN, ThingMagicUtil.M6E_MICRO_POWER_MIN, true);

			gpio1OutDirection = ch.getBoolean("gpio1OutDirection", true);
			gpio2OutDirection = ch.getBoolean("gpio2OutDirection", true);
			
			this.gpoNumber = 2;
			this.gpiNumber = 2;
			// Each of the two pins is either an output or an input, so the two counts always add
			// up to 2. For example, pin 1 out and pin 2 in gives one GPO and one GPI.
			if (gpio1OutDirection) this.gpiNumber--; else this.gpoNumber--;
			if (gpio2OutDirection) this.gpiNumber--; else this.gpoNumber--;
			
			setParameter(ReaderParam.DATA_GPO_NUMBER, gpoNumber);
			setParameter(ReaderParam.DATA_GPI_NUMBER, gpiNumber);
		} catch (ParamException e) {
			// onInit declares no checked exceptions, so a parameter failure is rethrown unchecked.
			throw new RuntimeException(e);
		}

	}
	
	@Override
	public String getModel() {
		return "M6e-micro";
	}
	
	/**
	 * Reports the configured direction of pin 1 or 2. Any other line number throws.
	 */
	public boolean isOutput(int gpoLine) throws ReaderException {
		if (gpoLine==1) return gpio1OutDirection;
		if (gpoLine==2) return gpio2OutDirection;
		throw new ReaderException("Invalid gpo line: "+gpoLine+" Only 2 lines available.");
	}

	/**
	 * Initialize the GPIO ports according to the expected number of GPI and GPO lines
	 * and set the initial state of the GPO lines.
	 * 
	 * @throws ReaderException
	 */
	@Override
	protected void initGPIO() throws ReaderException {
		lastGPO = null;

		//::-1::read current configuration::
		Reader.GpioPin[] pins = internal.gpiGet();
		// Only the number of inputs reported now is used. The pins are taken to be {1} or {1,2}.
		int[] ins;
		if (pins.length==0) {
			ins = new int[]{};
		} else if (pins.length==1) {
			ins = new int[]{1};
 		} else {
 			ins = new int[]{1,2};	
 		}
		//::0::get expected gpi/gpo number::
		int inNumber=0;
		int outNumber=0;
		try {
			inNumber = (Integer) getParameter(ReaderParam.DATA_GPI_NUMBER);		
			outNumber = (Integer) getParameter(ReaderParam.DATA_GPO_NUMBER);		
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
		
		//::1:: change ports configurations::
		if (ins.length != inNumber) {
			int[] intArray = prepareInputs(inNumber);
			internal.paramSet("/reader/gpio/inputList",intArray );
			intArray = prepareOutputs(outNumber);
			internal.paramSet("/reader/gpio/outputList",intArray );
		}
		pins = internal.gpiGet();

		//DO_NOT init the opposite value if it has been set.
		if (lastGPO != null && outNumber == lastGPO.length) {
			if ((isUseBuzzerHW_REV01() || isBuzzerDisabled()) && lastGPO.length>=getBuzzerLine()) {
				lastGPO[getBuzzerLine()-1]=false;
			}
			
		} else {
			// lastGPO holds raw pin levels (invertGPIO^high), so starting at invertGPIO means each
			// line is logically low. The buzzer line is held at raw low when the buzzer is
			// disabled or on HW_REV01.
			lastGPO = new boolean[outNumber];
			// A single output is pin 2, and it is forced low whatever getBuzzerLine returns.
			if (outNumber == 1 && (isUseBuzzerHW_REV01() || isBuzzerDisabled())) {
				lastGPO[0] = false;
			} else {
				for (int i = 0; i < lastGPO.length; i++) {
					if (i+1==getBuzzerLine() && (isUseBuzzerHW_REV01() || isBuzzerDisabled())) {
						lastGPO[i] = false;
					} else {
						lastGPO[i] = invertGPIO;
					}
				}
			}
		}
		
		internal.gpoSet(getInternalGPO(lastGPO));
		
	}
	
	@Override
	protected Reader.GpioPin[] getInternalGPO(boolean[] lastGPO) {
		Reader.GpioPin[] pins = new Reader.GpioPin[lastGPO.length];
		if (lastGPO.length==0) {
		} else if (lastGPO.length == 1) {
			pins[0] = new Reader.GpioPin(2,lastGPO[0]);
		} else if (lastGPO.length == 2) {
			pins[0] = new Reader.GpioPin(1,lastGPO[0]);
			pins[1] = new Reader.GpioPin(2,lastGPO[1]);
		}  else if (lastGPO.length>2) {
			throw new RuntimeException("INVALID_GPO_NUMBER");
		}
		return pins;
	}

	/**
	 * A single output is pin 2, while a single input is pin 1 (see prepareInputs). Counts above 2
	 * throw.
	 */
	private int[] prepareOutputs(int outNumber) {
		if (outNumber==0) {
			return new int[]{};
		} else if (outNumber==1) {
			return new int[]{2};
		} else if (outNumber==2) {
			return new int[]{1,2};
		} else {
			throw new RuntimeException("INVALID_GPO_NUMBER");
		}

	}
	
	private int[] prepareInputs(int inNumber) {
		if (inNumber==0) {
			return new int[]{};
		} else if (inNumber==1) {
			return new int[]{1};
		} else if (inNumber==2) {
			return new int[]{1,2};
		} else {
			throw new RuntimeException("INVALID_GPI_NUMBER");
		}

	}
	
	/**
	 * Represents the current state of all GPO lines. It returns an array that corresponds to the expected GPO state in java space ((true/false)
	 * It is important to know that this method returns lastGPO. So, any change in GPO lines must be done using the GPO methods in ADRD class..
	 */
	@Override
	public boolean[] getGPO() throws RFIDReaderException {
		// lastGPO stores raw levels, so inverting turns them back into java-space values when
		// invertGPIO is set.
		if (invertGPIO) return BooleanUtil.invert(lastGPO);
		return lastGPO;
	}
	
    /**
     * Set the line 'line' to the value 'high'.
     *
     * @param line The line to update. Minimum state=1
     * @param high the value to set. False = lowlevel = 0
     */
    @Override
    public void setGPO(int line, boolean high) throws RFIDReaderException {
    	int gpoNumber;
		try {
			gpoNumber = (Integer) getParameter(ReaderParam.DATA_GPO_NUMBER);
		} catch (ParamException e) {
			throw new RFIDReaderException("INVALID_GPO_NUMBER");
		}
    	// line is 1-based and limited to the current GPO count.
    	if (line<1 || line>gpoNumber) {
    		throw new RFIDReaderException("INVALID_GPO_NUMBER");
    	}
    	
    	int effectiveLine = line;
    	// When only one output exists it is pin 2, so logical line 1 drives pin 2.
    	if (gpoNumber==1) effectiveLine = 2;
    	
		try {
			makeSureIsInited();
			internal.gpoSet(new Reader.GpioPin[]{new Reader.GpioPin(effectiveLine,invertGPIO^high)});
			// This stores the same raw level that was just written (invertGPIO^high).
			lastGPO[line-1] = (invertGPIO)?!high:high;
		} catch (Exception e) {
			throw new RFIDReaderException(e.getMessage(), e); 
		}
    }
    
	/**
	 * Current state of the all GPI ports.
	 * 
	 * Returns the current state of the input GPIO lines in java  space. 
	 * 
	 * @throws RFIDReaderException
	 */
	public boolean[] getGPIAll() throws RFIDReaderException {
		try {
			makeSureIsInited();
			Reader.GpioPin[] pins = internal.gpiGet();
			boolean[] states = new boolean[pins.length];
			for (int i=0;i<states.length;i++) {
				// Inputs go through the same inversion as outputs to give java-space values.
				states[i] = invertGPIO^pins[i].high;
			}
			return states;
		} catch (Exception e) {
			throw new RFIDReaderException(e.getMessage(), e); 
		}
	}    
    
  //::PROTECTED METHODS::
    
  @Override
  protected void notifyParamChange(ReaderParam param, boolean privileged) {
  	super.notifyParamChange(param,privileged);
  	
    if (ReaderParam.DATA_GPO_NUMBER.equals(param)) {
    	Integer number;
		try {
			// The GPI count is whatever remains of portNumber. For example, with portNumber 2 and
			// 1 GPO this gives 1 GPI.
			number = portNumber - (Integer) getParameter(param);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
    	if (number!=gpiNumber) {
    		try {
				setParameter(ReaderParam.DATA_GPI_NUMBER, number, privileged);
			} catch (ParamException e) {
				throw new RuntimeException(e);
			}
    	}
    	// Pins are reconfigured only after init. Before that, the counts are just stored and
    	// initGPIO reads them when it runs.
    	if (inited) {
    		try {
				initGPIO();
			} catch (ReaderException e) {
				// A failure is only logged, so the parameters keep the new counts even if the pins
				// were not changed.
				log.warn("Mismatch when adjusting the number of GPIO lines: "+e.getMessage());
				if (log.isDebugEnabled()) log.warn("",e);
			}
    	}
    }
    
  }
	
}
