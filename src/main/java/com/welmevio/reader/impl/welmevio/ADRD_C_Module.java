/*
 * Drives an RFID reader module over a serial link through an IndyPlatform object, and turns its
 * inventory packets into tag reads for subscribers. onInit loads configuration and declares
 * parameters and ranges. init builds the platform from a configured class, opens the serial
 * transport and writes startup registers. startReading enables the configured antennas and starts
 * RF. Parameter changes reach the hardware through notifyParamChange and the set*Real methods,
 * which write firmware registers only while a platform exists. Packets arrive through
 * notify(IndyPacket), while errors arrive through notifyError; during reading an error schedules a
 * close-and-restart, and the flags inited, autonomous and stoppingReading coordinate these paths.
 */
package com.welmevio.reader.impl.welmevio;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.impinj.indy.IndyException;
import com.welmevio.impinj.indy.IndyOperationException;
import com.welmevio.impinj.indy.IndyPlatform;
import com.welmevio.impinj.indy.IndyPlatformInfo;
import com.welmevio.impinj.indy.IndySerialTransport;
import com.welmevio.impinj.indy.IndyUtil;
import com.welmevio.impinj.indy.pck.IndyPacket;
import com.welmevio.impinj.indy.pck.IndyRFID_18K6C_INVENTORY;
import com.welmevio.impinj.indy.pck.IndyRFID_CARRIER_INFO;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.reader.impl.RFIDReaderSupport;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.protocol.EpcGen2.BLF;
import com.welmevio.spec.protocol.EpcGen2.ENCODING;
import com.welmevio.spec.protocol.EpcGen2.Q;
import com.welmevio.spec.protocol.EpcGen2.REGION;
import com.welmevio.spec.protocol.EpcGen2.SESSION;
import com.welmevio.spec.protocol.EpcGen2.TARGET;
import com.welmevio.spec.protocol.EpcGen2.TARI;
import com.welmevio.spec.protocol.EpcGen2Configuration.Filter;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.reader.RFEngine;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDDeviceCallback.Event.EventType;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ReaderUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.EnumUtil;
import net.ihg.util.ExceptionUtil;
import net.ihg.util.GenericVersion;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Reader module for ADRD-C devices built on the Indy platform
 * 
 */
public class ADRD_C_Module extends RFIDReaderSupport implements IndyPlatform.IndyPacketListener ,IndyPlatform.IndyTransportListener {
	
	/**
	 * Shared by every instance of this module; all messages carry the same tag.
	 */
	protected static ClassLog log = ClassLogFactory.getLog("[ADRD_C]");
	
	/** Current module region */
	private REGION region;
	
	/**
	 * Carrier frequency computed from the last carrier-info packet for the current region. It is
	 * copied into every tag read and stays 0 until such a packet arrives.
	 */
	private int freq;
	
	/** Has been this reader inited ? */
	private boolean inited = false;
	
	/**
	 * Owned by this module: created in init, shut down before a replacement is opened, and shut
	 * down and cleared in close.
	 */
	private IndySerialTransport transport;
	
	/** Indy API internal platform */
	private IndyPlatform internal;
	
	/** Class name of the Indy platform implementation */
	private String modelClass;
	
	// runtime iVars
	private boolean stoppingReading;
	/**
	 * True after startReading succeeds, until stopReading, or until a command-end packet arrives
	 * while the last command was START_AUTONOMOUS_READING. It is copied into each read's asynch
	 * flag and decides whether notifyError restarts reading.
	 */
	private boolean autonomous;
	/** Sequential reading? */
	private boolean sequential;
	private Filter epcGen2Filter;
	/** Whether or not to enable the read antenna impedance check (disconnection) */
	private boolean enableAntennaCheck;
	/** DC resistance max. value for the antenna check */
	private int antennaCheckDCResistance;
	/**
	 * Reused for every read. notifyListeners resets and fills it while holding its lock, so two
	 * reads cannot mix their fields.
	 */
	private final TagDataXBuilder builder = new TagDataXBuilder();
		
