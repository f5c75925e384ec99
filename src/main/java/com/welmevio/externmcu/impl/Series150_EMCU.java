/*
 * Drives an external microcontroller over the serial link provided by the parent class, exposing
 * it as a GPIO device with two settable outputs, no inputs and a set of analog-to-digital
 * readings. Each request is built the same way: header, payload length byte, opcode, payload and
 * CRC. Replies are read from offset 5 onward. When the sendAlwaysSynch flag is set, a synch
 * message is sent before each request. The reference voltage, reply length and soft reset for the
 * full AD read are left to subclasses.
 */
package com.welmevio.externmcu.impl;

import com.welmevio.os.io.GPIOManagement;
import com.welmevio.os.io.IOADCEvent;
import com.welmevio.os.io.IOEvent;
import com.welmevio.os.io.IOGPIEvent;
import com.welmevio.os.io.IOHandler;
import com.welmevio.os.io.IOListener;
import com.welmevio.os.io.PWMOptions;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteArray;
import com.welmevio.util.CyclicArrayLong;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import net.ihg.util.ConfigurationHelper;

public abstract class Series150_EMCU extends MSP430UARTSupport implements GPIOManagement {
	
	protected static final short MSG_OPCODE_FW_INFO = 0xf0;
	protected static final short MSG_OPCODE_GET_AD = 0xf1;
	protected static final short MSG_OPCODE_PARAM_SET = 0xf2;
	protected static final short MSG_OPCODE_PARAM_GET = 0xf3;
	protected static final short MSG_OPCODE_DECREASE_RETRIES = 0xf4;
	protected static final short MSG_OPCODE_RESET = 0xf5;
	protected static final short MSG_OPCODE_START_STOP = 0xf6;
	protected static final short MSG_OPCODE_GETALL_AD = 0xf7;
	protected static final short MSG_OPCODE_GPO_SET = 0xe0;
	protected static final short MSG_OPCODE_GPO_OP = 0xe1;
	
	/**
	 * Converter resolution in bits, read from configuration in onInit; msp430_ad_max is derived
	 * from it, so both are only valid after onInit.
	 */
	protected byte msp430_ad_bits;
	protected int msp430_ad_max;
	
