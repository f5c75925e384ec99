/*
 * Drives an external microcontroller over a serial port through RXTX. onInit reads the port and
 * protocol settings, and initReal opens the port lazily and requests firmware info.
 * Request/response exchanges then run through sendWithRetries, sendWithAlarms and send. A request
 * frame is a one-byte header (or four-byte extended header), a length byte, an opcode, the payload
 * and a two-byte CRC. A reply is a header, length, opcode, 16-bit status, payload and CRC. The
 * serial streams, the init flags and the error flag are shared state, and initReal must succeed
 * before any send, since the streams are only assigned there.
 */
package com.welmevio.externmcu.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.os.OSUtil;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.mcu.ExternMCUParam;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AlarmUtil;
import com.welmevio.util.ByteArray;
import com.welmevio.util.LogUtil;
import com.welmevio.util.NetworkDeviceUtil;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.GenericVersion;
import net.ihg.util.HexStringX;

public abstract class MSP430UARTSupport extends ExternMCUSupport {
	
	/**
	 * Single-byte frame header; the synch burst also uses it in short-header mode, and replies are
	 * always checked against it.
	 */
	protected static final byte HEADER = (byte)0xff;
	
	/**
	 * First of the four bytes of the extended header, written in order HEADER_0..HEADER_3; it also
	 * fills the synch burst in extended mode.
	 */
	protected static final byte HEADER_0 = (byte)0xAA;
	protected static final byte HEADER_1 = (byte)0x55;
	protected static final byte HEADER_2 = (byte)0xCC;
	protected static final byte HEADER_3 = (byte)0x33;
	
	protected static final short MSG_OPCODE_FW_INFO = (short)0xf0;
	
	/**
	 * Upper bound for the reply length byte in verifyHeader; a byte above 127 reads as negative
	 * and is rejected as well.
	 */
	private static final int MSG_MAX_RESPONSE_LENGTH = 50;
	
	/**
	 * Size of the synch burst and of the drain buffer in consumeAll.
	 */
	private static final int SYNCH_MESSAGE_LENGTH = 256;
	
	private String uart;
	private int baudrate;
	
	private SerialPort msp430Serial;
	private InputStream msp430In;
	private OutputStream msp430Out;
	
	private FirmwareInfo fi;
	
	/**
	 * When false, send skips verifyCRC and accepts any CRC bytes in the reply.
	 */
	private boolean checkCRC;
	/**
	 * Set only after the firmware info request succeeds; while false, the next forced initReal
	 * tries again.
	 */
	protected boolean inited;
	private boolean delayInit;
	private int retries;
	/**
	 * Kept separate from inited so that a failed handshake does not reopen an already opened port.
	 */
	private boolean serialPortInited = false;
	
	/**
	 * In milliseconds; used both as the per-read receive timeout and as the overall deadline for a
	 * reply.
	 */
	private int timeout;
	
	protected boolean useExtendedHeader;
	
	protected boolean sendAlwaysSynch;
	
	@Override
	public void onInit() {
		super.onInit();
	    // Every setting has a default, for example /dev/ttyO4 at 115200 baud, 2 attempts and a
	    // 1500 ms timeout; delayInit defaults to true, so initReal(false) returns without opening
	    // anything.
	    ConfigurationHelper ch = getConfigurationHelper(); 
	    uart = ch.getString("uart", "/dev/ttyO4");
	    baudrate = ch.getInt("baudrate", 115200);
	    retries = ch.getInt("retries", 2);
	    checkCRC = ch.getBoolean("checkCRC", false);
	    useExtendedHeader = ch.getBooleanX("useExtendedHeader", "com.welmevio.msp430.useExtendedHeader", false);
	    sendAlwaysSynch = ch.getBooleanX("sendAlwaysSynch", "com.welmevio.msp430.SendAlwaysSynch", false);
	    delayInit = ch.getBoolean("delayInit", true);
	    
	    timeout = ch.getIntX("timeout", "com.welmevio.msp430.Timeout", 1500);
	}
	
	/**
	 * Forces initialisation first, so a port or handshake failure surfaces here as an IOException
	 * instead of returning null.
	 */
	public GenericVersion getVersion() throws IOException {
	    initReal(true);
		return this.fi;
	}
	
