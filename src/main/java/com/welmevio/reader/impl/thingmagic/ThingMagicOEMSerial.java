/*
 * Drives a ThingMagic reader module over a serial link, as the serial branch of the ThingMagicOEM
 * driver. onInit reads the configuration: buzzer and speaker pins, GPO count, baud rate, per-pin
 * GPIO directions and whether to load a native library. It also registers the allowed ranges for
 * baud rate and RF write power. onInit must run before init, because init checks the
 * native-library flag that onInit sets. After that, changeBaudRate matches the module and host
 * serial speeds to the configured value, setGPO drives single output pins, and initGPIO writes the
 * input and output pin lists to the module. All device commands go through the inherited internal
 * reader, which is cast to SerialReader.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.filter.TagFilter;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.ReaderUtil;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.SerialReader;

import java.math.BigDecimal;

import net.ihg.util.ConfigurationHelper;

public abstract class ThingMagicOEMSerial extends ThingMagicOEM {
    
    protected int gpoBuzzer;
    protected int gpoSpeaker;
    
    //GPIO table
    //id=1 OUT(true) IN(false)
    protected boolean gpio1OutDirection;
    //id=2 OUT(true) IN(false)
    protected boolean gpio2OutDirection;
    //id=3 OUT(true) IN(false)
    protected boolean gpio3OutDirection;
    //id=4 OUT(true) IN(false)
    protected boolean gpio4OutDirection;
    //Load Native Library
    private boolean loadNativeLibrary;
    
    
    /**
     * Reads configuration after the superclass setup. The RF write power range is bounded by
     * whatever RF_POWER_MIN and RF_POWER_MAX hold at this point.
     */
    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        //specific gpo buzzer pin, 7 default
        gpoBuzzer = ch.getInt("gpoBuzzer", 7);
        //specific gpo speaker pin, 48 default
        gpoSpeaker = ch.getInt("gpoSpeaker", 48);
        
        // Defaults to four outputs, one for each of the four direction flags read below.
        gpoNumber = ch.getInt("gpoNumber", 4);
        
        // A ParamException from registering the ranges or setting the baud rate is rethrown
        // unchecked, so onInit fails instead of continuing with a partial setup.
        try {
            // Baud rate is limited to the listed discrete values, from 9600 up to 921600.
            addParamRange(ReaderParam.DATA_MODULE_BAUDRATE, new ParamRangeSupport(ReaderParam.DATA_MODULE_BAUDRATE, null, null, false, new Integer[]{9600, 19200, 38400, 115200, 230400, 460800, 921600}));
            addParamRange(ReaderParam.RF_WRITE_POWER, new ParamRangeSupport(ReaderParam.RF_WRITE_POWER, (BigDecimal)getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)getParameter(ReaderParam.RF_POWER_MAX), false, null));
        
            // The configured baud rate, 921600 if absent, becomes the target that changeBaudRate
            // later applies.
            setParameter(ReaderParam.DATA_MODULE_BAUDRATE, ch.getInt("baudrate", 921600), true);
        } catch (ParamException e) {
            throw new RuntimeException(e);
        }
        
        gpio1OutDirection = ch.getBoolean("gpio1OutDirection", true);
        gpio2OutDirection = ch.getBoolean("gpio2OutDirection", true);
        gpio3OutDirection = ch.getBoolean("gpio3OutDirection", true);
        gpio4OutDirection = ch.getBoolean("gpio4OutDirection", true);
        
        // Off by default. It is consulted only by init.
        loadNativeLibrary = ch.getBoolean("loadNativeLibrary", false);
    }
    
    @Override
    public boolean init() throws Exception {
        
        // A failed library load is only logged, and super.init() still runs.
        if(loadNativeLibrary) {
            try {
                log.info("Loading native library for ThingMagic module.");
                ReaderUtil.loadLibrary("m6e");
            } catch (Exception e) {
                log.info("Failed to load native library for ThingMagic module.");
                e.printStackTrace();
            }
        }
        
        return super.init();
    }
    
    @Override
    protected Reader getInternalReader() throws ReaderException {
        return Reader.create("eapi://" + ip);
    }
    
    /**
     * Returns true without sending any command when the transport already runs at the configured
     * rate. For example, with 115200 configured and the transport at 921600, the module is told to
     * switch first and the host port follows. Reversing that order would leave the host talking at
     * a speed the module does not yet use.
     */
    @Override
    protected boolean changeBaudRate() throws ReaderException {
        int baudrate; 
        try {
            baudrate = (Integer) this.getParameter(ReaderParam.DATA_MODULE_BAUDRATE);
        } catch (ParamException e1) {
            // A failure to read the configured rate is surfaced as a ReaderException with an empty
            // message.
            throw new ReaderException("", e1);
        }
        // Assumes the internal reader is a SerialReader, as created by the serial reader URIs.
        SerialReader serialReader = (SerialReader)internal;
        int realBaudrate = serialReader.getSerialTransport().getBaudRate();
        if(baudrate == realBaudrate)
            return true;
        log.info("Changing baudrate to: " + baudrate);
        int oldBaudrate = -1;
        try {
            oldBaudrate = (Integer) internal.paramGet("/reader/baudRate");
            serialReader.cmdSetBaudRate(baudrate);
        } catch (ReaderException e) {
            log.error("Reader[" + ip + "] error changing M6e baudrate to: " + baudrate);
            if(log.isDebugEnabled())
                log.debug("", e);
            // The module rejected the new rate, so the host side is left unchanged.
            return false;
        }
        try {
            serialReader.setSerialBaudRate(baudrate);
        } catch (ReaderException e) {
            log.error("Reader[" + ip + "] error changing baudrate to: " + baudrate);
            if(log.isDebugEnabled())
                log.debug("", e);
            // Here the module may already run at the new rate while the host port does not.
            return false;
        }
        return true;
    }

	/**
	 * RFIDReaderException passes through untouched. Any other exception is wrapped with its
	 * message so callers see only RFIDReaderException.
	 */
	@Override
	public Object executeOp(Op op, TagFilter filter) throws RFIDReaderException {
		try {
			return super.executeOp(op, filter);
		}catch(RFIDReaderException e) {
			throw e;
		}catch(Exception e) {
			throw new RFIDReaderException(e.getMessage(), e);
		}
	}
    
	@Override
	public void setGPO(int line, boolean high) throws RFIDReaderException {
	    try {
	    	if(line < 1 || line > (int)getParameter(ReaderParam.DATA_GPO_NUMBER))
	    		throw new RFIDReaderException("INVALID_GPO_NUMBER");
	    } catch (ParamException e) {
			throw new RFIDReaderException("INVALID_GPO_NUMBER", e);
		}
	    
		try {
			((SerialReader)internal).gpoSet(new Reader.GpioPin[]{new Reader.GpioPin(line, getGPIO(line, high))});
			// Records the state only after gpoSet succeeded, at the 0-based slot of the line.
			lastGPO[line-1] = high;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RFIDReaderException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the module's current input and output lists for debug output only, then replaces them
	 * with arrays built from gpiNumber and gpoNumber.
	 */
	@Override
	protected void initGPIO() throws ReaderException {
	    int[] ins = (int[]) internal.paramGet("/reader/gpio/inputList");
	    int[] outs = (int[]) internal.paramGet("/reader/gpio/outputList");
	    
	    if(debug) {
	        System.out.println("ins: " + ins.length + " outs: " + outs.length);
	        
	        for(int i = 0; i < ins.length; i++)
	            System.out.println("in[" + (i+1) + "] " + ins[i]);
	        
	        for(int i = 0; i < outs.length; i++)
	            System.out.println("out[" + (i+1) + "] " + outs[i]);
	    }
	    
	    //INPUT PINS
	    int[] intArray;
	    intArray = prepareIntArray(gpiNumber);
	    internal.paramSet("/reader/gpio/inputList", intArray);
	    
	    //OUTPUT PINS
	    intArray = prepareIntArray(gpoNumber);
	    internal.paramSet("/reader/gpio/outputList", intArray);
	    
	    // Prints the lists captured before the change, followed by the current GPI levels read
	    // from the module.
	    if(debug) {
	        for(int i = 0; i < ins.length; i++)
	            System.out.println("in[" + (i+1) + "] " + ins[i]);
	        
	        for(int i = 0; i < outs.length; i++)
	            System.out.println("out[" + (i+1) + "] " + outs[i]);
	        
	        Reader.GpioPin[] gpi = internal.gpiGet();
	        
	        for(int i = 0; i < gpi.length; i++)
	            System.out.println("gpi[" + (i+1) + "] " + gpi[i].high);
	    }
	}
	
}