	protected int retries;
	
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		this.retries = ch.getInt("retries", 2);
		this.msp430_ad_bits = (byte) ch.getInt("msp430_ad_bits", 10);
		// Full-scale count, 2^bits; the default of 10 bits gives 1024.
		this.msp430_ad_max = (int) Math.pow(2, msp430_ad_bits);
	}
	
	/**
	 * Sends a fire-and-forget two-byte payload (pin number, then 1 or 0) and does not wait for a
	 * reply.
	 */
	public void setGPO(int number, boolean high) throws Exception {
		initReal(true);
		if(sendAlwaysSynch)
			sendAsynch(getSynchMessage(),true);
		ByteArray m = new ByteArray();
		addHeader(m);
		m.setu8(2); // msg len
		m.setu8(MSG_OPCODE_GPO_SET);
		m.setu8(number);
		m.setu8(high ? 1 : 0);
		addCRC(m);
		sendAsynch(m,false);
	}
	
	/**
	 * Matches the two outputs this device reports; the input and pin-name lookups below throw
	 * instead of answering.
	 */
	public int getGPONumber() {
		return 2;
	}

	public boolean getGPI(int number) throws Exception {
		throw new RuntimeException("NO_GPI_AVAILABLE");
	}
	
	public int getGPINumber() {
		return 0;
	}

	public String getGPIOPinName(int number, boolean isOut) {
		throw new RuntimeException("NOT_AVAILABLE");
	}

	public int getGPIOPinNumber(String name, boolean isOut) {
		throw new RuntimeException("NOT_AVAILABLE");
	}

	public void disableGPIO(int number, boolean isOut, boolean disable) {
	}
	
	/**
	 * Returns the reading as a fraction of full scale without applying the reference voltage; with
	 * 10 bits a raw 512 yields 512/1024 = 0.5.
	 */
	public float getADvalue(int line) throws Exception{
		initReal(true);
		if(debug)
			log.info("getADvalue["+line+"]");
		if(sendAlwaysSynch)
			sendAsynch(getSynchMessage(),true);
		ByteArray m = new ByteArray();
		addHeader(m);
		m.setu8(1); // msg len
		m.setu8(MSG_OPCODE_GET_AD);
		m.setu8(line);
		addCRC(m);
		// The 2 matches the two bytes read back at offset 5.
		ByteArray r = sendWithRetries(m,2,retries);
		return (float) (r.getu16at(5) / Math.pow(2, msp430_ad_bits));
	}
	
	/**
	 * Request and reply buffers reused across calls to loadAllADvalue; its synchronized modifier
	 * keeps callers from sharing them concurrently.
	 */
	private ByteArray adOutgoing = null;
	private ByteArray adIngoing = new ByteArray();
	
	public synchronized Map<Integer, Float> getAllADvalue() throws Exception{
		Map<Integer, Float> map = new java.util.LinkedHashMap<Integer, Float>();
		loadAllADvalue(map);
		return map;
	}
	
	public synchronized void loadAllADvalue(Map<Integer, Float> map) throws Exception{
		initReal(true);
		if(debug)
			log.info("getAllADvalue()");
		if(sendAlwaysSynch)
			sendAsynch(getSynchMessage(),true);
		// The request has no varying payload, so it is built once on first use and resent
		// unchanged afterwards.
		if(adOutgoing == null){
			adOutgoing = new ByteArray();
			addHeader(adOutgoing);
			adOutgoing.setu8(0);//msg len
			adOutgoing.setu8(MSG_OPCODE_GETALL_AD);
			addCRC(adOutgoing);
		}
		try{
			adIngoing.clear();
			sendWithRetries(adOutgoing,adIngoing,getADCommandLength(),retries);
			// The reply's byte at index 1 is halved to get the channel count, since each reading
			// takes two bytes; a value of 8 gives 4 channels read at offsets 5, 7, 9 and 11.
			int sensorNo = adIngoing.getu8at(1)/2;
			for(int i=1;i<=sensorNo;i++){
				// Keys start at 1, and each value is scaled to volts: raw × reference / full
				// scale, e.g. 512 × 3.3 / 1024 = 1.65 with a 3.3 reference.
				map.put(i, (Float)(float)adIngoing.getu16at(5+((i-1)*2))*getADRefVoltage()/msp430_ad_max);
			}
		}catch(MCUException e){
			int status = e.getCodeError();
    		log.info("getAllADvalue() MCU error["+e.getMessage()+"] status: "+status);
			softReset();
    		consumeAll();
    		throw e;
		}catch(Exception e){
			log.error("", e);
			softReset();
			consumeAll();
			throw e;
		}
	}
	
	protected abstract void softReset() ;
	protected abstract float getADRefVoltage();
	protected abstract int getADCommandLength();
	
	public void setParameter(int paramId, int seconds) throws IOException, MCUException{
		if(sendAlwaysSynch)
			sendAsynch(getSynchMessage(),true);
		ByteArray m = new ByteArray();
		addHeader(m);
		m.setu8(5); // msg len
		m.setu8(MSG_OPCODE_PARAM_SET);
		m.setu8(paramId);
		m.setu32(seconds);
		addCRC(m);
		sendWithRetries(m,0,retries);
	}
	
	public int getParameter(int paramId) throws IOException, MCUException{
		if(sendAlwaysSynch)
			sendAsynch(getSynchMessage(),true);
		ByteArray m = new ByteArray();
		addHeader(m);
		m.setu8(1); // msg len
		m.setu8(MSG_OPCODE_PARAM_GET);
		m.setu8(paramId);
		addCRC(m);
		ByteArray r = sendWithRetries(m,5,retries);
		// The first reply byte echoes the requested parameter id and is checked before the 32-bit
		// value at offset 6 is trusted; 5 = 1 id byte + 4 value bytes.
		int id = r.data[5] & 0xff;
		if(paramId != id)
			throw new IOException("Returned param id["+id+"] does not match requested param id: "+paramId);
		return (int) r.getu32at(6);
	}
	
	public boolean isGPIOLine(int number, boolean out) {
		return false;
	}
	
	public ScheduledFuture<?> startPWM(int line, PWMOptions options) throws Exception{
		throw new RuntimeException("NO_PWM_AVAILABLE");
	}
	
	public void stopPWM(int line) throws Exception{
		throw new RuntimeException("NO_PWM_AVAILABLE");
	}
	
	public void potientiometer(Potentiometer p, int number, int position) throws Exception{
		throw new RuntimeException("NO_PWM_AVAILABLE");
	}
	
	public Map<String, IOHandler> getHandlers(Class clazz){
		return Collections.emptyMap();
	}
	
	protected static boolean debug = false;
	protected static boolean verbose = false;
	protected static boolean dryRun = false;
	
	/**
	 * Kept in a hash set, so registering the same listener twice has no effect and delivery order
	 * is not defined.
	 */
	protected Set<IOListener> listeners = new HashSet<IOListener>();

    public void registerListener(IOListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(IOListener listener) {
        return listeners.remove(listener);
    }

    protected void notifyListeners(IOEvent event) {
        for(IOListener l : listeners){
            l.notify(event);
        }
    }

    /**
     * Sorts events into three batches and delivers each non-empty batch to every listener: GPI
     * first, then ADC, then the rest. An event that is both an ADC and a GPI event lands only in
     * the ADC batch, because that type is tested first.
     */
    protected void notifyListeners(Collection<IOEvent> events) {
    	Collection<IOGPIEvent> gpiEvents = new ArrayList<IOGPIEvent>();
    	Collection<IOADCEvent> adcEvents = new ArrayList<IOADCEvent>();
    	Collection<IOEvent> others = new ArrayList<IOEvent>();
    	for(IOEvent e : events) {
    		if(e instanceof IOADCEvent) {
    			adcEvents.add((IOADCEvent) e);
    		}else if(e instanceof IOGPIEvent) {
    			gpiEvents.add((IOGPIEvent) e);
    		}else {
    			others.add(e);
    		}
    	}
    	if(gpiEvents.size() > 0) {
    		for(IOListener l : listeners){
    			l.notifyGPI(gpiEvents);
    		}
    	}
    	if(adcEvents.size() > 0) {
    		for(IOListener l : listeners){
    			l.notifyADC(adcEvents);
    		}
    	}
    	if(others.size() > 0) {
    		for(IOListener l : listeners){
    			l.notify(others);
    		}
    	}
    }
    
    /**
     * Wraps an IOException from initEMCU in an unchecked exception, so this method either returns
     * true or throws.
     */
    public boolean init(){
    		try {
				initEMCU();
				return true;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
    }
    
    public void shutdown(){
    }

	/**
	 * Holds arbitrary values by integer id; getSetting returns null for an id never stored.
	 */
	private Map<Integer, Object> settings = new HashMap<Integer, Object>();
	public void putSetting(int id, Object value){
		settings.put(id, value);
	}
	public Object getSetting(int id){
		return settings.get(id);
	}
    
	public int getGPIState() throws Exception{
		return (Integer) AssertUtil.notImplemented();
	}

	public CyclicArrayLong getGPIHistory(){
		return (CyclicArrayLong) AssertUtil.notImplemented();
	}
	public long getGPIHistoryStart(){
		return (Long) AssertUtil.notImplemented();
	}
}