	@Override
	public synchronized void initEMCU() throws IOException {
		initReal(true);
	}
	
	/**
	 * Does nothing once inited is set; with force false and delayInit set, it defers all work to a
	 * later forced call.
	 */
	protected synchronized void initReal(boolean force) throws IOException {
	    if (this.inited) 
	    	return;
	    
	    if (!force && delayInit)
	    	return;

	    // Tells the IOException handler whether the failure came after the streams were obtained,
	    // which picks the log message.
	    boolean portOk = false;
	    Throwable t = null;
	    
		try {
			// Opens and configures the port on the first call only; the streams are fetched again
			// on every attempt.
			initSerialPort(uart);
			
			msp430In = msp430Serial.getInputStream();
			msp430Out = msp430Serial.getOutputStream();
			
			portOk = true;
			
			//init
			if(sendAlwaysSynch)
				this.sendAsynch(this.getSynchMessage(), true);
			
			// Builds the firmware info request with an empty payload; in short-header mode this is
			// FF 00 F0 plus two CRC bytes, 5 bytes in total.
			ByteArray m = new ByteArray();
			this.addHeader(m);
			m.setu8(0);
			m.setu8(MSG_OPCODE_FW_INFO);
			this.addCRC(m);
			
			ByteArray r = null;
			// Expects a 5-byte payload, so send waits for 12 bytes unless the reply's length byte
			// says otherwise.
			r = this.sendWithRetries(m, 5, retries);
				
			// Parses the firmware info from the reply bytes starting at offset 10.
			this.fi = NetworkDeviceUtil.parseFirmwareInfo(r.data, 10);	
			
			try{
				Thread.sleep(50);
			}catch(InterruptedException e){
				e.printStackTrace();	
			}
		
			log.info("MSP430 fw: " + this.fi);
			
			// Set before the alarm is cleared, so a failure while clearing the alarm does not undo
			// a successful init.
			this.inited = true;
			
			try{
				AlarmUtil.invalidateAlarm(AlarmManagement.AlarmCode.MSP430_COMM_ERROR);
			}catch(Exception e){
				e.printStackTrace();
			}
			
		} catch (NoSuchPortException e) {
			String msg = "Port "+uart+" cannot be found. The external IO module may be disconnected or another process may be using it?";
			log.warn(msg);
			if(debug)
				log.info("NoSuchPortException", e);
			
			try{
				AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.MSP430_COMM_ERROR, null, msg);
			}catch(Exception ee){
				ee.printStackTrace();
			}
			if (AdvanNetManager.getGlobal()!=null)
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, this.getDeviceId(),"Unknown error ("+msg+") at device: " + this.getDeviceId(), e), true, 0L);
			t = e;
		} catch (PortInUseException e) {
			String msg = "Port "+uart+" is in use. Are there other instances using the external IO module?";
			log.warn(msg);
			if(debug)
				log.info("PortInUseException", e);
			
			try{
				AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.MSP430_COMM_ERROR, null, msg);
			}catch(Exception ee){
				ee.printStackTrace();
			}
			if (AdvanNetManager.getGlobal()!=null)
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, this.getDeviceId(),"Unknown error ("+msg+") at device: " + this.getDeviceId(), e), true, 0L);
			t = e;
		} catch (UnsupportedCommOperationException  e) {
			String msg = "Port "+uart+" is not supported. Is the external IO module connected?";
			log.warn(msg);
			if(debug)
				log.info("UnsupportedCommOperationException", e);
			
			try{
				AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.MSP430_COMM_ERROR, null, msg);
				AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.MSP430_ERROR, null, msg);
			}catch(Exception ee){
				ee.printStackTrace();
			}
			if (AdvanNetManager.getGlobal()!=null)
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, this.getDeviceId(),"Unknown error ("+msg+") at device: " + this.getDeviceId(), e), true, 0L);
			t = e;
		} catch (IOException e) {
			String msg = null;
			if (portOk) {
				msg = "Port "+uart+" is successfully connected but it does not respond to init commands. Perhaps the ACPI is in sleep mode?";
			} else {
				msg = "Port "+uart+" seems unusable.";
			}
			
			log.warn(msg, e);
			
			try{
				AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.MSP430_COMM_ERROR, null, msg);
			}catch(Exception ee){
				ee.printStackTrace();
			}
			if (AdvanNetManager.getGlobal()!=null)
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, this.getDeviceId(),"Unknown error ("+msg+") at device: " + this.getDeviceId(), e), true, 0L);
			throw e;
		} catch (Throwable e) {
			String msg = "Unexpected error while connecting to port "+uart+" :"+e.getMessage();
			log.error(msg,e);
			
			try{
				AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.MSP430_ERROR, null, msg);
			}catch(Exception ee){
				ee.printStackTrace();
			}
			if (AdvanNetManager.getGlobal()!=null)
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, this.getDeviceId(),"Unknown error ("+msg+") at device: " + this.getDeviceId(), e), true, 0L);
			t = e;
		}
		if (t!=null) {
			throw new IOException(t);
		}
	    
	}
	
	/**
	 * Opens the port once: it finds an identifier whose name exactly matches, refuses ports
	 * already owned, opens with a 1000 ms wait and sets 8 data bits, 1 stop bit, no parity at the
	 * configured baud rate.
	 */
	private void initSerialPort(String port) throws PortInUseException, UnsupportedCommOperationException, NoSuchPortException, IOException{
		if (serialPortInited) return;
		
        OSUtil.getLibraryPathX("rxtxSerial", "rxtxSerial", false);
        
        //finding port
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portIdentifier = null;
        while (ports.hasMoreElements()) {
            CommPortIdentifier cpi = (CommPortIdentifier) ports.nextElement();
            if (cpi.getName().equals(port)) {
            	portIdentifier = cpi;
                break;
            }
        }
        
        if(portIdentifier==null){
        	// Rate-limited logging, because initReal can be retried often while the device is
        	// absent.
        	LogUtil.logWithFrequency(getClass().getName() + "PORTNOTFOUND_" + port, 200, log, "Port "+ port+" cannot be found.", 4);
        	throw new NoSuchPortException();
        }        
        
       if (portIdentifier.isCurrentlyOwned()) {
        	LogUtil.logWithFrequency(getClass().getName() + "PORTUSED_" + port, 200, log, "Port "+ port +" is currently in use by the OS.", 4);
        	throw new PortInUseException();
        }
        
        //opening port		
		CommPort commPort = portIdentifier.open(this.getClass().getName(),1000);
		try {
		// A port that opens but is not a SerialPort is closed again, so a later attempt can reopen
		// it.
		if (commPort instanceof SerialPort){
			msp430Serial=(SerialPort)commPort;
			msp430Serial.setSerialPortParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			msp430Serial.disableReceiveThreshold();
			msp430Serial.enableReceiveTimeout(0);
			if(debug)
				log.info("Connected to port: "+port);
		}else{
			throw new UnsupportedCommOperationException("Port "+port+" is of a wrong type: "+commPort.getClass().getName());
		}
		} catch (UnsupportedCommOperationException e) {
			commPort.close();
			throw e;
		}
		// Set only after configuration succeeds; any exception above leaves it false for the next
		// try.
		serialPortInited = true;
	}

	
	
	/**
	 * Builds 256 copies of the header byte, written straight into the backing array; sent with
	 * keepLength so the full array goes out.
	 */
	protected ByteArray getSynchMessage(){
		ByteArray ba = new ByteArray(SYNCH_MESSAGE_LENGTH);
		for(int i=0; i<SYNCH_MESSAGE_LENGTH; i++){
			ba.data[i] = useExtendedHeader?HEADER_0:HEADER;
		}
		return ba;
	}
	
	/**
	 * Covers the length byte, the opcode and the payload, that is length+2 bytes from the length
	 * byte, and appends the high byte before the low byte. Example: for FF 00 F0 it checks the two
	 * bytes 00 F0 at offset 1.
	 */
	protected void addCRC(ByteArray m){
	    int offset = useExtendedHeader?4:1;
        int length = useExtendedHeader ? m.data[4] : m.data[1];
        int crc = calcCrc(m.data, offset, length+2);
		m.setu8( (crc>>8) & 0xff); //crc HI
		m.setu8( (crc>>0) & 0xff); //crc LOW
	}
	
	/**
	 * Reads the length from index 1 and checks length+2 bytes from index 1. It compares the high
	 * CRC byte with index length+6 and the low byte with index length+5, the last two bytes of a
	 * reply of length+7 bytes.
	 */
	protected boolean verifyCRC(ByteArray m){
	    int length = m.data[1];
		int crc = calcCrc(m.data, 1, length+2);
		if(verbose){
			System.out.println(HexStringX.printFullHex(crc) + " CRC " + (byte)((crc>>8)&0xff) +""+ (byte)((crc>>0)&0xff));
			System.out.println(m.data[length+6] + " " + m.data[length+5]);
		}
		return ((byte)((crc>>8)&0xff) == m.data[length+6] && (byte)((crc>>0)&0xff) == m.data[length+5]);
	}
	private static int[] crcTable = new int[] {
	      0x0000, 0x1021, 0x2042, 0x3063,
	      0x4084, 0x50A5, 0x60C6, 0x70E7,
	      0x8108, 0x9129, 0xA14A, 0xB16B,
	      0xC18C, 0xD1AD, 0xE1CE, 0xF1EF
	};

	// nibble-wise CRC; the table index is taken from the value before shifting
	private static short calcCrc(byte[] message, int offset, int length){
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++){
			// Masking with 0xf drops the sign extension of negative bytes; the high nibble is
			// folded in first, then the low one.
			crc = ((crc<<4) | ((message[i]>>4) &0xf)) ^ crcTable[crc>>12];
			crc = crc & 0xFFFF;
			crc = ((crc<<4) | ((message[i]>>0) & 0xf)) ^ crcTable[crc>>12];
			crc = crc & 0xFFFF;
		}
		
		// Returned as a short, so callers shift and mask with 0xff to get the two unsigned bytes.
		return (short)crc;
	}
	
	/**
	 * Without keepLength, writes exactly one frame from the length byte: data[1]+5 bytes, or
	 * data[4]+8 with the extended header. Example: payload 0 gives 5 bytes; with keepLength the
	 * whole backing array is written.
	 */
	public synchronized void sendAsynch(ByteArray m, boolean keepLength) throws IOException{
        int length = useExtendedHeader ? m.data[4] + 8 : m.data[1] +5;
        length = keepLength ?  m.data.length : length;
        msp430Out.write(m.data, 0, length);
		msp430Out.flush();
		if(verbose || debugTransport)
			log.info("Sent: " + HexStringX.printHex(m.data, 0, length));
	}
	 

	public void reset() throws IOException {
		//nothing at the moment
	}
	

	@Override
	public Map toXMap()  {
		// Returns null, so callers get no map.
		return null;
	}
	

	@Override
	public void fromXMap(Map m)  throws InvalidFormatException{
		//nothing at the moment
	}
	
	public void addHiddenAttribute(String att){
		//nothing at the moment
	}
	
	public void addHiddenAttributes(Collection<String> atts){
		//nothing at the moment
	}

	@Override
	protected void notifyParamChange(ExternMCUParam param, Object obj) throws ParamException{
		//nothing at the moment
	}

	@Override
	protected void validateParam(ExternMCUParam param, Object value) throws ParamException {
		//nothing at the moment
		
	}
	
	/**
	 * Here retries is the number of attempts: 2 means one resend after a synch burst and drain.
	 * The retry flag turns on send's debug logging.
	 */
	protected synchronized ByteArray sendWithRetries(ByteArray m, int length, int retries) throws IOException, MCUException{
		IOException e = null;
		MCUException me = null;
		boolean isRetry = false;
		while(retries-- > 0){
			try{
				// Goes through sendWithAlarms, so every failed attempt fires the general error
				// alarm and the next success clears it.
				return sendWithAlarms(m, length, isRetry);
			}catch(IOException ee){
				if (retries>0) {
					try {
						int l = useExtendedHeader ? m.data[4] : m.data[1];
						log.info("sendWithRetries() retrying message: " + HexStringX.printHex(m.data, 0, l+5));
						sendAsynch(this.getSynchMessage(), true);
						consumeAll();
						isRetry = true;
					} catch (Exception eee) {
						// If the resynch itself fails, the original send failure is thrown, not
						// the resynch error.
						throw ee;
					}
				}
				e = ee;
			}catch(MCUException eee){
				if (retries>0) {
					try {
						int l = useExtendedHeader ? m.data[4] : m.data[1];
						log.info("sendWithRetries() retrying message: " + HexStringX.printHex(m.data, 0, l+5));
						sendAsynch(this.getSynchMessage(), true);
						consumeAll();
						isRetry = true;
					} catch (Exception eeee) {
						throw eee;
					}
				} 
				me = eee;
			}catch(IndexOutOfBoundsException eee){
				int l = useExtendedHeader ? m.data[4] : m.data[1];
				log.error("Unhandled IndexOutOfBoundsException caught. Sending message: " + HexStringX.printHex(m.data, 0, l+5) + " Expected response length: " + length);
				throw eee;
			}
		}
		
		// An IOException from any attempt takes precedence over an MCUException, because e is
		// never reset.
		if (e!=null) {
			throw e;
		} else {
			throw me;	
		}
	}
	
	/**
	 * Same retry scheme, but the reply goes into the caller's buffer, and the call bypasses
	 * sendWithAlarms, so no alarm is raised.
	 */
	protected synchronized void sendWithRetries(ByteArray outgoing, ByteArray ingoing, int length, int retries) throws IOException, MCUException {
		IOException e = null;
		MCUException me = null;
		boolean isRetry = false;
		while(retries-- > 0){
			try{
				send(outgoing, ingoing, length, isRetry);
				return;
			}catch(IOException ee){
				// Clears partial bytes so the next attempt starts filling the buffer from index 0.
				ingoing.clear();
				if (retries>0) {
					try {
						int l = useExtendedHeader ? outgoing.data[4] : outgoing.data[1];
						log.info("sendWithRetries() retrying message: " + HexStringX.printHex(outgoing.data, 0, l+5));
						sendAsynch(this.getSynchMessage(), true);
						consumeAll();
						isRetry = true;
					} catch (Exception eee) {
						throw ee;
					}
				}
				e = ee;
			}catch(MCUException eee){
				ingoing.clear();
				if (retries>0) {
					try {
						int l = useExtendedHeader ? outgoing.data[4] : outgoing.data[1];
						log.info("sendWithRetries() retrying message: " + HexStringX.printHex(outgoing.data, 0, l+5));
						sendAsynch(this.getSynchMessage(), true);
						consumeAll();
						isRetry = true;
					} catch (Exception eeee) {
						throw eee;
					}
				} 
				me = eee;
			}catch(IndexOutOfBoundsException eee){
				ingoing.clear();
				int l = useExtendedHeader ? outgoing.data[4] : outgoing.data[1];
				log.error("Unhandled IndexOutOfBoundsException caught. Sending message: " + HexStringX.printHex(outgoing.data, 0, l+5) + " Expected response length: " + length);
				throw eee;
			}
		}
		
		if (e!=null) throw e;
		throw me;
	}
	/**
	 * Drains stale input after a synch burst: it reads 256-byte chunks with a 50 ms timeout until
	 * a short read, and leaves the 50 ms timeout in place for send to replace.
	 */
	protected void consumeAll() throws UnsupportedCommOperationException, IOException{
		msp430Serial.enableReceiveTimeout(50);
		byte[] bb = new byte[SYNCH_MESSAGE_LENGTH];
		int total = 0;
		int read = 0;
		while ((read=msp430In.read(bb, 0, bb.length))==bb.length){
			total += read;
		}
		// A negative read (end of stream) is not added to the total.
		if(read>=0){
			total += read;
		}
		if(total>0){
			log.info("discarded: " + total + " bytes");
		}
	}
	protected synchronized ByteArray send(ByteArray m, int length) throws IOException, MCUException{
		return send(m, length, false);
	}
	
	/**
	 * Remembers that the general error alarm was raised, so that only the first success afterwards
	 * clears it.
	 */
	private boolean mspError = false;
	private synchronized ByteArray sendWithAlarms(ByteArray m, int length, boolean doDebug) throws IOException, MCUException{
		try{
			ByteArray ba =  send(m,length,doDebug);
			if(mspError){
				try{
					AlarmUtil.invalidateAlarm(AlarmManagement.AlarmCode.MSP430_ERROR);
				}finally{
					// Reset in finally, so a failure while clearing the alarm still leaves the
					// flag false.
					mspError = false;
				}
			}
			return ba;
		}catch(Exception e){
			try{
				AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.MSP430_ERROR, null, e.getMessage());
				mspError = true;
			}catch(Exception ee){
				ee.printStackTrace();
			}
			throw e;
		}
	}
	/**
	 * Waits for payload+7 bytes: header, length, opcode, two status bytes, payload and two CRC
	 * bytes.
	 */
	private synchronized ByteArray send(ByteArray m, int length, boolean doDebug) throws IOException, MCUException{
		sendAsynch(m, false);
		length = length + 7; //header (1), command length (1), opcode(1), status(2), CRC(2)
		
		int minVerifyLength = 3; //header(1), length(1), opcode(1)
		byte bb[] = new byte[length];
		
		int totalRead = 0;
		int offsetRead = 0;
		int read;
		long ts,ts2;
		// Milliseconds taken from nanoTime, so the deadline does not depend on wall-clock changes.
		ts = System.nanoTime() / 1000000;
		
		try {
			// Reapplied on every call because consumeAll leaves a 50 ms timeout behind.
			msp430Serial.enableReceiveTimeout(timeout);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
		while(true){
			read = msp430In.read(bb, offsetRead, length-totalRead);
			if(doDebug || verbose)
				log.info("send().receiveBytes[0,"+length+"] read " + read + " of " + (length-totalRead));
			if(doDebug || verbose)
				log.info("send().receiveBytes[0,"+length+"] read: " + HexStringX.printHex(bb, offsetRead, read, true));
			if(doDebug || debugTransport)
				log.info("send() Received: " + HexStringX.printHex(bb, offsetRead, read) + " (total read: "+(totalRead+read)+")");
			totalRead += read;
			offsetRead += read;
			
			// Once three bytes have arrived, the header is checked and the expected size is reset
			// from the reply's own length byte. Example: 12 expected, but length byte 8 gives 15;
			// the buffer keeps its first size.
			if(totalRead>=minVerifyLength){
				verifyHeader(m, bb);
				
				//recalculate real length on the fly
				int realLength = bb[1]+7;
				if(realLength!=length){
				    int l = useExtendedHeader ? m.data[4]+8 : m.data[1] +5;
					log.warn("send() Expected message length was: " + length + " but " + realLength + " will be received.");
					log.warn("send() Sent message: " + HexStringX.printHex(m.data, 0, l) + " received: " + HexStringX.printHex(bb, 0, totalRead));
					length = realLength;
				}
			}
			ts2 = System.nanoTime() / 1000000;
			// CRC (if enabled) is checked before status, so a corrupt reply raises IOException and
			// is retried as a transport error.
			if(totalRead>=length){
				ByteArray ba = new ByteArray(bb, length);
				if(this.checkCRC && !this.verifyCRC(ba)){
					String msg = "Invalid CRC in response to command: "+HexStringX.printHex(m.data, 0, m.data[1]+8);
					throw new IOException(msg);
				}
				//status check
				int status = ba.getu16at(3);
				if(status!=0x0){
					String msg = "Invalid status["+HexStringX.printHex(ba.data, 0, 5)+"] in response to command: "+HexStringX.printHex(m.data, 0, m.data[1]+5);
					throw new MCUException(status, msg);
				}
				if(doDebug || verbose)
					log.info("send() Received["+totalRead+"]: " + HexStringX.printHex(bb, 0, totalRead));
				return ba;
			}
			// Checked after each read returns, so a single read can block up to the receive
			// timeout past the deadline.
			if((ts2-ts)>timeout){
				throw new IOException("Timeout");
			}
		}
	}
	
	/**
	 * Same as the other send, but it reads straight into the caller's buffer, so that buffer must
	 * hold the full reply, including any length change.
	 */
	private synchronized void send(ByteArray outgoing, ByteArray ingoing, int length, boolean doDebug) throws IOException, MCUException {
		sendAsynch(outgoing, false);
		length = length + 7; //header (1), command length (1), opcode(1), status(2), CRC(2)
		
		int minVerifyLength = 3; //header(1), length(1), opcode(1)
		int totalRead = 0;
		int offsetRead = 0;
		int read;
		long ts,ts2;
		ts = System.nanoTime() / 1000000;
		
		try{
			msp430Serial.enableReceiveTimeout(timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
		while(true){
			read = msp430In.read(ingoing.data, offsetRead, length-totalRead);
			if(doDebug || verbose)
				log.info("send().receiveBytes[0,"+length+"] read " + read + " of " + (length-totalRead));
			if(doDebug || verbose)
				log.info("send().receiveBytes[0,"+length+"] read: " + HexStringX.printHex(ingoing.data, offsetRead, read, true));
			if(doDebug || debugTransport)
				log.info("send() Received: " + HexStringX.printHex(ingoing.data, offsetRead, read) + " (total read: "+(totalRead+read)+")");
			totalRead += read;
			offsetRead += read;
			
			if(totalRead>=minVerifyLength){
				verifyHeader(outgoing, ingoing.data);
				
				//recalculate real length on the fly
				int realLength = ingoing.data[1]+7;
				if(realLength!=length){
				    int l = useExtendedHeader ? outgoing.data[4]+8 : outgoing.data[1] +5;
					log.warn("send() Expected message length was: " + length + " but " + realLength + " will be received.");
					log.warn("send() Sent message: " + HexStringX.printHex(outgoing.data, 0, l) + " received: " + HexStringX.printHex(ingoing.data, 0, totalRead));
					length = realLength;
				}
			}
			ts2 = System.nanoTime() / 1000000;
			if(totalRead>=length){
				if(this.checkCRC && !this.verifyCRC(ingoing)){
					String msg = "Invalid CRC in response to command: "+HexStringX.printHex(outgoing.data, 0, outgoing.data[1]+8);
					throw new IOException(msg);
				}
				//status check
				int status = ingoing.getu16at(3);
				if(status!=0x0){
					String msg = "Invalid status["+HexStringX.printHex(ingoing.data, 0, 5)+"] in response to command: "+HexStringX.printHex(outgoing.data, 0, outgoing.data[1]+5);
					throw new MCUException(status, msg);
				}
				if(doDebug || verbose)
					log.info("send() Received["+totalRead+"]: " + HexStringX.printHex(ingoing.data, 0, totalRead));
				return; //response
			}
			if((ts2-ts)>timeout){
				throw new IOException("Timeout");
			}
		}
	}
	
	/**
	 * The reply must start with the single-byte header, carry a length from 0 to 50 and echo the
	 * request opcode, taken from byte 2, or byte 5 with the extended header. Each failure throws
	 * an MCUException with its own code.
	 */
	private void verifyHeader(ByteArray command, byte[] bb) throws MCUException {
	    byte expectedOpCode = useExtendedHeader ? command.data[5] : command.data[2];
		int length = bb[1];
		int opCode = bb[2];
        int l = useExtendedHeader ? command.data[4]+8 : command.data[1] +5;
		if(bb[0]!=HEADER){
			log.warn("send() HEADER error. Request: " + HexStringX.printHex(command.data, 0, l+5) + " received: " + HexStringX.printHex(bb, 0, bb.length));
			throw new MCUException(8, "Expected "+HEADER+" but received: "+ bb[0]);
		}else if(length<0 || length > MSG_MAX_RESPONSE_LENGTH){
			log.warn("send() MSG_MAX_RESPONSE_LENGTH error. Request: " + HexStringX.printHex(command.data, 0, l+5) + " received: " + HexStringX.printHex(bb, 0, bb.length));
			throw new MCUException(9);
		}else if(opCode!=expectedOpCode){
			log.warn("send() OP_CODE error. Request: " + HexStringX.printHex(command.data, 0, l+5) + " received: " + HexStringX.printHex(bb, 0, bb.length));
			throw new MCUException(10);
		}
	}

	/**
	 * Writes the four extended bytes or the single header, and must be called first, because
	 * addCRC and sendAsynch read the length from index 4 or 1.
	 */
	protected void addHeader(ByteArray m) {
	    if(this.useExtendedHeader){
            m.setu8(HEADER_0); //HEADER
            m.setu8(HEADER_1); //HEADER
            m.setu8(HEADER_2); //HEADER
            m.setu8(HEADER_3); //HEADER
	    }else{
	        m.setu8(HEADER); //HEADER
	    }
	}

    /**
     * Always throws, so a caller needing a synchronous exchange must use send or sendWithRetries.
     */
    public ByteArray sendSynch(ByteArray m) throws IOException {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }
	
}