	/**
	 * Reads configuration before any connection is made, using defaults for missing keys (for
	 * example, no "baudrate" key gives 921600), and declares the parameters and ranges that the
	 * rest of the class reads back.
	 */
	@Override
	public void onInit() {
		super.onInit();
		
		final ConfigurationHelper ch = getConfigurationHelper();
		
		// mandatory module initial settings...
		region = EpcGen2.regionFromString(ch.getString("region"), REGION.ETSI);
		version = ch.getString("version", "");
		model = ch.getString("model", "");
		// init turns this name into the platform object and casts it to IndyPlatform, so it must
		// name a class of that type.
		modelClass = ch.getString("modelClass", "com.welmevio.impinj.indy.IndyOEM");
		int baudrate = ch.getInt("baudrate",921600);
		enableAntennaCheck = ch.getBoolean("enableAntennaCheck", false);
		// Reaches the firmware only when enableAntennaCheck is true; otherwise init writes 0xFFFFF
		// to the same register.
		antennaCheckDCResistance = ch.getInt("antennaCheckDCResistance",100);
		
		// update the params...
		try {
			// declare some params we know the Indy reader already supports...
			
			setParameter(ReaderParam.DATA_GPIO_BIDIRECTIONAL, false, true);
			setParameter(ReaderParam.DATA_IP_ADDRESS, getIP(), true);
			setParameter(ReaderParam.RF_REGION, region, true);
			setParameter(ReaderParam.DATA_GPIO_NUMBER, 2, true);
			setParameter(ReaderParam.DATA_GPO_NUMBER, 2, true);
			setParameter(ReaderParam.DATA_GPI_NUMBER, 0, true);
			setParameter(ReaderParam.DATA_GPIO_BIDIRECTIONAL, true, true);
			setParameter(ReaderParam.RF_PORT_NUMBER, 2, true);
			setParameter(ReaderParam.RF_ASYNCH_ONTIME, 600, true);
			setParameter(ReaderParam.RF_ASYNCH_OFFTIME, 0, true);
			// Stored as a parameter because init reads the baud rate back from
			// DATA_MODULE_BAUDRATE, not from this local variable.
			setParameter(ReaderParam.DATA_MODULE_BAUDRATE, baudrate, true);
		
			// A sensitivity that is already configured is kept; only a missing one gets the
			// default.
			if(getParameter(ReaderParam.RF_SENSITIVITY)==null) {
				// if the sensitivity is not set, initialize it to -80...
				setParameter(ReaderParam.RF_SENSITIVITY, new BigDecimal("-80"), true);
			}
			
			setParameter(ReaderParam.RF_SENSITIVITY_MAX, IndyUtil.MAX_SENSITIVITY, true);
			setParameter(ReaderParam.RF_SENSITIVITY_MIN, IndyUtil.MIN_SENSITIVITY, true);
			// These limits must be set before the addParamRange calls below, which read
			// RF_POWER_MIN and RF_POWER_MAX back from the parameters.
			setParameter(ReaderParam.RF_POWER_MAX, IndyUtil.getMaxAllowedPower(), true);
			setParameter(ReaderParam.RF_POWER_MIN, IndyUtil.POWER_MIN, true);
		
			// declare params ranges...
			addParamRange(ReaderParam.RF_READ_POWER, new ParamRangeSupport(ReaderParam.RF_READ_POWER, (BigDecimal)getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)getParameter(ReaderParam.RF_POWER_MAX), false, null));
			addParamRange(ReaderParam.RF_WRITE_POWER, new ParamRangeSupport(ReaderParam.RF_WRITE_POWER, (BigDecimal)getParameter(ReaderParam.RF_POWER_MIN), (BigDecimal)getParameter(ReaderParam.RF_POWER_MAX), false, null));
			// The on-time default of 600 and the off-time default of 0 set above fall inside these
			// ranges (0..5000 and 0..10000).
			addParamRange(ReaderParam.RF_ASYNCH_OFFTIME, new ParamRangeSupport(ReaderParam.RF_ASYNCH_OFFTIME, 0, 10000, false, null));
			addParamRange(ReaderParam.RF_ASYNCH_ONTIME, new ParamRangeSupport(ReaderParam.RF_ASYNCH_ONTIME, 0, 5000, false, null));
		} catch(ParamException e) {
			// onInit cannot throw checked exceptions, so a ParamException is wrapped.
			throw new RuntimeException(e);	// should not really happen...
		}
	}
	
	/**
	 * Returns null before init and after close.
	 */
	public IndyPlatform getIndy() {
		return internal;
	}

	/**
	 * Starts the reader module, by opening communications
	 */
	@Override
	public synchronized boolean init() throws Exception {
		// If the superclass refuses, init ends with false. A second call after a success returns
		// true without touching the hardware.
		if(!super.init())
			return false;
		if(inited)
			return true;
		
		boolean errorCondition = false;
		try {
			if(debug || log.isDebugEnabled())
				log.debug("Reader["+ip+"] Establishing connection...");
			
			// The platform and transport are created only when no platform exists. If an earlier
			// attempt failed after internal was set and close was not called, a retry reuses that
			// platform.
			if(internal==null) {
				internal = (IndyPlatform)ClassFactoryUtil.getObject(modelClass);
				internal.registerListener(this);
				// The transport listener is notify(byte[],boolean), which dumps raw traffic to
				// standard output.
				if(debugTransport)
					internal.registerTransportListener(this);
				
				// close current transport if exists
				if(transport!=null)
					transport.shutdown();
				
				// The baud rate comes from the parameter stored in onInit. The field ip is passed
				// to the serial transport together with it.
				int baudrate = (Integer)getParameter(ReaderParam.DATA_MODULE_BAUDRATE);
				transport = new IndySerialTransport(ip, baudrate);
				transport.open();
				internal.setTransport(transport);
				
				// initialize runs only after setTransport, so the platform has a link to talk
				// over.
				internal.initialize();
			}
			
			// Cached in fVersion, which getVersion returns from then on without reconnecting.
			fVersion = internal.getFirmwareVersion();
			
			// now get HW, Software versions and display them
			IndyPlatformInfo info = internal.getInfo();
			byte serial[] = internal.getSerial();
			
			if(log.isDebugEnabled()) {
				log.debug("Reader["+ip+"] Hardware: "+info.getChip()+". Software version: "+
						fVersion.getCompleteVersion()+" Serial: "+HexStringX.printHex(serial));
			}
			
			// configure inventory registers
			if(enableAntennaCheck)
				internal.writeFWRegister(0x0b12, antennaCheckDCResistance); 	//check the antenna resistance
			else
				internal.writeFWRegister(0x0b12, 0xFFFFF);	// do not check the antenna resistance
			
			// disable Indy masks 
			for(int i=0; i<8; i++) {
				// Each index value 0..7 is written to 0x0800, followed by 0 to 0x0801. This is the
				// same index/disable pair that setFilterReal writes.
				internal.writeFWRegister(0x0800, i);
				internal.writeFWRegister(0x0801, 0);
			}
			
			// try setting configured params to the reader...
			applyParams(true);
			
			// Runs only after applyParams has finished writing the stored parameters.
			IndyUtil.printHardwareOOptions(internal, log);
			
			// initialize local GPO values
			lastGPO = new boolean[] {false,false};
			
			// ok
			inited = true;
		} catch (Exception e) {
			errorCondition = true;
			
			// register an event...
			AdvanNetUtil.getStatus().addMessage(
					AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_READER_ERROR, "Error starting reader at ip "+getIP()+". Message: "+e.getMessage()), 0L);
			
			e.printStackTrace();
			
			log.error("Exception("+e.getMessage()+") during init process at direction "+ip);
			if(log.isDebugEnabled()) {
				log.debug("Exception("+e.getMessage()+") during init process at direction "+ip, e);
			}
			
			// Rethrown after reporting, so inited stays false and callers see the failure.
			throw e;
		}
		
		// Always true here, because any failure above has already thrown.
		return inited;
	}
	
	/**
	 * Checks the configured GPIO counts and configures the GPOs
	 * at the hardware level accordingly
	 * @throws IndyException
	 * @throws ParamException
	 */
	protected void initGPIO() throws IndyException, ParamException {
		
		// Example with the onInit values: 2 GPOs + 0 GPIs = 2 GPIOs, so the check passes. Any
		// mismatch throws code 1536 before the hardware is touched.
		final int gposNo = (Integer)getParameter(ReaderParam.DATA_GPO_NUMBER);
		final int gpisNo = (Integer)getParameter(ReaderParam.DATA_GPI_NUMBER);
		final int all = (Integer)getParameter(ReaderParam.DATA_GPIO_NUMBER);
		
		if(gposNo+gpisNo!=all)
			throw new IndyException(1536); // not all pins are assigned
		
		// OK, constraints checked... do initialize GPOs at the HW-level
		IndyUtil.configureGPIOs(internal, gposNo);
	}
	
	@Override
	public synchronized boolean startReading() throws Exception {
		try {
			// Each failure path calls close first, so the next attempt starts with a new platform
			// and transport.
			if(!isInited()) {
				try {
					init();
				} catch(IndyException e) { // indy exception, try to close
					close();
					
					if(log.isDebugEnabled()) {
						log.debug("startReading() IndyException unable to start autonomous reading. Reader["+ip+"] not inited", e);
					}
					
					throw e; // rethrow
				} catch(IOException e) { // indy comm exception, try to close
					close();
					
					if(log.isDebugEnabled()) {
						log.debug("startReading() IOException unable to start autonomous reading. Reader["+ip+"] not inited", e);
					}
					
					throw e;
				} catch(Exception e) {
					close();
					
					if(log.isDebugEnabled()) {
						log.debug("startReading() Exception unable to start autonomous reading. Reader not inited", e);
					}
					
					// register an event that should warn about the uninitialized nature of this reader...
					AdvanNetUtil.getStatus().addMessage(
							AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR, "Unknown error caught starting reader at ip "+getIP()+". Message: "+e.getMessage()), 0L);
					
					// An IOException found by ExceptionUtil.getCause is rethrown as it is.
					// Otherwise the caller gets a RuntimeException naming the model and ip.
					IOException ioex = ExceptionUtil.getCause(e, IOException.class);
					if(ioex!=null)
						throw ioex;
					else
						throw new RuntimeException("AdvanReader["+getModel()+"] reader at ip: "+ip+" not inited properly.");
				}
			}
			
			final int[] antennas = (int[])getParameter(ReaderParam.INV_ANTENNAS);
			// With no antenna configured, reading never starts and no antenna register is changed.
			if(antennas==null || antennas.length==0)
				throw new Exception(ReaderUtil.NO_ANTENNA_CONFIGURED);
			
			// first disable all, then only enable those defined
			for(int i=0; i<16; i++) {
				boolean found = false;
				for(int a : antennas)
					if(i==(a-1)) {
						found = true;
						IndyUtil.configureAntenna(internal, debug, i, i, true, 210, 200, 20);
						break; // inner loop...
					}
				if(!found) // disable antenna
					IndyUtil.configureAntenna(internal, debug, i, 0, false, 300, 200, 20);
			}
			
			// Both mux ports fall back to 0. They are copied into every tag read built in
			// notifyListeners.
			muxPort = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX1), 0);
			muxPort2 = ObjectHelper.figureOutInteger(getParameter(ReaderParam.TAG_OP_MUX2), 0);
			if(muxPort==null)
				muxPort = 0;
			if(muxPort2==null)
				muxPort2 = 0;
			
			// configure inventory diagnostics
			IndyUtil.configureInvDiags(internal, false, true, true, true, 
				true, false, false, false, false, true);
			
			// disable Indy mask
			internal.writeFWRegister(0x0800, 0);
			internal.writeFWRegister(0x0801, 0);
			
			internal.writeFWRegister(0x0700, 0xFFFF);
			internal.writeFWRegister(0x0901, 0x4000);
			internal.writeFWRegister(0x0911, 0x0000);
			
			// start reading right away...
			internal.startRF();
			
			// notify checks this value to clear autonomous on command end, and notifyError logs
			// it.
			lastInternalCommand = "START_AUTONOMOUS_READING";
			
			// Set only after startRF returns; if startRF throws, autonomous keeps its previous
			// value.
			autonomous = true;
			
			return true;
		} catch(IndyException e) {
			if(log.isDebugEnabled()) {
				log.debug("startReading() error starting autonomous reading mode: "+e.getMessage(), e);
			}
			
			throw e;
		}
	}
	
	@Override
	public synchronized void stopReading() {
		// Does nothing unless the reader is inited and reading.
		if(!inited || !autonomous)
			return;
		
		// While this flag is true, handleError skips its restart. The finally block clears it even
		// if cancelRF fails.
		stoppingReading = true;
		
		try {
			if(log.isDebugEnabled())
				log.debug("Reader["+ip+"] Stopping autonomous mode...");
				
			lastInternalCommand = "STOP_AUTONOMOUS_READING";
			internal.cancelRF(false);
			
			if(debug)
				log.info("Reader["+ip+"] Autonomous mode stopped.");
			
			autonomous = false;
			
		} catch (IndyException e) {
			log.error("Reader["+ip+"] error stopping autonomous mode.", e);
			// stopReading declares no checked exceptions, so the error is wrapped. autonomous
			// stays true on this path.
			throw new RuntimeException(e);
		} finally {
			stoppingReading = false;
		}
	}
	
	/**
	 * Closes the connection with the reader
	 */
	@Override
	public synchronized boolean close() {
		try {
			// The cleanup also runs when only internal is set, so a platform left over from a
			// failed init is destroyed too.
			if(isInited() || internal!=null) {
				inited = false;
				
				if(internal!=null) {
					// The platform is destroyed and cleared while holding its lock.
					synchronized (internal) {
						internal.destroy();
						lastInternalCommand = "CLOSE_READER";
						internal = null;
					}
					
					if(transport!=null) {
						// The transport is shut down only after the platform that used it has been
						// destroyed.
						transport.shutdown();
						transport = null;
					}
					
					if(debug)
						log.info("Reader["+ip+"] Connection closed.");
				}
			}
		} catch(Exception e) {
			// Errors are only logged, so super.close always runs.
			log.error("Reader["+ip+"] error closing connection.", e);
		}
			
		return super.close();
	}
	
	/**
	 * Returns the firmware version, temporarily initing the reader
	 * if it was not inited yet
	 */
	@Override
	public GenericVersion getVersion() {
		// Returns the cached version if there is one. Otherwise it connects, and the finally block
		// closes again only if the reader was not inited before, so an open reader stays open.
		if(fVersion!=null)
			return fVersion;
		
		boolean wasInited = isInited();
		try {
			if(!wasInited)
				makeSureIsInited();
			return fVersion;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(),e);
		} finally {
			if(!wasInited)
				close();
		}
	}
	
	/**
	 * Tries to make sure the reader is inited
	 * @throws Exception
	 */
	protected void makeSureIsInited() throws Exception {
		if(!isInited()) {
			try {
				init();
			} catch(Exception e) {
				// An IOException found in the failure is rethrown as it is; any other failure
				// becomes a RuntimeException naming the model and ip.
				IOException ioex = ExceptionUtil.getCause(e, IOException.class);
				if(ioex!=null)
					throw ioex;
				else
					throw new RuntimeException("AdvanReader-c["+getModel()+"] reader at ip: "+ip+" not inited properly.");
			}
		}
	}
	
	/**
	 * Gets triggered when a parameter is changed; applies it to the reader if connected
	 *
	 * @param param
	 * @param privileged
	 */
	@Override
	protected void notifyParamChange(ReaderParam param, boolean privileged) {
		// With no platform, only the superclass is notified; nothing reaches the hardware until a
		// platform exists.
		if(internal==null) {
			super.notifyParamChange(param, privileged);
			
			if(debug && log.isDebugEnabled())
				log.debug("Reader["+getIP()+"] is not inited. Unable to set parameter: "+param);
			return;
		}
		
		try {
			if(ReaderParam.GEN2_FILTER.equals(param)) {
				Filter f = (Filter)getParameter(param);
				setFilterReal(f);
			} else if(ReaderParam.GEN2_SESSION.equals(param)) {
				EpcGen2.SESSION s = (EpcGen2.SESSION)getParameter(param);
				// For each Gen2 setting, a missing value is replaced by the matching
				// EpcGen2.Defaults entry before it is written.
				if(s==null)
					s = EpcGen2.Defaults.session;
				setSessionReal(s);
				
			} else if(ReaderParam.GEN2_TARGET.equals(param)) {
				EpcGen2.TARGET t = (EpcGen2.TARGET)getParameter(param);
				if(t==null)
					t = EpcGen2.Defaults.target;
				setTargetReal(t);
				
			} else if(ReaderParam.GEN2_ENCODING.equals(param)) {
				EpcGen2.ENCODING e = (EpcGen2.ENCODING)getParameter(param);
				if(e==null)
					e = EpcGen2.Defaults.encoding;
				setEncodingReal(e);
				
			} else if(ReaderParam.GEN2_TARI.equals(param)) {
				EpcGen2.TARI t = (EpcGen2.TARI)getParameter(param);
				if(t==null)
					t = EpcGen2.Defaults.tari;
				setTariReal(t);
				
			} else if(ReaderParam.GEN2_BLF.equals(param)) {
				EpcGen2.BLF t = (EpcGen2.BLF)getParameter(param);
				if(t==null)
					t = EpcGen2.Defaults.blf;
				setBLFReal(t);
				
			} else if(ReaderParam.GEN2_Q.equals(param)) {
				EpcGen2.Q q = (EpcGen2.Q)getParameter(param);
				if(q==null)
					q = EpcGen2.Defaults.defaultQ;
				setQReal(q);
				
			} else if(ReaderParam.RF_REGION.equals(param)) {
				EpcGen2.REGION r = (EpcGen2.REGION)getParameter(param);
				if(r==null)
					r = EpcGen2.Defaults.region;
				// setRegionReal also updates the region field, which notify uses to turn carrier
				// channels into frequencies.
				setRegionReal(r);
				
			} else if(ReaderParam.RF_ASYNCH_ONTIME.equals(param) || ReaderParam.RF_ASYNCH_OFFTIME.equals(param)) {
				// On and off times are accepted, but no register is written for them.
				;
			} else if(ReaderParam.RF_READ_POWER.equals(param)) {
				// Read power is the only power setting applied to the hardware.
				setPower((BigDecimal)getParameter(param));
			
			} else if(ReaderParam.RF_WRITE_POWER.equals(param)) {
				// not supported, log it at most every 10 minutes
				if(LogUtil.shouldLogWithFrequency(getClass().getName()+".RF_WRITE_POWER", 600000))
					log.info("Param not supported: "+param);
				
			} else {
				// ignore
			}
		} catch (IndyException e) {
			// The method declares no checked exceptions, so hardware and parameter errors are
			// wrapped.
			throw new RuntimeException(e);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
	}

	protected void setFilterReal(Filter f) throws IndyException {
		if(internal!=null) {
			
			// A null or inactive filter, or one with a zero mask length, writes index 0 and then 0
			// to the following register.
			if(f==null || !f.active || f.maskLength==0) { // deactivated
				
				for(int i=0; i<1; i++) {
					internal.writeFWRegister(0x0800+i, i); // index
					internal.writeFWRegister((0x0800+i)+1, 0); // disable
				}
			
			} else {
				
				internal.writeFWRegister(0x0800, 0);
				
				// bit flag to write
				int value = 0;
				// Sets bits 4, 3 and 0, which gives 0x19 (25).
				value = (1<<4) | (1<<3) | (1<<0);
				
				internal.writeFWRegister(0x0801, value);
				
				// set memory bank to be in mask
				if(EpcGen2.BANK.RESERVED.equals(f.bank)) {
					value = 0;
				} else if(EpcGen2.BANK.EPC.equals(f.bank)) {
					value = 1;
				} else if(EpcGen2.BANK.TID.equals(f.bank)) {
					value = 2;
				} else if(EpcGen2.BANK.USER.equals(f.bank)) {
					value = 3;
				} else {
					throw new IndyException(514, "Bank: "+f.bank+" not supported.");
				}
				internal.writeFWRegister(0x0802, value);	// memory bank
				// The pointer goes to 0x0803, between the bank and mask-length registers.
				internal.writeFWRegister((0x0802+1), f.pointer);	 // pointer
				internal.writeFWRegister(0x0804, f.maskLength);	// mask length
				
				// mask registers 0x0805..0x080C: 0x0805 = mask[0..4], 0x0806 = mask[4..8]...
				// read 4 bytes at a time and write it to the match registers to EPC mask
				// 4 bytes coded in 1 register
				byte[] bb = ByteUtil.copy(f.mask, 0, 4, true);
				internal.writeFWRegister(0x0805, ByteUtil.getInt(bb, 0, true));
				if(f.mask.length>4) {
					bb = ByteUtil.copy(f.mask, 4, 4, true);
					internal.writeFWRegister(0x0806, ByteUtil.getInt(bb, 0, true));
					if(f.mask.length>8) {
						bb = ByteUtil.copy(f.mask, 8, 4, true);
						internal.writeFWRegister(0x0807, ByteUtil.getInt(bb, 0, true));
						if(f.mask.length>12) {
							bb = ByteUtil.copy(f.mask, 12, 4, true);
							internal.writeFWRegister(0x0808, ByteUtil.getInt(bb, 0, true));
							if(f.mask.length>16) {
								bb = ByteUtil.copy(f.mask, 16, 4, true);
								internal.writeFWRegister(0x0809, ByteUtil.getInt(bb, 0, true));
								if(f.mask.length>20) {
									bb = ByteUtil.copy(f.mask, 20, 4, true);
									internal.writeFWRegister(0x080A, ByteUtil.getInt(bb, 0, true));
									if(f.mask.length>24) {
										bb = ByteUtil.copy(f.mask, 24, 4, true);
										internal.writeFWRegister(0x080B, ByteUtil.getInt(bb, 0, true));
										if(f.mask.length>28) {
											bb = ByteUtil.copy(f.mask, 28, 4, true);
											internal.writeFWRegister(0x080C, ByteUtil.getInt(bb, 0, true));
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	protected void setSessionReal(SESSION s) throws IndyException {
		if(internal!=null) {
			// Read-modify-write: the session occupies bits 5..6 of 0x0900, and the other bits
			// (including the target bit 4) are kept. Example: 0x0010 with session 2 gives 0x0010 |
			// 0x40 = 0x0050.
			int value =  internal.readFWRegister(0x0900);
			
			int session = IndyUtil.translateEPCgen2Session(s);
			
			value &= ~(0x03<<5);
			value |= (session<<5);
			internal.writeFWRegister(0x0900, value);
		}
	}
	
	protected EpcGen2.SESSION getSessionReal() throws IndyException {
		// Every getter throws code 1281 when there is no platform, unlike the setters, which
		// silently do nothing.
		if(internal==null)
			throw new IndyException(1281);
		
		int value = internal.readFWRegister(0x0900);
		
		value = (value>>5) & 0x03;
		
		return IndyUtil.translateEPCgen2Session(value);
	}
	
	protected void setTargetReal(TARGET t) throws IndyException {
		if(internal!=null) {
			int value = internal.readFWRegister(0x0900);
			
			int target = IndyUtil.translateEPCgen2Target(t);
			
			// The target is bit 4 of the same register as the session, so it is also
			// read-modify-write.
			value &= ~(1<<4);
			value |= (target<<4);
			internal.writeFWRegister(0x0900, value);
		}
	}
	
	protected EpcGen2.TARGET getTargetReal() throws IndyException {
		if(internal==null)
			throw new IndyException(1281);
		
		int value = internal.readFWRegister(0x0900);
		
		value = (value>>4) & 1;
		
		return IndyUtil.translateEPCgen2Target(value);
	}
	
	protected void setBLFReal(BLF b) throws IndyException {
		if(internal!=null)  {
			int blf = IndyUtil.translateEPCgen2Blf(b);
			internal.writeFWRegister(0x0B6F, blf);
		}
	}
	
	protected EpcGen2.BLF getBLFReal() throws IndyException {
		if(internal==null)
			throw new IndyException(1281);
		
		int value = internal.readFWRegister(0x0B6F); 
		
		return IndyUtil.translateEPCgen2Blf(value);
	}
	
	protected void setRegionReal(REGION r) throws IndyException {
		if(internal!=null)  {
			int indyRegion = IndyUtil.translateEPCgen2Region(r); 
			// Written to OEM register 0x9d, while getRegionReal reads firmware register 0x0300.
			internal.writeOEMRegister(0x9d, indyRegion);
			
			region = r;
		}
	}
	
	protected EpcGen2.REGION getRegionReal() throws IndyException {
		if(internal==null)
			throw new IndyException(1281);
		
		int value = internal.readFWRegister(0x0300); 
		
		return IndyUtil.translateEPCgen2Region(value);
	}
	
	protected void setEncodingReal(ENCODING e) throws IndyException {
		if(internal!=null)  {
			int encoding = IndyUtil.translateEPCgen2Encoding(e);
			internal.writeFWRegister(0x0B6E, encoding);
		}
	}
	
	protected EpcGen2.ENCODING getEncodingReal() throws IndyException {
		if(internal==null)
			throw new IndyException(1281);
		
		int value = internal.readFWRegister(0x0B6E);
		
		return IndyUtil.translateEPCgen2Encoding(value);
	}
	
	protected void setTariReal(TARI t) throws IndyException {
		if(internal!=null) {
			int tari = IndyUtil.translateEPCgen2Tari(t);
			internal.writeFWRegister(0x0B68, tari);
		}
	}
	
	protected EpcGen2.TARI getTariReal() throws IndyException {
		if(internal==null)
			throw new IndyException(1281);
		
		int value = internal.readFWRegister(0x0B68);
		
		return IndyUtil.translateEPCgen2Tari(value);
	}
	
	protected void setQReal(Q q) throws IndyException {
		if(internal!=null) {
			// Dynamic mode writes type 1 and packs initial Q into bits 0..3, max Q into 4..7, min
			// Q into 8..11, the fraction into 12..13 and the integer multiplier into 14..18. With
			// these values: 0x7 + 0xF0 + 0x200 + (10<<14 = 0x28000) = 0x282F7.
			if(Q.Q_DYNAMIC.equals(q)) {
				internal.writeFWRegister(0x0902, 1); // write type = dynamic
				
				int initialQ = 0x7;
				int minQ = 0x2;
				int maxQ = 0xf;
				int tmultInt = 10;
				int tmultFrac = 0;
				
				// write parms...
				internal.writeFWRegister(0x0903, (
						(initialQ&(0xf)) | 
						((maxQ&(0x0f))<<4) | 
						((minQ&(0x0f))<<8) |
						((tmultInt&(0x1F))<<14) |
						((tmultFrac&(0x03))<<12)
						));
			} else {
				// A fixed Q writes type 0 and only the low 4 bits of its value. getQReal maps it
				// back by name, so a read-back of 4 gives Q_4.
				int value = q.getValue();
				internal.writeFWRegister(0x0902, 0);
				internal.writeFWRegister(0x0903, value&(0x0f));
			}
		}
	}
	
	protected EpcGen2.Q getQReal() throws IndyException {
		if(internal==null)
			throw new IndyException(1281);
		
		int value = internal.readFWRegister(0x0902);
		if(value==0) {
			value = internal.readFWRegister(0x0903);
			value = (value)&(0x0f);
			return EnumUtil.getEnumForString(EpcGen2.Q.class, "Q_"+value);
		} else if(value==1) {
			return EpcGen2.Q.Q_DYNAMIC;
		} else {
			// Any type value other than 0 or 1 throws code 515.
			throw new IndyException(515);
		}
	}
	
	public boolean[] getGPIAll() throws RFIDReaderException {
		try {
			// GPI failures are reported with code 23, as for the GPO methods.
			return IndyUtil.getGPI(internal);
		} catch(IndyException e) {
			String msg = "Reader-c["+ip+"] error getting GPI lines";
			throw new RFIDReaderException(msg, 23, e);
		}
	}
	
	@Override
	public void setGPO(int line, boolean high) throws RFIDReaderException {
		try {
			IndyUtil.setGPO(internal, line-1, high);
		} catch(IndyException e) {
			String msg = "Reader-c["+ip+"] error setting GPO line "+line+" to "+high;
			throw new RFIDReaderException(msg, 23, e);
		}
	}
	
	public void resetOutput() {
		try {
			// Drives four output lines low. A failure is only logged, so callers never see it.
			IndyUtil.setGPO(internal, new boolean[] {false,false,false,false});
		} catch(IndyException e) {
			String msg = "Reader-c["+ip+"] error clearing GPO lines";
			log.error(msg, e);
		}
	}
	
	public boolean isInited() {
		return inited;
	}
	
	@Override
	protected BigDecimal translatePowerToReader(BigDecimal dbms) {
		return null;
	}
	
	@Override
	protected BigDecimal translatePowerFromReader(BigDecimal dbms) {
		return null;
	}
	
	public void notify(IndyPacket packet) {
		// The arrival time is taken first so that handleRead can log the elapsed time when
		// debugPerformance is on.
		final long ts = System.currentTimeMillis();
		
		log.info("notify() packet["+packet.getType()+"]: "+HexStringX.printHex(packet.data, 0, packet.getLength()));
		
		if(IndyPacket.Type.RFID_PACKET_TYPE_COMMAND_END.equals(packet.getType())) {
			
			// A command end that follows START_AUTONOMOUS_READING clears autonomous. After that,
			// stopReading does nothing and notifyError no longer restarts reading.
			if("START_AUTONOMOUS_READING".equals(lastInternalCommand)) {
				autonomous = false;
			}
			
		} else if(IndyPacket.Type.RFID_PACKET_TYPE_18K6C_INVENTORY.equals(packet.getType())) {
			final IndyRFID_18K6C_INVENTORY inv = (IndyRFID_18K6C_INVENTORY)packet;
			
			if(!sequential) {
				handleRead(inv, ts);
			} else {
				throw new RuntimeException("NOT_IMPLEMENTED");
			}
			
		} else if(IndyPacket.Type.RFID_PACKET_TYPE_CARRIER_INFO.equals(packet.getType())) {
			final IndyRFID_CARRIER_INFO carrier = (IndyRFID_CARRIER_INFO)packet;
			
			try {
				// The frequency depends on the region current at the time. On failure, freq keeps
				// its previous value, and the warning is logged at most every 10 minutes.
				freq = IndyUtil.getFrequency(carrier.getChannel(), region);
			} catch (IndyException e) {
				// do nothing, just show warning every now and then
				if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"CW", 600000)) {
					log.error("Error getting current CW frequency", e);
				}
			}
		}
	}
	
	private void handleRead(IndyRFID_18K6C_INVENTORY inv, long now) {
		// Counts every read, whether or not the read later builds into a tag record.
		throughput.hit();
		
		// 0. log the tag if needed
		if(debug || debugPerformance) {
			log.info("tagRead() "+HexStringX.printHex(inv.getEPC())+" ["+inv.getAntenna()+","+muxPort+","+muxPort2+"] throughput: "+throughput.getThroughput());
		}
		
		if(debugPerformance)
			log.info("tagRead() ellapsed time: "+(System.currentTimeMillis()-now));
		
		// 1. notify the listeners of the inventory read
		notifyListeners(inv);
		
		// Every read is also printed to standard output, after the subscribers have been notified.
		System.out.println("EPC:"+HexStringX.printHex(inv.getEPC())+
				(inv.getTID()!=null?(" TID:"+HexStringX.printHex(inv.getTID())):"")+
				" antenna["+inv.getChannelIndex()+"]: "+inv.getAntenna());
	}
	
	private void notifyListeners(IndyRFID_18K6C_INVENTORY inv) {
		// The chip numbers the logical antennas from 0, so antenna i+1 of startReading() is i.
		final TagDataX data;
		synchronized (builder) {
			builder.reset();
			builder.setAntenna(inv.getAntenna() + 1);
			// A null mux port is treated as 0 and truncated to a byte.
			builder.setMux1((byte) (muxPort == null ? 0 : muxPort.intValue()));
			builder.setMux2((byte) (muxPort2 == null ? 0 : muxPort2.intValue()));
			builder.setRSSI((short) inv.getRssi());
			builder.setFreq(freq);
			builder.setTimestamp(System.currentTimeMillis());
			builder.setAsynch(autonomous);
			builder.setEPC(inv.getEPC());
			if (inv.getTID() != null)
				builder.setTID(inv.getTID());
			try {
				// If the builder rejects the data, the read is logged and dropped, and no
				// subscriber is called.
				data = builder.load(new DefaultTagDataX());
			} catch (TagDataException e) {
				log.error("Reader["+ip+"] tag read dropped: "+e.getMessage());
				return;
			}
		}
		// Subscribers are called outside the builder lock with the finished object, so a slow
		// callback does not delay the next read from being built.
		for (RFIDDeviceCallback sub : getSubscribersScreenshot())
			sub.onRead(this, data);
	}
	
	public void notifyError(IndyException ex) {
		// Operation errors also log their platform-specific code next to the general one.
		if(ex instanceof IndyOperationException) {
			IndyOperationException opex = (IndyOperationException)ex;
			
			log.info("Reader["+ip+"] received op error["+ex.getCode()+"::"+IndyUtil.printErrorInHex(ex.getCode())+"]: "+ex.getMessage());
			log.info("Reader["+ip+"] Indy error "+IndyUtil.printErrorInHex(opex.getIndyCode()) );
		} else {
			log.info("Reader["+ip+"] received error["+ex.getCode()+"::"+IndyUtil.printErrorInHex(ex.getCode())+"]: "+ex.getMessage());
		}
		
		log.error("Reader["+ip+"] lastInternalCommand: "+lastInternalCommand);
		
		// When not reading, errors are only logged: there is no status message and no restart.
		if(!autonomous) // not doing anything... leave...
			return;
		
		if(log.isDebugEnabled()) {
			log.debug("",ex);
		}
		
		AdvanNetUtil.getStatus().addMessage(
				AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_RUNTIME_ERROR, 
						"Reader["+getIP()+"] runtime error["+ex.getHexCode()+"]: "+ex.getMessage()), true, 0L);
		
		handleError(EventType.READER_ERROR);
	}
	
	/**
	 * Notifies subscribers, then closes and restarts reading on the scheduler thread, unless
	 * stopReading is in progress.
	 */
	private void handleError(final EventType type) {
		
		if(stoppingReading) {
			log.warn("Aborting error "+type+". The reader is already being shut down...");
			return;
		}
		
		final SchedulerService service = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
		
		// The task is scheduled to run 1 ms from now on the global "Scheduler" service.
		ScheduledFuture<?> f = service.scheduleTask(new SchedulerServiceCallback() {
					public String getName() { return "Thread[RFHandleError]"; }
					public boolean callback() {
						// The subscribers hear of the error, then the reading starts over on a new
						// connection.
						for (RFIDDeviceCallback sub : getSubscribersScreenshot())
							sub.callback(ReaderUtil.createEvent(type, new ArrayList<TagDataX>()));
						close();
						try {
							startReading();
						} catch (Exception e) {
							log.error("Reader["+getIP()+"] unable to restart reading: "+e.getMessage());
						}
						return false;
					}
				}, 1, TimeUnit.MILLISECONDS);
		
		// The caller waits up to 10 seconds for the restart. Interrupts, task failures and
		// timeouts are logged, not thrown.
		try {
			if(f!=null)
				f.get(10000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			log.error("Reader["+getIP()+"] InterruptedException handling error: "+e.getMessage());
		} catch (ExecutionException e) {
			log.error("Reader["+getIP()+"] Error handling error: "+e.getMessage());
			if(log.isDebugEnabled())
				log.error("", e);
		} catch (TimeoutException e) {
			log.error("Reader["+getIP()+"] Timeout handling error.");
			if(log.isDebugEnabled())
				log.error("", e);
		}
	}

	public void notify(byte[] data, boolean tx) {
		// Prints a timestamped hex dump with 16 bytes per line. Example: a 20-byte frame prints
		// bytes 0..15, then an indented line with bytes 16..19.
		System.out.print(DateUtil.toNiceDateString(new Date(), "yyyyMMdd.HHmmss.SSS") + (tx?" Sending: ":" Received: ") );
		for(int i=0; i<data.length; i++) {
			if(i>0 && ((i&0x0f)==0))
				System.out.printf("\n         ");
			System.out.printf(" %02x", data[i]);
		}
		System.out.printf("\n");
		
	}
	
	/**
	 * Sets the GPO lines that select the given mux port
	 * @param muxPort
	 * @param muxPort2
	 * @throws IndyException
	 */
	public void initMux(int muxPort, int muxPort2) throws IndyException {
		if(debugPerformance)
			log.info("[PERF] start initMux()");
		
		// Refuses to drive the GPOs while a mux device is active.
		if(muxDevice!=null)
			throw new RuntimeException("Cannot command active mux!!!");
		
		// Only bits 0 and 1 of the port are used. Example: port 3 gives {true,true,false,false},
		// and port 5 behaves like port 1. A port of 0 or less leaves the GPOs unchanged.
		if(muxPort>0) {
			boolean[] gpo = new boolean[] {
				((muxPort&1)==1),
				((muxPort>>1&1)==1),
				false, false
			};
			
			boolean[] gpo2 = null;
			
			if(gpo!=null) {
				IndyUtil.setGPO(internal, gpo);
			}
			
			// The recorded GPO state is updated only after the hardware write succeeds.
			updateLastGPO(gpo);
		}
		
		if(debugPerformance)
			log.info("[PERF] end initMux()");
	}
	
	/**
	 * Pretty prints the current reader configuration (ports, power, enabled ants)
	 * @throws RFIDReaderException
	 */
	protected void printReaderConfig() throws RFIDReaderException {
		
		try {
			
			// All values are read live from the hardware. The region is passed as the raw value of
			// register 0x0300.
			printReaderConfig(
				IndyUtil.getGPOPorts(internal), 
				IndyUtil.getGPIPorts(internal),
				IndyUtil.getPortPowerList(internal), 
				Integer.valueOf(internal.readFWRegister(0x0300)),
				null,
				getSessionReal(),
				getTargetReal(),
				getQReal(),
				getTariReal(),
				getEncodingReal(),
				getBLFReal()
				);
			
		} catch(IndyException e) {
			throw new RFIDReaderException("", 23, e);
		}
	}
	
	private int[][] getPortPowerList() {
		return null;
	}
	
	@Override
	public Object[] getParameterOptions(Param param) {
		// Only these targets and regions are offered; other parameters use the superclass options.
		if(ReaderParam.GEN2_TARGET.equals(param)) {
			
			final List<TARGET> l = new ArrayList<TARGET>();
			l.add(TARGET.A);
			l.add(TARGET.B);
			l.add(TARGET.AB);
			l.add(TARGET.BA);
			return l.toArray();
			
		} else if(ReaderParam.RF_REGION.equals(param)) {
			
			final List<REGION> l = new ArrayList<REGION>();
			l.add(REGION.ETSI);
			l.add(REGION.FCC);
			l.add(REGION.JAPAN);
			return l.toArray();
		} else {			
			return super.getParameterOptions(param);
		}
	}

	@Override
	protected boolean internalWriteEPC(byte[] oldEpc, byte[] newEpc)
			throws ParamException {
		// Both tag-write hooks return false without contacting a tag.
		return false;
	}

	@Override
	protected boolean internalWriteTagData(String oldEpc, byte[] data) {
		return false;
	}

	public RFEngine getRFEngine() {
		// Each call returns a new object with fixed model and manufacturer strings.
		return new RFEngine() {
			
			@Override
			public String getModel() {
				return "adrd-c";
			}
			
			public String getManufacturer() {
				return "Welmevio Technologies SL";
			}
		};
	}
}
