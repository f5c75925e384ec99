/*
 * Drives an RFID reader over LLRP. onInit loads settings, and init() opens a connection to ip and
 * runs initReader to load capabilities and report settings. Reads then run in one of two ways. In
 * the synchronous path, poll/read set up ROSpec 1 for a timed run and wait for the report. In the
 * autonomous path, startReading sets up and starts the ROSpec, and each report is pushed to
 * subscribers. The shared field report is written by messageReceived on the connector's thread and
 * read by read() and processReport. close and finish tear the connection down and clear connected.
 */
package com.welmevio.reader.impl.impinj;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.RFIDReaderSupport;
import com.welmevio.reader.util.LLRPConstants;
import com.welmevio.reader.util.LLRPUtil;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.spec.reader.RFEngine;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.ReaderUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ExceptionUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

import org.llrp.ltk.exceptions.InvalidLLRPMessageException;
import org.llrp.ltk.generated.custom.parameters.ImpinjFrequencyCapabilities;
import org.llrp.ltk.generated.custom.parameters.ImpinjRFPhaseAngle;
import org.llrp.ltk.generated.enumerations.GetReaderConfigRequestedData;
import org.llrp.ltk.generated.interfaces.EPCParameter;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION_RESPONSE;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.ENABLE_EVENTS_AND_REPORTS;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES_RESPONSE;
import org.llrp.ltk.generated.messages.GET_READER_CONFIG;
import org.llrp.ltk.generated.messages.GET_READER_CONFIG_RESPONSE;
import org.llrp.ltk.generated.messages.GET_ROSPECS;
import org.llrp.ltk.generated.messages.GET_ROSPECS_RESPONSE;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG_RESPONSE;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.messages.START_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.STOP_ROSPEC;
import org.llrp.ltk.generated.messages.STOP_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.generated.parameters.EPCData;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPConnector;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.SignedShort;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedIntegerArray;
import org.llrp.ltk.types.UnsignedShort;

public class ImpinjSpeedway extends RFIDReaderSupport implements LLRPEndpoint {
	/**
	 * Fixed ROSpec id used for every add, enable, start and stop; deletes use 0 instead, which
	 * removes all ROSpecs.
	 */
	private static final int ROSPEC_ID = 1;

	private static ClassLog log = ClassLogFactory.getLog("com.welmevio.impinj");
	
	/**
	 * When true, each LLRP request and response is logged as XML.
	 */
	private boolean debugLlrp;
	/**
	 * -1 means no fixed index, so the index is derived from the read power; setPower overwrites
	 * it.
	 */
	private int transmitPowerIndex;
	private int sensitivityIndex;
	private int gpio;
	private int transactionTimeout;
	private LLRPConnector connector;
	private boolean connected=false;
	/**
	 * Volatile because messageReceived sets it on the connector's thread while read() polls it on
	 * the caller's thread.
	 */
	private volatile RO_ACCESS_REPORT report;
	private boolean silentExceptions;
	private boolean rethrowInitExceptions;
	/**
	 * True only after an autonomous init; it decides whether messageReceived pushes reports to
	 * subscribers or just stores them.
	 */
	private boolean autonomous=false;
	/**
	 * Set by every incoming message, so isInited can tell whether the link is still alive.
	 */
	private Date lastKeepAlive;
	private boolean keepAlive=true;
	private int keepAliveTime=5000;
	private boolean doNotSynchTime;
	/** Configures the ROSpec but never starts it: a read only waits its time (tests, dry runs). */
	private boolean doNotRead;
	private Set<EpcGen2Configuration.Filter> readerFilters = new HashSet<EpcGen2Configuration.Filter>();
	
	public ImpinjSpeedway() {
	}

	/**
	 * Runs before init: every setting comes from the configuration helper with the default shown.
	 * A ParamException from the fixed parameters is wrapped in a RuntimeException, so a bad
	 * configuration stops start-up here.
	 */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		debugLlrp = ch.getBoolean("debugLLRP", false);

