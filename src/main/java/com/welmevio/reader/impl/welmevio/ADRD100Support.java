/*
 * Extends the M6e Lantronix reader driver with ADRD M4 100 functions: buzzer, speaker, sensors,
 * timed GPO operations, fast mux mode, firmware info and GPIO handling. Most public methods first
 * call makeSureIsInited, then cast the shared internal reader to ADRD_M4_100_Ethernet and forward
 * the call, turning ReaderException into RFIDReaderException. GPO setters check the 1-based line
 * against the DATA_GPO_NUMBER parameter and apply invertGPIO by XOR. They cache the logical level
 * in lastGPO, which initGPIO sends again after it configures the output list.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.adrd_m4_100.ADRD_M4_100_Ethernet;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.thingmagic.M6eLantronix;
import com.welmevio.spec.filter.TagFilter;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.op.SpeakerOp;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;

import net.ihg.util.HexStringX;
import net.ihg.util.log.ClassLogFactory;

public abstract class ADRD100Support extends M6eLantronix {

	@Override
	public void onInit() {
		// The logger is swapped only after super.onInit, so anything logged during parent
		// initialization goes through the parent's logger.
		super.onInit();
		getConfigurationHelper();
		log = ClassLogFactory.getLog("[ADRD_M4_100]");
		addHiddenAttribute("class");
	}

	@Override
	protected Reader getInternalReader() throws ReaderException {

		// The connection URI is the adrd100 scheme followed by the host held in the inherited ip
		// field.
		return Reader.create("adrd100://" + ip);
	}
	
	@Override
	public Object executeOp(Op op, TagFilter tagFilter) throws RFIDReaderException {

		// Initialization failures are wrapped so callers only ever see RFIDReaderException from
		// this method.
		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

		try {
			// Buzzer and speaker ops are handled locally and return null; any other op type falls
			// through to the parent's executeOp.
			if (op instanceof BuzzerOp) {
				BuzzerOp buzz = (BuzzerOp)op;
				buzzAsynch(buzz.getTon(), buzz.getToff(), buzz.getTotal());	
				return null;
			}
			if (op instanceof SpeakerOp) {
				SpeakerOp speak = (SpeakerOp)op;
				speakAsynch(speak.getFreq(), speak.getVolume(), speak.getTon(), speak.getToff(), speak.getTotal());
				return null;
			}
			return super.executeOp(op, tagFilter);
		} catch (RFIDReaderException e) {
			throw e;
		} catch (Exception e) {
			throw new RFIDReaderException(e.getMessage(), e); 
		}
	}


	public float sensor(int sensorID) throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

        ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) internal;
		try{
			// Any ReaderException becomes "Unknown sensor ID", and the device's own message
			// survives only in the printed stack trace.
			return adrd.cmdGetSensor(sensorID);
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown sensor ID");
		}
	}
	
	public float sensor(String sensorID) throws RFIDReaderException {
		// Parses the id as a decimal int; a non-numeric string throws NumberFormatException before
		// any device call.
		return sensor(Integer.parseInt(sensorID));
	}

	public void setGPOAsynch(int line, boolean high) throws RFIDReaderException {
		try {
			if (line < 1 || line > (Integer)getParameter(ReaderParam.DATA_GPO_NUMBER)) {
				throw new RFIDReaderException("INVALID_GPO_NUMBER");
			}
		} catch (ParamException e) {
            throw new RFIDReaderException("INVALID_GPO_NUMBER", e);
		}
		
		try {
			// If the internal reader is some other type, nothing is sent and lastGPO keeps its old
			// value.
			if (internal instanceof ADRD_M4_100_Ethernet) {
				((ADRD_M4_100_Ethernet)internal).gpoSetAsynch(new Reader.GpioPin[]{new Reader.GpioPin(line, invertGPIO ^ high)});
				// lastGPO holds the logical level, before inversion. It is written only after the
				// send returns without an exception.
				lastGPO[line-1] = high;
			}
		} catch (ReaderException e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}
	}

	public void setGPOAllAsynch(boolean high) throws RFIDReaderException {

		Integer gpos = 0;
		try {
			gpos = (Integer)getParameter(ReaderParam.DATA_GPO_NUMBER);
		} catch (Exception e) {
            throw new RFIDReaderException("INVALID_GPO_NUMBER", e);
		}
		
		try {
			if (internal instanceof ADRD_M4_100_Ethernet) {

				// Builds one pin per configured output. With gpos 3, pins 1, 2 and 3 all get the
				// same level and lastGPO[0..2] are set.
				Reader.GpioPin[] pins = new Reader.GpioPin[gpos.intValue()];
				for (int i = 0; i < gpos.intValue(); i++) {
					pins[i]  = new Reader.GpioPin(i+1, invertGPIO ^ high);
					lastGPO[i] = high;
				}

				((ADRD_M4_100_Ethernet)internal).gpoSetAsynch(pins);
			}
		} catch (ReaderException e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}
	}

	public void setGPOAll(boolean high) throws RFIDReaderException {

		Integer gpos = 0;
		try {
			gpos = (Integer)getParameter(ReaderParam.DATA_GPO_NUMBER);
		} catch (Exception e) {
            throw new RFIDReaderException("INVALID_GPO_NUMBER", e);
		}
		
		try {
			if (internal instanceof ADRD_M4_100_Ethernet) {

				// Same as setGPOAllAsynch, except gpoSet is used instead of gpoSetAsynch.
				Reader.GpioPin[] pins = new Reader.GpioPin[gpos.intValue()];
				for (int i = 0; i < gpos.intValue(); i++) {
					pins[i]  = new Reader.GpioPin(i+1, invertGPIO ^ high);
					lastGPO[i] = high;
				}

				((ADRD_M4_100_Ethernet)internal).gpoSet(pins);				
			}
		} catch (ReaderException e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}
	}

	
	public void buzzAsynch(int ton, int toff, int total)throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

		try{
			// If the reader is not an ADRD_M4_100_Ethernet, the request returns without doing
			// anything.
			if (internal instanceof ADRD_M4_100_Ethernet) {
				((ADRD_M4_100_Ethernet) internal).cmdSetBuzzerAsynch(ton,toff,total);
			}
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown ADRD_M4_100_ERROR");
		}
	}

	public void speakAsynch(int freq, int volume,int ton,int toff,int total) throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

        // ton, toff and total are passed through unchanged, with no range checks in this method.
        ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) internal;
		try{
			adrd.cmdSetSpeakerAsynch(freq,volume,ton,toff,total);
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown ADRD_M4_100_ERROR");
		}
	}

	public void gpoOperation(int line,int ton,int toff,int total) throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

        ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) internal;
		try{
			// gpoOperation and gpoOperationAsynch differ only in the device command they call,
			// cmdGPOOperation and cmdGPOOperationAsynch. Neither checks line against
			// DATA_GPO_NUMBER.
			adrd.cmdGPOOperation(line, ton, toff, total);
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown ADRD_M4_100_ERROR");
		}
	}

	public void gpoOperationAsynch(int line,int ton,int toff,int total) throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

        ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) internal;
		try{
			adrd.cmdGPOOperationAsynch(line, ton, toff, total);
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown ADRD_M4_100_ERROR");
		}
	}

	public void gpoKeepAlive(int line,int timer) throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

        ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) internal;
		try{
			// The line and timer values go straight to the device command.
			adrd.cmdGPOKeepAlive(line,timer);
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown ADRD_M4_100_ERROR");
		}
	}

	public void resetM6e() throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

        ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) internal;
		try{
			// Sends the reset command through the ADRD link. The internal reader object is left in
			// place.
			adrd.cmdResetM6e();
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown ADRD_M4_100_ERROR");
		}
	}

	public void fastMuxModeOn(int mux1Bits, int mux2Bits) throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

        ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) internal;
		try{
			// Both mux bit masks are forwarded unchanged to the device.
			adrd.cmdSetFastMuxModeOn(mux1Bits, mux2Bits);
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown ADRD_M4_100_ERROR");
		}
	}

	public void fastMuxModeOff() throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

        ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) internal;
		try{
			adrd.cmdSetFastMuxModeOff();
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown ADRD_M4_100_ERROR");
		}
	}

	public FirmwareInfo getInfo() throws RFIDReaderException {

		try {
			makeSureIsInited();
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}

        ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) internal;
		try{
			// The reply ends with one version byte and one revision byte, and everything before
			// them is the code. Example: 6 bytes give a 4-byte code in hex, version data[4] and
			// revision data[5]. The reply must hold at least two bytes.
			byte[] data = adrd.cmdGetInfo();
			
			FirmwareInfo fi = new FirmwareInfo();
			int codeLength = data.length - 2;
			fi.setWelmevioCode(HexStringX.printHex(data, 0, codeLength));
			fi.setFirmwareVersion(data[data.length-2]);
			fi.setFirmwareRevision(data[data.length-1]);
			
			return fi;
		}
		catch(ReaderException ex){
			ex.printStackTrace();
			throw new RFIDReaderException("Unknown ADRD_M4_100_ERROR");
		}
	}

	@Override
	protected void initGPIO() throws ReaderException {

        // The current output and input lists are read only to be logged when debug is on.
        int[] ii = (int[])internal.paramGet("/reader/gpio/outputList");
        String s = "";
        for(int i = 0; i < ii.length; i++)
        	s += ii[i] + ",";
        if (debug) log.info("Reader[" + ip + "] outputList " + s);

        ii = (int[])internal.paramGet("/reader/gpio/inputList");
        s = "";
        for(int i = 0; i < ii.length; i++)
        	s += ii[i] + ",";
        if (debug) log.info("Reader[" + ip + "] inputList " + s);

        ii =  new int[gpoNumber];
        for(int i = 0; i < gpoNumber; i++) {
        	ii[i] = i + 1;
        }
        internal.paramSet("/reader/gpio/outputList", ii);

        ii = (int[])internal.paramGet("/reader/gpio/outputList");
        s = "";
        for(int i = 0; i < ii.length; i++)
        	s += ii[i] + ",";

        // reset values
        internal.gpoSet(getInternalGPO(lastGPO));
	}

	@Override
	public void setGPO(int line, boolean high) throws RFIDReaderException {
		try {
			if (line < 1 || line > (Integer)getParameter(ReaderParam.DATA_GPO_NUMBER)) {
				throw new RFIDReaderException("INVALID_GPO_NUMBER");
			}		
		} catch (ParamException e) {
            throw new RFIDReaderException("INVALID_GPO_NUMBER", e);
		}
		
		try {
			// Unlike setGPOAsynch, this checks initialization first. It records lastGPO before
			// sending, and still sends without waiting (gpoSetAsynch).
			makeSureIsInited();
			if (internal instanceof ADRD_M4_100_Ethernet) {
				lastGPO[line-1] = high;
	            ((ADRD_M4_100_Ethernet)internal).gpoSetAsynch(new Reader.GpioPin[]{new Reader.GpioPin(line, invertGPIO ^ high)});
			}						
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}
	}

	@Override
	public boolean getGPI(int line) throws RFIDReaderException {
		try {
			// A line outside 1..DATA_GPI_NUMBER fails here, and this RFIDReaderException is not
			// caught by the ParamException handler.
			if (line < 1 || line > (Integer)getParameter(ReaderParam.DATA_GPI_NUMBER)) {
				throw new RFIDReaderException("INVALID_GPI_NUMBER");
			}		
		} catch (ParamException e) {
            throw new RFIDReaderException("INVALID_GPI_NUMBER", e);
		}

		try {
			makeSureIsInited();
			Reader.GpioPin[] pins = internal.gpiGet();
			// Takes the array element at line-1, so it relies on gpiGet returning pins ordered by
			// line. invertGPIO flips the level that is read.
			return invertGPIO ^ pins[line-1].high;
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}
	}

	public boolean[] getGPIAll() throws RFIDReaderException {
		try {
			makeSureIsInited();

			Reader.GpioPin[] pins = internal.gpiGet();
			// The array length comes from what gpiGet returns, not from DATA_GPI_NUMBER.
			boolean[] bb = new boolean[pins.length];
			
			for (int i = 0; i < bb.length; i++) {				
				bb[i] = invertGPIO ^ pins[i].high;				
			}
			
			return bb;
			
		} catch (Exception e) {
            throw new RFIDReaderException(e.getMessage(), e);
		}
	}

}