		transmitPowerIndex = ch.getInt("transmitPowerIndex", -1);
		sensitivityIndex = ch.getInt("sensitivityIndex", -1);
		gpio = ch.getInt("gpio", 4);
		transactionTimeout = ch.getInt("transactionTimeout", 5000);
		silentExceptions = ch.getBoolean("silentExceptions", false);
		rethrowInitExceptions = ch.getBoolean("rethrowInitExceptions", false);
		keepAlive = ch.getBoolean("keepAlive", true);
		// The configured default here is 1000 ms, which replaces the field's initial 5000.
		keepAliveTime = ch.getInt("keepAliveTime", 1000);
		doNotSynchTime = ch.getBoolean("doNotSynchTime", false);
		doNotRead = ch.getBoolean("doNotRead", false);

		
		try {
			setParameter(ReaderParam.DATA_GPO_NUMBER, gpio, true);
			setParameter(ReaderParam.RF_PORT_NUMBER, ch.getInt("portNumber", 4), true);
			setParameter(ReaderParam.RF_SENSITIVITY_MAX, ImpinjUtil.MAX_SENSITIVITY, true);
			setParameter(ReaderParam.RF_SENSITIVITY_MIN, ImpinjUtil.MIN_SENSITIVITY, true);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	@Override
	public boolean init() throws Exception {
		return init(this, false, true);
	}

	/**
	 * Returns false without connecting if super.init() refuses or a connection is already marked
	 * connected. If initReader fails, the fresh connector is dropped and connected stays false.
	 * Any exception becomes false, except a connection failure when rethrowInitExceptions is set,
	 * which is rethrown.
	 */
	private boolean init(LLRPEndpoint listener, boolean autonomous, boolean resetGPO) throws Exception  {
		try {
			if (!super.init()) return false;
			log.info("init() starting up reader["+getIP()+"]. Autonomous mode: " + autonomous);
			if (!connected && internalConnect(listener)) {
				if (!initReader(autonomous, resetGPO)) {
					connector.disconnect();
					return false;
				}
			} else return false;
			// These are set only after initReader succeeded, so a failed setup leaves the
			// autonomous flag and keep-alive clock unchanged.
			connected = true;
			this.autonomous = autonomous;
			lastKeepAlive = new Date();
			return true;
		} catch (Exception e) {
			log.error("init() unable to init reader at " + ip +". Error message: " + e.getMessage());
			if (log.isDebugEnabled()) log.error("",e);
			if (e instanceof LLRPConnectionAttemptFailedException && rethrowInitExceptions) {
				throw e;
			}
			return false;
		}
	}

	
	@Override
	public boolean close() {
		 // The mux device is closed before the LLRP link, whether or not a connector exists.
		 if (muxDevice != null) {
			 log.info("closing mux device...");
			 muxDevice.close();
		 }
		if (connector != null) {
			log.info("closing llrp connection... ");
			// ROSpec ID 0 deletes every ROSpec. The disconnect is made whether or not that delete
			// gets a response; connected is cleared either way.
			LLRPMessage msg = LLRPUtil.deleteROSpec(0);
			try {
				DELETE_ROSPEC_RESPONSE response = (DELETE_ROSPEC_RESPONSE)connector.transact(msg, transactionTimeout);
				if (debugLlrp) log.info("ImpinjSpeedway.initReader() removeROSpec: " + msg.toXMLString());
				if (debugLlrp) log.info("ImpinjSpeedway.initReader() response to removeROSpec: " + response.toXMLString());
				log.info("closing llrp connection done.");
			} catch (TimeoutException e) {
				log.error("close() Error closing connection. Error message: " + e.getMessage());
				if (log.isDebugEnabled()) log.error("",e);
			} catch (InvalidLLRPMessageException e) {
				log.error("close() Error closing connection. Error message: " + e.getMessage());
				if (log.isDebugEnabled()) log.error("",e);
			} finally {
				connector.disconnect();
			}
		}
		connected = false;
		return true;
	}
	
	
	/**
	 * True only while connected and some message arrived less than 2500 ms ago. With keep-alives
	 * enabled, each KEEPALIVE message refreshes lastKeepAlive. For example, a last message 3 s ago
	 * reports not inited even though connected is still true.
	 */
	public boolean isInited() {
		if (!connected) return false;
		long l = new Date().getTime() - lastKeepAlive.getTime();
		return (l < 2500);
	}

	@Override
	public synchronized boolean startReading() {
		try {
			if (connected) {
				finish();
			}
			// Autonomous mode must be set here, before the ROSpec starts, so that messageReceived
			// delivers the first reports to subscribers.
			init(this, true, false);
			int[] antennas = (int[]) getParameter(ReaderParam.INV_ANTENNAS);
			int muxPort = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX1), 0);
			prepareRospec(antennas, muxPort, 0);
			
			//Check config before starting
			GET_READER_CONFIG config = new GET_READER_CONFIG();
			config.setRequestedData(new GetReaderConfigRequestedData(0));
			config.setAntennaID(new UnsignedShort(0));
			config.setGPIPortNum(new UnsignedShort(0));
			config.setGPOPortNum(new UnsignedShort(0));
			GET_READER_CONFIG_RESPONSE response2 = (GET_READER_CONFIG_RESPONSE)connector.transact(config, transactionTimeout);
			if (debugLlrp) log.info("startReading getReaderConfig: " + config.toXMLString());
			if (debugLlrp) log.info("startReading response to getReaderConfig: " + response2.toXMLString());
			// A non-zero status in the config response throws, so the ROSpec is never started on a
			// reader that reports an error.
			verifyResponse(response2);
			
			START_ROSPEC msg = (START_ROSPEC)LLRPUtil.startROSpec(ROSPEC_ID);
			START_ROSPEC_RESPONSE response = (START_ROSPEC_RESPONSE)connector.transact(msg, transactionTimeout);
			if (debugLlrp) log.info("startReading startROSpec: " + msg.toXMLString());
			if (debugLlrp) log.info("startReading response to startROSpec: " + response.toXMLString());
			verifyResponse(response);
			connected = true;
			return true;
		} catch (Exception e) {
			log.error("startReading() error starting autonomous reading mode: " + e.getMessage());
			e.printStackTrace();
			if (log.isDebugEnabled()) log.error("",e);
			finish();
			return false;
		}
	}

	@Override
	public boolean isInAutonomousMode() {
		return autonomous;
	}

	@Override
	public synchronized void stopReading() {
		// Only an autonomous session is torn down; a synchronous one keeps its connection.
		if (autonomous) {
			finish();
			autonomous = false;
		}
	}
	
	@Override
	public int poll(List<TagDataX> tags) throws Exception {
		List<TagData> l = poll();
		tags.addAll(toTagDataX(l));
		return l.size();
	}

	/** The reads as the subscribers take them. */
	private List<TagDataX> toTagDataX(List<TagData> l) throws TagDataException {
		List<TagDataX> r = new ArrayList<TagDataX>();
		TagDataXBuilder b = new TagDataXBuilder();
		for (TagData td : l) {
			b.reset();
			b.setEPC(td.getEPCBytes());
			b.setAntenna(td.getIntDataForId(TagDataValueId.ANTENNA_PORT));
			b.setMux1((byte) td.getIntDataForId(TagDataValueId.MUX1));
			b.setRSSI((short) td.getIntDataForId(TagDataValueId.RSSI));
			b.setTimestamp(td.getLongDataForId(TagDataValueId.TIME_STAMP));
			b.setAsynch(autonomous);
			r.add(b.load(new DefaultTagDataX()));
		}
		return r;
	}

	/**
	 * Takes the antenna list and both mux ports from the current parameters on every call, so a
	 * parameter change applies to the next read.
	 */
	public List<TagData> poll() throws Exception {
		int[] antennas = (int[]) getParameter(ReaderParam.INV_ANTENNAS);
		int muxPort = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX1), 0);
		int muxPort2 = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX2), 0);
		if (debug) log.debug("Impinj reading ["+ Arrays.toString(antennas) + "," + muxPort + "]");
		return read(antennas, muxPort, muxPort2);
	}

	/**
	 * Connects on demand, then prepares the ROSpec for INV_READ_TIME ms, starts it, sleeps for the
	 * read time and waits for the report. A timeout or runtime failure closes the connection
	 * before it is rethrown, so the next call reconnects. Runtime failures caused by an
	 * IOException are rethrown as IOException.
	 */
	synchronized private List<TagData> read(int[] readerPort, int readerMultiplex, int readerMultiplex2) throws Exception {
		LLRPMessage msg;
		LLRPMessage response;
		long initialTime=0;
		if (debug) initialTime = System.currentTimeMillis();
		List<TagData> eventList = new ArrayList<TagData>();

		if (!connected) {
			init();
			if (!connected) {
				log.warn("ImpinjSpeedway.read() reader not connected.");
				throw new IOException("ImpinjSpeedway reader at ip: " + ip + " not inited properly.");
			}
		}
		msg = null;
		response = null;
		int readTime = (Integer)getParameter(ReaderParam.INV_READ_TIME);
		try {
			// Cleared before the ROSpec is sent, so a report left from an earlier run is never
			// taken as this run's result.
			report = null;
			prepareRospec(readerPort, readerMultiplex, readTime);
			
			if (doNotRead) {
				Thread.sleep(readTime);
			} else {
				msg = LLRPUtil.startROSpec(ROSPEC_ID);
				response = connector.transact(msg, transactionTimeout);
				if (debugLlrp) log.info("ImpinjSpeedway.initReader() startROSpec: " + msg.toXMLString());
				if (debugLlrp) log.info("ImpinjSpeedway.read() response to startROSpec: " + response.toXMLString());
				if (debug) {
					log.info("ImpinjSpeedway.read() end rospec config: " + (System.currentTimeMillis()-initialTime));
					log.info("ImpinjSpeedway.read() start reading...");
				}
				verifyResponse(response);
				Thread.sleep(readTime);
			}
			
			// wait for the asynchronous report, polling every 8 ms
			int counter=60;
			while (counter-->0) {
				if (report==null) {
					Thread.sleep(8);
					continue;
				}
				processReport(eventList, readerMultiplex);
				break;
			}
			if (report==null) log.info("ImpinjSpeedway.read() report not received!!!!");
			if (debug) log.info("ImpinjSpeedway.read() end processing: " + (System.currentTimeMillis()-initialTime));
			return eventList;
		} catch (TimeoutException e) {
			e.printStackTrace();
			log.error("read() timeout error: " + e.getMessage());
			if (log.isDebugEnabled()) log.debug("",e);
			close();
			throw new IOException(e);
		} catch (RuntimeException e) {
			log.error("read() error: " + e.getMessage());
			if (log.isDebugEnabled()) log.debug("",e);
			close();
			if (ExceptionUtil.containsCause(e, IOException.class)) {
				throw new IOException(e);
			}
			throw e;
		}
	}

	/**
	 * Configures the antennas and GPO, deletes all ROSpecs, adds ROSPEC_ID with the given duration
	 * and enables it. Delete comes before add because the id is fixed and an add with an existing
	 * id would be rejected. Each response is checked, so the first error status aborts the rest.
	 */
	private void prepareRospec(int[] readerPort, int readerMultiplex,
			int duration) throws Exception {
		boolean usingExternalMux = false;
		LLRPMessage msg;
		LLRPMessage	response; 

		// With an external mux, the mux switches to the port itself and the code waits
		// muxMarginPeriod before the reader is configured. The reader's own config then gets -1
		// instead of the mux port.
		if (muxDevice != null) {
			if (!muxDevice.setAntennaPort(1, readerMultiplex)) {
				throw new RuntimeException("ImpinjSpeedway mux at ip: " +muxDevice.getIP()+ " is not responding.");
			}
			usingExternalMux = true;
			Thread.sleep(muxMarginPeriod);
		}
		
		if (debug) {
			log.info("ImpinjSpeedway.read() transmitPowerIndex: " +getPowerIndexReal() + "[" + 
					translatePowerFromReader(new BigDecimal(transmitPowerIndex)) + "] sensitivityIndex: " + getSensitivityIndexReal() + "[" + translateSensitivityFromReader(new BigDecimal(sensitivityIndex)) + "]");
			log.info("ImpinjSpeedway.read() power: " +getReadPower() + "[" + 
					translatePowerToReader(getReadPower()) + "] sensitivity: " + getSensitivity() + "[" + translateSensitivityToReader(getSensitivity()) + "]");
		}
		if (!usingExternalMux) {
			msg = LLRPUtil.configAntennaAndGPO(readerPort, readerMultiplex, getPowerIndexReal(), getSensitivityIndexReal(), gpio, params, parameters, keepAlive, keepAliveTime);
			// The handler's keep-alive flags are set before the config that turns keep-alives on
			// is sent.
			if (keepAlive) {
				connector.getHandler().setKeepAliveForward(true);
				connector.getHandler().setKeepAliveAck(true);
			}
			response = connector.transact(msg, transactionTimeout);
			if (debugLlrp) log.info("ImpinjSpeedway.initReader() configAntenna: " + msg.toXMLString());
			if (debugLlrp) log.info("ImpinjSpeedway.read() response to configAntenna: " + response.toXMLString());
			verifyResponse(response);
		} else {
			msg = LLRPUtil.configAntennaAndGPO(readerPort, -1, getPowerIndexReal(), getSensitivityIndexReal(), gpio, params, parameters, keepAlive, keepAliveTime);
			if (keepAlive) {
				connector.getHandler().setKeepAliveForward(true);
				connector.getHandler().setKeepAliveAck(true);
			}
			if (debugLlrp) log.info("ImpinjSpeedway.read() configAntenna message: " + msg.toXMLString());
			response = connector.transact(msg, transactionTimeout);
			if (debugLlrp) log.info("ImpinjSpeedway.read() response to configAntenna: " + response.toXMLString());
			verifyResponse(response);
		}
		if (debug) log.info("ImpinjSpeedway.read() starting rospec config...");
		msg = LLRPUtil.deleteROSpec(0);
		response = connector.transact(msg, transactionTimeout);
		if (debugLlrp) log.info("ImpinjSpeedway.initReader() removeROSpec: " + msg.toXMLString());
		if (debugLlrp) log.info("ImpinjSpeedway.initReader() response to removeROSpec: " + response.toXMLString());
		verifyResponse(response);

		
		msg = LLRPUtil.getROSpecMessage(ROSPEC_ID, readerPort, duration);
		response = connector.transact(msg, transactionTimeout);
		if (debugLlrp) log.info("ImpinjSpeedway.initReader() addROspec: " + msg.toXMLString());
		if (debugLlrp) log.info("ImpinjSpeedway.read() response to addROspec: " + response.toXMLString());
		verifyResponse(response);
		
		msg = LLRPUtil.enableROSpec(ROSPEC_ID);
		response = connector.transact(msg, transactionTimeout);
		if (debugLlrp) log.info("ImpinjSpeedway.initReader() enableROSpec: " + msg.toXMLString());
		if (debugLlrp) log.info("ImpinjSpeedway.read() response to enableROSpec: " + response.toXMLString());
		verifyResponse(response);
	}
	
	/**
	 * Pulls the response's LLRPStatus through ObjectHelper.invokeCall. A non-zero status code
	 * throws with the reader's error description. A response without an LLRPStatus is only logged
	 * and passes.
	 */
	private void verifyResponse(LLRPMessage msg) throws Exception {
	    Object o = ObjectHelper.invokeCall(msg, "LLRPStatus");
	    if (o!=null && o instanceof LLRPStatus) {
	    	LLRPStatus status = (LLRPStatus)o;
	    	if (0 != status.getStatusCode().intValue())
	    	{
	    		log.warn("Invalid LLRP message received: " + msg.toXMLString());
	    	    throw new Exception("INVALID_LLRP_RECEIVED: " +
	    	    		status.getErrorDescription().toString());
	    	}
	    } else {
	    	log.warn("Invalid LLRP response status type: " + o + " for message: " + msg.toXMLString());
	    }
	}
	
	@Override
	protected String parseEPC(String s) {
		s = s.toUpperCase();
		if (s.indexOf("EPC: ")!=-1) {
			s = s.substring(s.indexOf("EPC: ")+5, s.length());
		}
		return super.parseEPC(s);
	}

	/**
	 * Reads the report field, so callers must set it first. Each tag becomes one TagData with the
	 * given mux port. EPC_96 values are zero-padded to 24 hex characters (96 bits); other EPC
	 * forms are kept as given.
	 */
	private void processReport(List<TagData> eventList, int muxPort) {
		List<TagReportData> tags = report.getTagReportDataList();
		for (TagReportData tag : tags) {
			EPCParameter param = tag.getEPCParameter();
			String epc="";
			if (param instanceof EPC_96) {
				epc = ((EPC_96)param).getEPC().toString();
				epc = StringUtil.zeroPadString(epc, 24);
			} else if (param instanceof EPCData) {
				epc = ((EPCData)param).getEPC().toString();
			}
			int antenna = tag.getAntennaID().getAntennaID().intValue();
			long ts;
			// Reader times are in microseconds, so they are divided by 1000 to get milliseconds.
			// AVERAGE halves each part before adding: first 1,000,000 µs and last 3,000,000 µs
			// give 500 + 1500 = 2000 ms. An unknown type falls back to first seen.
			if (TimeStampType.FIRST_SEEN.equals(timeStampType)) {
				ts=new Date(tag.getFirstSeenTimestampUTC().getMicroseconds().toLong()/1000).getTime();
			} else if (TimeStampType.AVERAGE.equals(timeStampType)){
				ts=new Date(tag.getFirstSeenTimestampUTC().getMicroseconds().toLong()/2000 + tag.getLastSeenTimestampUTC().getMicroseconds().toLong()/2000).getTime();
			} else if (TimeStampType.LAST_SEEN.equals(timeStampType)){
				ts= new Date(tag.getLastSeenTimestampUTC().getMicroseconds().toLong() /1000).getTime();
			} else if (TimeStampType.LOCAL.equals(timeStampType)){
				ts=new Date(System.currentTimeMillis()).getTime();
			} else {
				ts=new Date(tag.getFirstSeenTimestampUTC().getMicroseconds().toLong()/1000).getTime();
			}
				
			TagData data = ReaderUtil.createTagData(epc, ts, tag.getTagSeenCount().getTagCount().intValue(), tag.getPeakRSSI().getPeakRSSI().intValue(), 0, 0, antenna, muxPort, 0, null, null);
			List<Custom> customs = tag.getCustomList();
			for (Custom custom: customs) {
				if (custom.getTypeNum()==ImpinjRFPhaseAngle.TYPENUM) {
				}
			}
			eventList.add(data);
		}
	}

	/**
	 * Runs on a fresh connection. It deletes leftover ROSpecs and sends the extensions message. It
	 * then reads the capabilities, keeping the channel list, firmware version and spec limits. If
	 * asked, it resets the GPOs. Next it sets up reports for the given mode and, unless disabled,
	 * syncs the reader clock. Any exception is logged and turns into false, which makes init
	 * disconnect.
	 */
	private boolean initReader(boolean autonomous, boolean resetGPO) {
		try {
			
			ENABLE_EVENTS_AND_REPORTS enableReports = LLRPUtil.enableReportEvents();
			
			if (debugLlrp) log.info("ImpinjSpeedway.initReader() enableReports: " + enableReports.toXMLString());


			LLRPMessage msg = LLRPUtil.deleteROSpec(0);
			byte[] bb=msg.encodeBinary();
			HexStringX.printHex(bb);
			DELETE_ROSPEC_RESPONSE response = (DELETE_ROSPEC_RESPONSE)connector.transact(msg, transactionTimeout);
			if (debugLlrp) log.info("ImpinjSpeedway.initReader() removeROSpec: " + msg.toXMLString());
			if (debugLlrp) log.info("ImpinjSpeedway.initReader() response to removeROSpec: " + response.toXMLString());
			verifyResponse(response);
			
			LLRPUtil.ImpinjExtensionsMsg(connector, transactionTimeout);
			GET_READER_CAPABILITIES cap = LLRPUtil.getReaderCapabilities(connector, transactionTimeout);
			GET_READER_CAPABILITIES_RESPONSE res = (GET_READER_CAPABILITIES_RESPONSE)connector.transact(cap, transactionTimeout);
			verifyResponse(res);
			if (debugLlrp) log.info("ImpinjSpeedway.initReader() getReaderCapabilities: " + cap.toXMLString());
			if (debugLlrp) log.info("ImpinjSpeedway.initReader() getReaderCapabilities response: " + res.toXMLString());
			
			// Channels from every frequency-capability extension are joined into RF_FREQ_TABLE. If
			// there are none, an empty array is stored.
			List<Integer> availableChannels = new ArrayList<Integer>();
			List<Custom>l = res.getCustomList();
			for (Custom c : l) {
				if (c instanceof ImpinjFrequencyCapabilities) {
					ImpinjFrequencyCapabilities freq = (ImpinjFrequencyCapabilities) c;
					UnsignedIntegerArray list = freq.getFrequencyList();
					for (int i=0; i<list.size(); i++) {
						availableChannels.add(list.get(i).intValue());
					}
				}
			}
			int[] ii  = new int[availableChannels.size()];
			for (int i=0; i<ii.length; i++) ii[i]=availableChannels.get(i);
			setParameter(ReaderParam.RF_FREQ_TABLE, ii);
			
			String version = LLRPUtil.getFirmwareVersion(res);
			LLRPConstants.Manufacturer m = LLRPUtil.getManufacturer(res);
			log.info("initReader() reader["+m+"] firmware: " + version);
			if (version!=null && version.startsWith("4.8")) {
				log.info("initReader() doppler frequency enabled");
			}
			
			int maxAccessSpecs = LLRPUtil.getAccessSpecs(res);
			log.info("initReader() " + maxAccessSpecs + " accesspecs available.");
			int maxROSpecs = LLRPUtil.getROSpecs(res);
			log.info("initReader() " + maxROSpecs + " rospecs available.");
			
			if (resetGPO) {
				msg = LLRPUtil.resetGPOs(gpio);
				SET_READER_CONFIG_RESPONSE response2 = (SET_READER_CONFIG_RESPONSE)connector.transact(msg, transactionTimeout);
				if (debugLlrp) log.info("ImpinjSpeedway.initReader() resetGPOs: " + msg.toXMLString());
				if (debugLlrp) log.info("ImpinjSpeedway.initReader() response to resetGPOs: " + response2.toXMLString());
				verifyResponse(response2);
			}
			
			// The report settings depend on the firmware version and on the mode. Autonomous mode
			// is what makes the reader push reports that messageReceived hands to subscribers.
			msg = LLRPUtil.configReports(LLRPUtil.getImpinjCustomTagData(version), autonomous, keepAlive, keepAliveTime);
			if (keepAlive) {
				connector.getHandler().setKeepAliveForward(true);
				connector.getHandler().setKeepAliveAck(true);
			}

			SET_READER_CONFIG_RESPONSE response2 = (SET_READER_CONFIG_RESPONSE)connector.transact(msg, transactionTimeout);
			if (debugLlrp) log.info("ImpinjSpeedway.initReader() configReports: " + msg.toXMLString());
			if (debugLlrp) log.info("ImpinjSpeedway.initReader() response to configReports: " + response2.toXMLString());
			verifyResponse(response2);

			// A clock-sync failure is only logged, so the reader still counts as inited.
			if (!doNotSynchTime) {
				try {
					ImpinjUtil.setReaderTime("IMPINJ_REVOLUTION", ip);
					log.info("initReader() reader internal time synchronized with local time.");
				} catch (Exception e) {
					log.warn("initReader() error synchronizing reader internal time: " + e.getMessage());
					if (log.isDebugEnabled()) log.debug("",e);
				}
			}

			log.info("initReader() Reader inited at " + ip + ". Power index: " + getPowerIndexReal() + ", sensitivity: " + getSensitivityIndexReal());
			return true;
		} catch (TimeoutException e) {
			log.error("initReader() error: " + e.getMessage());
			if (log.isDebugEnabled()) log.error("",e);
		} catch (InvalidLLRPMessageException e) {
			log.error("initReader() error: " + e.getMessage());
			if (log.isDebugEnabled()) log.error("",e);
		} catch (Exception e) {
			log.error("initReader() error: " + e.getMessage(), e);
			if (log.isDebugEnabled()) log.error("",e);
		}
		return false;
	}

	/**
	 * Each step has its own catch, so a failure to stop ROSpecs still lets CLOSE_CONNECTION go
	 * out, and the connector is disconnected and connected cleared whatever happens.
	 */
	public void finish() {
		try {
			stopRospecs();
		} catch (Exception e) {
			log.error("finish() error: " + e.getMessage());
			if (log.isDebugEnabled()) log.error("",e);
		}
		try {
			CLOSE_CONNECTION msg = new CLOSE_CONNECTION();
			// Uses the single-argument transact rather than transactionTimeout.
			CLOSE_CONNECTION_RESPONSE response = (CLOSE_CONNECTION_RESPONSE)connector.transact(msg);
			if (debugLlrp) log.info("finish CLOSE_CONNECTION: " + msg.toXMLString());
			if (debugLlrp) log.info("finish response to CLOSE_CONNECTION: " + response.toXMLString());
			verifyResponse(response);
		} catch (Exception e) {
			log.error("finish() error: " + e.getMessage());
			if (log.isDebugEnabled()) log.error("",e);
		}
		if (connector != null) connector.disconnect();
		connected = false;
	}
	
	/**
	 * Lists the reader's ROSpecs. For each one in the active state, it sends a stop for ROSPEC_ID
	 * and checks the response. Any error is thrown to finish, which logs it and carries on.
	 */
	private void stopRospecs() throws Exception {
		GET_ROSPECS getRospecs = new GET_ROSPECS();
		getRospecs.setMessageID(new UnsignedInteger(0));
		GET_ROSPECS_RESPONSE getRospecsResponse = (GET_ROSPECS_RESPONSE)connector.transact(getRospecs, transactionTimeout);
		if (debugLlrp) log.info("stopRospecs getROSpec: " + getRospecs.toXMLString());
		if (debugLlrp) log.info("stopRospecs response to getROSpec: " + getRospecsResponse.toXMLString());
		verifyResponse(getRospecsResponse);
		for (ROSpec rospec : getRospecsResponse.getROSpecList()) {
			int state = rospec.getCurrentState().intValue();
			if (state==2) { // active
				STOP_ROSPEC msg = (STOP_ROSPEC)LLRPUtil.stopROSpec(ROSPEC_ID);
				STOP_ROSPEC_RESPONSE response = (STOP_ROSPEC_RESPONSE)connector.transact(msg, transactionTimeout);
				if (debugLlrp) log.info("stopRospecs stopROSpec: " + msg.toXMLString());
				if (debugLlrp) log.info("stopRospecs response to stopROSpec: " + response.toXMLString());
				verifyResponse(response);
			}
		}
	}
	
    /**
     * Each call builds a new connector, replacing the field, with the given listener for
     * asynchronous messages. On failure that connector is disconnected, and the exception is
     * rethrown only when rethrowInitExceptions is set.
     */
    private boolean internalConnect(LLRPEndpoint listener) throws LLRPConnectionAttemptFailedException {
    	connector = new LLRPConnector(listener, ip);
        try {
			connector.connect();
			return true;
		} catch (LLRPConnectionAttemptFailedException e) {
			log.error("internalConnect() error: " + e.getMessage());
			if (log.isDebugEnabled()) log.error("",e);
			connector.disconnect();
			if (rethrowInitExceptions) throw e;
			return false;
		}
	}

	/**
	 * Called on the connector's side; while not connected it turns the error into a
	 * RuntimeException wrapping an IOException.
	 */
	public void errorOccured(String arg0) {
		log.warn("errorOccured() error occured: " + arg0);
		if (! connected) throw new RuntimeException(new IOException("Unable to connect to IP " + ip));
	}

	/**
	 * Every message refreshes lastKeepAlive. KEEPALIVE messages stop there. In synchronous mode, a
	 * report is only stored for read() to pick up. In autonomous mode, it is also processed and
	 * delivered at once.
	 */
	public void messageReceived(LLRPMessage message) {
		if (debug) log.info("ImpinjSpeedway.messageReceived() asynch message receive type: " + message.getName());
		lastKeepAlive = new Date();
		if (debugLlrp) try {
			log.info("messageReceived msg: " + message.toXMLString());
		} catch (InvalidLLRPMessageException e1) {
			e1.printStackTrace();
		}
		if ("KEEPALIVE".equals(message.getName())) {
			lastKeepAlive = new Date();
			return;
		} else if ("READER_EVENT_NOTIFICATION".equals(message.getName())) {
			READER_EVENT_NOTIFICATION event = (READER_EVENT_NOTIFICATION)message;
			log.info("messageReceived event: " + LLRPUtil.printEvent(event));
		}
		if (autonomous) {
			// In autonomous mode each report is pushed straight to subscribers: every subscriber
			// gets each tag in onRead, antenna by antenna. Exceptions are only printed, so they never
			// reach the connector's thread.
			try {
				if ("RO_ACCESS_REPORT".equals(message.getName())) {
					// The report is stored first because processReport reads it from the field.
					report = (RO_ACCESS_REPORT) message;
					List<TagData> eventList = new ArrayList<TagData>();
					processReport(eventList, ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX1), 0));
					if (debug) log.info("messageReceived(). tags received.");
					// Tags are grouped by antenna port. Each subscriber in the snapshot gets every
					// tag through onRead. Antenna order follows HashMap iteration and is not
					// fixed.
					Map<Integer, List<TagData>> tagsByAntenna = organizeTagList(eventList);
					for (RFIDDeviceCallback callback : getSubscribersScreenshot()) {
						for (Integer antennaPort : tagsByAntenna.keySet()) {
							List<TagData> tags = tagsByAntenna.get(antennaPort);
							for (TagDataX tag : toTagDataX(tags))
								callback.onRead(this, tag);
						}
					}
				} else if ("ERROR_MESSAGE".equals(message.getName())) {
					try {
						log.info("ImpinjSpeedway.messageReceived() error message receive: " + message.toXMLString());
					} catch (InvalidLLRPMessageException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if ("RO_ACCESS_REPORT".equals(message.getName())) {
				report = (RO_ACCESS_REPORT) message;
			} else if ("ERROR_MESSAGE".equals(message.getName())) {
				try {
					log.info("ImpinjSpeedway.messageReceived() error message receive: " + message.toXMLString());
				} catch (InvalidLLRPMessageException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setGPO(int line, boolean high) {
		try {
			SET_READER_CONFIG config = (SET_READER_CONFIG)LLRPUtil.configGPO(line, high);
			LLRPMessage response = connector.transact(config, transactionTimeout);
			if (debugLlrp) log.info("stopRospecs stopROSpec: " + config.toXMLString());
			if (debugLlrp) log.info("stopRospecs response to stopROSpec: " + response.toXMLString());
			verifyResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	

	@Override
	public void setGPO(int value) {
		try {
			SET_READER_CONFIG config = (SET_READER_CONFIG)LLRPUtil.configGPO(value+1, gpio);
			LLRPMessage response = connector.transact(config, transactionTimeout);
			if (debugLlrp) log.info("stopRospecs stopROSpec: " + config.toXMLString());
			if (debugLlrp) log.info("stopRospecs response to stopROSpec: " + response.toXMLString());
			verifyResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public void resetOutput() {
		setGPO(1, false);
		setGPO(2, false);
		setGPO(3, false);
		setGPO(4, false);
	}
	
	
	/**
	 * -1 means no fixed index was set, so the index is derived from the read power; setPower
	 * replaces -1 with a translated index. With no read power either, Integer.MIN_VALUE leaves the
	 * reader's own RF settings.
	 */
	private int getPowerIndexReal() {
		if (transmitPowerIndex!=-1) {
			return transmitPowerIndex;
		} else {
			BigDecimal power = getReadPower();
			return power == null ? Integer.MIN_VALUE : translatePowerToReader(power).intValue();
		}
	}

	/**
	 * A fixed index wins; otherwise the current sensitivity is translated to a reader index.
	 */
	private int getSensitivityIndexReal() {
		if (sensitivityIndex!=-1) {
			return sensitivityIndex;			
		} else {
			return translateSensitivityToReader(getSensitivity()).intValue();
		}
	}

	@Override
	protected boolean internalWriteEPC(byte[] epc, byte[] newEpc) {
		throw new RuntimeException();
	}
	@Override
	protected boolean internalWriteTagData(String tag, byte[] data) {
		throw new RuntimeException();
	}

	@Override
	public BigDecimal getReadPower() {
		BigDecimal readPower=null;
		try {
			readPower = (BigDecimal)getParameter(ReaderParam.RF_READ_POWER);
		} catch (ParamException e) {
			e.printStackTrace();
		}
		if (readPower!=null) return readPower;
		return translatePowerFromReader(new BigDecimal(transmitPowerIndex));
	}

	@Override
	public void setPower(BigDecimal power) {
		transmitPowerIndex = translatePowerToReader(power).intValue();
	}
	
	@Override
	public BigDecimal getSensitivity() {
		BigDecimal sensitivity=null;
		try {
			sensitivity = (BigDecimal)getParameter(ReaderParam.RF_SENSITIVITY);
		} catch (ParamException e) {
			e.printStackTrace();
		}
		if (sensitivity!=null) return sensitivity;
		return translateSensitivityFromReader(new BigDecimal(sensitivityIndex));
	}

	protected BigDecimal translateSensitivityToReader(BigDecimal sensitivity) {
		return ImpinjUtil.translateSensitivityToReader(sensitivity, log);
	}
	
	protected BigDecimal translateSensitivityFromReader(BigDecimal sensitivity) {
		return ImpinjUtil.translateSensitivityFromReader(sensitivity, log);
	}

	@Override
	protected BigDecimal translatePowerToReader(BigDecimal dbms) {
		return ImpinjUtil.translatePowerToReader(dbms, log);
	}

	@Override
	protected BigDecimal translatePowerFromReader(BigDecimal dbms) {
		return ImpinjUtil.translatePowerFromReader(dbms, log);
	}

	@Override
	protected Collection<? extends EpcGen2Configuration.Filter> getReaderFilters() {
		return readerFilters;
	}

	protected void notifyParamChange(Param param) {
		
	}
	
	private double calcPhaseDeg(UnsignedShort phaseValue) {
		return ImpinjUtil.calcPhaseDeg(phaseValue);
	}
	
	private double calcDopplerFrequency(SignedShort dopplerValue) {
		return ImpinjUtil.calcDopplerFrequency(dopplerValue);
	}

	/**
	 * Groups reads by their ANTENNA_PORT value, keeping each antenna's reads in report order.
	 */
	private Map<Integer, List<TagData>> organizeTagList(List<TagData> eventList) {
		Map<Integer, List<TagData>> m = new HashMap<Integer, List<TagData>>();
		for (TagData td : eventList) {
			List<TagData> l = m.get(td.getDataForId(TagDataValueId.ANTENNA_PORT));
			if (l==null){
				l = new ArrayList<TagData>();
				m.put((Integer) td.getDataForId(TagDataValueId.ANTENNA_PORT), l);
			}
			l.add(td);
		}
		return m;
	}

	/**
	 * Each call returns a new engine with fixed model and manufacturer strings.
	 */
	public RFEngine getRFEngine() {
		return new RFEngine() { 
			@Override
			public String getModel() { return "Speedway Revolution"; }
			public String getManufacturer() { return "Impinj"; }
		};
	}
}
