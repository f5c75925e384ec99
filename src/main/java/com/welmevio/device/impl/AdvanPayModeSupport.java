/*
 * Drives an RFID reader in a pay mode. Each tag read is stamped, may be rewritten with a
 * configured alarm mask, and is reported as deduplicated read, write, payment, return or read-only
 * events. When the subclass asks for sequence mode or an alarm mask is set, start configures the
 * reader itself and drives an EPCChanger thread; otherwise it uses the inherited asynchronous
 * start and may schedule an automatic device stop. Reads flow from onRead into internalHandleRead,
 * which builds the shared writeData before tryWrite uses it and tries recently working passwords
 * first. A failed write can store the tag's EPC bytes under its TID or normalized EPC, so a later
 * read can report the original EPC.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.thingmagic.ThingMagicUtil;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceNotifier;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.event.TagWriteEvent;
import com.welmevio.spec.filter.EPCBasedTagFilter;
import com.welmevio.spec.filter.SelectTagFilter;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.WriteDataOp;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.hashing.HashUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ListUtil;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.SoftHardLRUCacheX;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Subclasses supply startInSeqMode, which together with alarmMaskHex decides in both start and
 * stop whether this class drives the reader directly.
 */
public abstract class AdvanPayModeSupport extends AsynchReadMode {
	
	/**
	 * Read from global configuration with a default of 4; parsePasswords throws once the list
	 * already holds this many entries and another entry follows.
	 */
	protected static final int MAX_PASSWORDS = ConfigurationHelper.getGlobal().getIntX("com.welmevio.pay.MaxPasswords", "com.welmevio.pay.MaxPasswords", 4); //max password entries allowed
	
	/**
	 * Passed as sendAntennaRead to sendTagReadEvents, so when true each read event batch also
	 * carries an antenna-specific event.
	 */
	private static final boolean GENERATE_READS_PER_ANTENNA = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.global.GenerateReadEventsPerAntenna", "com.welmevio.global.GenerateReadEventsPerAntenna", false);
	/**
	 * When true, the write is attempted even if the masked EPC already equals the EPC read from
	 * the tag.
	 */
	protected static final boolean FORCE_WRITE = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.adpy.ForceWrite", "com.welmevio.adpy.ForceWrite", false);

	/**
	 * Created on the first start that takes the sequence path and reused by later starts; stop
	 * only pauses it with read(false).
	 */
	private EPCChanger readerThread;

	/**
	 * Reader context from getReadContext, applied to the device one entry at a time during start.
	 */
	protected Map<ReaderParam,Object> params;

	protected boolean processAllEpcs;
	protected BigDecimal writePower;

	/**
	 * Memory bank to write. EPC uses EPCWithMask and skips tags already carrying the pattern; any
	 * other bank gets the raw mask words, and no skip is computed.
	 */
	protected EpcGen2.BANK bank;
	/**
	 * A non-empty value selects the sequence path in start and stop; internalHandleRead also needs
	 * alarmMaskBitLength above 0 before it attempts any write.
	 */
	protected String alarmMaskHex;
	protected int alarmMaskBitOffset;
	protected int alarmMaskBitLength;
	
	//when set, write operations are skipped for tags without a TID
	protected boolean ignoreTagsWithoutTID;
	

	// Dynamic command selection
	protected List<Integer> passwords = new ArrayList<Integer>();
	/**
	 * Passwords that succeeded recently, most recent first; tried before the configured list and
	 * cleared on each start.
	 */
	protected LinkedList<Integer> lastWorkingPasswords = new LinkedList<Integer>();	

	/**
	 * Sent as TAG_OP_TIMEOUT before each write attempt; defaults to 200.
	 */
	protected int opTimeout;
	
	/**
	 * When positive, used instead of readDuration as the auto-stop delay in seconds; -1 means
	 * none.
	 */
	protected int readDurationPay;

	/**
	 * Only written to the map by toXMap in this class.
	 */
	protected int cacheTime;

	/**
	 * Rebuilt for each tag in internalHandleRead; tryWrite reads it, so it must be set before any
	 * write attempt.
	 */
	protected WriteDataOp writeData;
	/**
	 * Cleared before each tag's write attempts; every failed tryWrite adds one exception, later
	 * joined into the warning text.
	 */
	protected List<RFIDReaderException> writeErrors = new ArrayList<RFIDReaderException>();
	/**
	 * Maps "TID"+tid or the hex of the normalized EPC to the EPC bytes of a tag whose write
	 * failed; entries are put with errorRecoveryTTL.
	 */
	protected ObjectCache<String,byte[]> writeErrorEpcs = (ObjectCache) new SoftHardLRUCacheX(64, 0, 60 * 1000L, false);
	/**
	 * Keys are old EPC + "." + new EPC; a hit makes internalHandleRead ignore the read entirely.
	 */
	protected ObjectCache<String,String> writeSuccessEpcs = (ObjectCache) new SoftHardLRUCacheX(64, 0, 5 * 1000L, false);
	protected int writeErrNotifyPeriodSecs;
	/**
	 * When true, failed writes are also keyed by normalized EPC, so recovery works for tags
	 * without a usable TID.
	 */
	protected boolean useNormEPC = false;
	/**
	 * Lifetime passed with each writeErrorEpcs entry; defaults to 60 * 1000.
	 */
	protected int errorRecoveryTTL;
	
	/**
	 * Pending automatic stop; cancelled before a new one is scheduled and when stop takes the
	 * sequence path.
	 */
	private ScheduledFuture<?> stopTask;
	
	public AdvanPayModeSupport(final RFIDOperationMode mode) {
		super(mode);
	}
	
	@Override
	public void onInit(){
		super.onInit();
		final ConfigurationHelper ch = getConfigurationHelper();			
		processAllEpcs = ch.getBoolean("processAllEpcs", false);
		
		writePower = ch.getBigDecimal("writePower", Double.valueOf(27.0));
				
		alarmMaskHex = ch.getString("alarmMaskHex", "");
		
		alarmMaskBitOffset = ch.getInt("alarmMaskBitOffset", 0);
		alarmMaskBitLength = ch.getInt("alarmMaskBitLength", 0);
		
		// The default "0" is parsed like any other entry, so an unconfigured device still gets one
		// password in the list.
		parsePasswords(ch.getString("passwordHex", "0"), passwords);
		
		opTimeout = ch.getInt("opTimeout", 200);
		
		ignoreTagsWithoutTID = ch.getBoolean("ignoreTagsWithoutTID", false);
        
        // Memory bank name defaults to "EPC", converted to the enum.
        bank = EnumUtil.getEnumForString(EpcGen2.BANK.class, ch.getString("memBank", "EPC"));
        
        readDurationPay = ch.getInt("readDurationPay", -1);
        
		// Each of these three falls back to a global key when the device configuration lacks it.
		writeErrNotifyPeriodSecs = ch.getIntX("writeErrNotifyPeriodSecs","com.welmevio.pay.WriteErrNotifyPeriodSecs", 7);
		useNormEPC = ch.getBooleanX("errorRecoveryUseEPC", "com.welmevio.pay.ErrorRecoveryUseEPC", false);
		errorRecoveryTTL = ch.getIntX("errorRecoveryTTL", "com.welmevio.pay.ErrorRecoveryTTL", 60 * 1000);
		
		// set enableTID default value to true
		enableTID = ch.getBoolean("enableTID", true);
	}

	/**
	 * Clears the target list, splits the string on commas and converts each entry with TagUtil. A
	 * null target does nothing, and a null split result leaves the list empty. More than
	 * MAX_PASSWORDS entries throws; with the default of 4, "1,2,3,4,5" fails on the fifth. A bad
	 * entry is logged: an IllegalArgumentException is rethrown as RuntimeException, while any
	 * other failure just drops that entry. Because the list is cleared first, a throw leaves only
	 * the entries parsed before it.
	 */
	protected void parsePasswords(final String passwordStr, final List<Integer> passwordList) {
		if(passwordList == null){
			return;
		}
		
		passwordList.clear();
		
		List<String> list = null;
		
			list = StringUtil.toList(passwordStr, ",");
		
		if (list != null) {
			for (String entry : list) {		
				if(passwordList.size() >= MAX_PASSWORDS){
					throw new RuntimeException("EXCEEDED_MAX_PASSWORD_ENTRIES " + MAX_PASSWORDS);
				}
				
				try{
					int password = TagUtil.getIntFromPassword(entry);
					passwordList.add(Integer.valueOf(password));
				}catch(Exception e){
					log.error("Error in hex password string: " + entry);
					if(e instanceof IllegalArgumentException){
						throw new RuntimeException(e.getMessage());
					}
				}
			}
		} else {
			list = Collections.emptyList();
		}
		
	}

	@Override
	public RFIDOperationMode getEffectiveMode(){
		return this.getMode();
	}
	
	@Override
	public synchronized void start() throws DeviceException {
		cleanEventCache();
		lastWorkingPasswords.clear();
		boolean schedulePossibleStop = true;
	    // Same test as in stop; both must agree so that stop undoes what start set up.
	    if(startInSeqMode() || (!ObjectHelper.isVoid(this.alarmMaskHex) && alarmMaskHex.length() > 0)){
	    	cleanCache();
			applyStartUpCalibration();
			
			// Holds the parameter being set, so a ParamException message can name it.
			ReaderParam rp = null;
			try{
				final RFIDReader reader = device.getReader();
				
				this.initReader(reader);
				this.verify(filterMaskBitLength, this.filterMaskHex, this.swFilterOnly);
				this.verifyWriteOp(bank, this.alarmMaskBitOffset, this.alarmMaskBitLength, this.alarmMaskHex);
				
				/* READER PARAMS */

				// Check the IP on the reader
				if ("0.0.0.0".equals(reader.getIP())) {
					reader.setIP(device.getIP());
				}

				params = this.getReadContext(this.device, 0, 0);
				if (params != null) {
					for(ReaderParam p: params.keySet()){
						rp = p;
						this.device.setParameter(p, params.get(p));
					}
				}
				// Set straight after the context parameters, so this value replaces any entry for
				// it in params.
				rp = ReaderParam.INV_TM_USE_FAST_SEARCH;
				this.device.setParameter(ReaderParam.INV_TM_USE_FAST_SEARCH, useFastSearch);
	
				/* READ PARAMS */
	
				rp = ReaderParam.RF_ASYNCH_ONTIME;
				this.device.setParameter(ReaderParam.RF_ASYNCH_ONTIME, onTime);
	
				rp = ReaderParam.RF_ASYNCH_OFFTIME;
				this.device.setParameter(ReaderParam.RF_ASYNCH_OFFTIME, offTime);
			
				// Applies the EPC Gen2 filter between the timing parameters and the TID settings.
				this.applyEPCGen2Filter(reader);

				rp = ReaderParam.TAG_ID_LENGTH;
				reader.setParameter(ReaderParam.TAG_ID_LENGTH, TIDLength);

				rp = ReaderParam.TAG_ID_OFFSET;
				reader.setParameter(ReaderParam.TAG_ID_OFFSET, TIDOffset);

				// Enable the partial TID read.
				rp = ReaderParam.TAG_ID;
				// TID reading is switched on with the offset and length set above, so reads carry
				// the TID that tryWrite selects on.
				reader.setParameter(ReaderParam.TAG_ID, true);
				
				// Write power defaults to 27 and is set last, so a ParamException before this line
				// leaves it unset.
				rp = ReaderParam.RF_WRITE_POWER;
				reader.setParameter(ReaderParam.RF_WRITE_POWER, writePower);
				
			} catch (ParamException e) {
				//throttle these messages
				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "_TID_ERROR", 10 * 60 * 1000)){
					// Reported at most once every 10 minutes for this class key and not rethrown,
					// so start continues to the reader thread with the remaining parameters unset.
					final String msg = "Device[" + device.getID() + "] error setting " + rp + " parameter: " + e.getMessage();				
					if(log.isDebugEnabled()){
						log.debug("", e);
					}	
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR, device, msg, e), true, 10000l);
				}
			}catch(Exception e){
				String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();		
				log.error("Device[" + device.getID() + "] error starting device: " + msg, e);
				if(log.isDebugEnabled()){
					log.debug("", e);
				}					
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, "Unknown error (" + msg + ") at device: " + device.getID(), e), true, 10000l);
				// Any other failure aborts start: running stays unchanged, the thread is not
				// started and no stop is scheduled.
				throw new DeviceException(17, e);
			}
			// Reader port numbers of the device antennas feed getChangerParams for the thread.
			final int[] ports = AntennaUtil.getReaderPorts(this.device.getAntennas());
			
			this.running = true;			
			
			// Only the first sequence start creates the thread; later starts pass it fresh
			// parameters and resume it.
			if (this.readerThread == null) {
				this.readerThread = new EPCChanger(this.device, this, null);
				this.readerThread.start();
			}
	
			Map<Param,Object> params = this.getChangerParams(ports);
			
			this.readerThread.setParams(params);
			this.readerThread.read(true);
			
			
		}else{
			// Auto-stop is scheduled here only when readDuration is not positive. Example:
			// readDurationPay 20 with readDuration 0 schedules a stop after 20 seconds.
			schedulePossibleStop = readDuration <= 0;
			boolean oldEnableTID = enableTID;
			// TID reading is forced on for the inherited start, and the finally block restores the
			// configured value even if super.start throws.
			try{
				enableTID = true;
				super.start();
			}finally{
				enableTID = oldEnableTID;
			}
		}
	    
	    if(schedulePossibleStop)
	    {
		    // readDurationPay wins when positive, then readDuration. Example: -1 and 30 gives 30
		    // seconds in the sequence path; both non-positive gives -1, and nothing is scheduled.
		    int effectiveDuration = readDurationPay > 0 ? readDurationPay : (readDuration > 0 ? readDuration : -1);
		    if(effectiveDuration > 0)
		    {
				SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");		
	            // Without a Scheduler service no automatic stop happens.
	            if(ss != null){
	            	if (stopTask != null) {
						// Cancelling the earlier task keeps a previous session's timer from
						// stopping this one early.
						stopTask.cancel(false);
					}
	            	stopTask = ss.scheduleTask(new SchedulerServiceCallback() {
	        			public boolean callback() {
	        				try {
								// Stops the whole device rather than calling this mode's stop
								// directly; failures are only logged and reported.
								AdvanPayModeSupport.this.device.stop();
							} catch (IOException e) {
								String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();		
								log.error("Device[" + AdvanPayModeSupport.this.device.getID() + "] error stopping device: " + msg, e);
								if(log.isDebugEnabled()){
									log.debug("", e);
								}					
								AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, AdvanPayModeSupport.this.device, "Unknown error (" + msg + ") at device: " + AdvanPayModeSupport.this.device.getID(), e), true, -1);
	        				} catch (DeviceException e) {
	        					String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();		
								log.error("Device[" + AdvanPayModeSupport.this.device.getID() + "] error stopping device: " + msg, e);
								if(log.isDebugEnabled()){
									log.debug("", e);
								}					
								AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, AdvanPayModeSupport.this.device, "Unknown error (" + msg + ") at device: " + AdvanPayModeSupport.this.device.getID(), e), true, -1);
	        				}
	        				return true;
						}
	        			
	        			public String getName() {
	        				return "AdvanPayMode.StopTask";
	        			}
	        			
	        		}, effectiveDuration, TimeUnit.SECONDS);
	            }
	    	}
	    	
	    }
        // Registers as a real-time consumer on both paths, but not when start threw a
        // DeviceException.
        AdvanNetManager.getGlobal().getTagDataEngine().addRealTimeConsumer(this);
	}
	
	/**
	 * True makes this class configure and drive the reader even when no alarm mask is set.
	 */
	protected abstract boolean startInSeqMode();

	@Override
	public synchronized void stop(){
		// In the sequence path, cancels the pending auto-stop, pauses the thread and waits
		// INV_READ_TIME milliseconds before clearing running. An interrupt returns at once, so
		// running stays true and super.stop is skipped. A ParamException is only logged.
		if(this.startInSeqMode() || (!ObjectHelper.isVoid(this.alarmMaskHex) && alarmMaskHex .length() > 0)){
			
			if (stopTask != null) {
				stopTask.cancel(false);
			}
			
			if (readerThread != null) {
				readerThread.read(false);
			}
	
			try {
				Thread.sleep((Integer) device.getParameter(ReaderParam.INV_READ_TIME));	
			} catch (InterruptedException e) {
				return;
			} catch (ParamException e) {
				log.warn("", e);
			}
			
			this.running = false;
		}
		super.stop();
	}
	
	
	@Override
	public void onRead(final RFIDReader reader, final TagDataX data) {		
		data.setDeviceID(deviceByteArray);	
        try{    		
			builder.setGPI(data, (short) device.getMCU().getGPIOManagement().getGPIState());        				
        }catch(Exception e){
        	if (LogUtil.shouldLogWithTimeFrequency(this.hashCode(), 10 * 60 * 1000)) {
				log.error("", e);
			}		
        }
        this.internalHandleRead(reader, data);   
        AdvanNetManager.getGlobal().getTagDataEngine().publish(data);
	}

	/**
	 * Does nothing for a null tag and only logs when the device is not a DeviceNotifier. Without a
	 * usable mask it reports read and pay events and returns. Otherwise it computes the target
	 * data, skips tags already written, tries passwords in order, and then either reports success
	 * or saves the EPC for later recovery. Any exception is logged and reported as a device error.
	 */
	public void internalHandleRead(RFIDReader reader, final TagDataX tag){
		if (tag == null) {
			return;
		}

		if (this.device instanceof DeviceNotifier) {
			try{
				DeviceNotifier dn = (DeviceNotifier) this.device;
				final byte[] epcBytes = tag.getEPC().createByteArray();
				final String epc = tag.getEPC().toHexString();
				String tid = tag.getTID().toHexString();	
				final int antenna = tag.getAntenna();				

				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().hashCode() + epc.hashCode() + 9, 60 * 1000)){
					log.info("tag[" + epc + "][tid(offset:"+this.TIDOffset+"):" + tid + "] start process...");
				}
				// No mask text or a bit length of 0 or less means read-only handling; the null
				// newEPC lets READONLY mode emit TAG_ADPY_READ.
				if(ObjectHelper.isVoid(this.alarmMaskHex) || alarmMaskHex.length() <= 0 || alarmMaskBitLength <= 0){
					this.sendTagReadEvents(tag, true, GENERATE_READS_PER_ANTENNA);

					if(LogUtil.shouldLogWithTimeFrequency(this.getClass().hashCode() + HashUtil.hash(epcBytes), 60 * 1000)){
						log.info("[" + epc + "][tid(offset:"+this.TIDOffset+"):" + tid + "] Sending pay["+this.getMode()+"]. No change mask is defined.");
					}
	
					this.sendPayReadEvents(tag, true, null);	
					
					return;
				}
				
				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().hashCode() + epc.hashCode() + 13, 60 * 1000)){
					log.info("tag[" + tag.getEPC() + "][tid(offset:"+this.TIDOffset+"):" + tid + "] start re-write process...");	
				}
				
				//Create operation data
				this.writeData = null;
				
				String newEPC = null;
				String msg = null;
				boolean skipOperation = false;
				
				byte[] original = null;
				
				if(EpcGen2.BANK.EPC.equals(this.bank)){
					TagUtil.EPCWithMask em = null;
					
					// A stored original from an earlier failed write is used as the masking base,
					// so the target is computed from the pre-failure EPC and not from a partly
					// written one.
					original = this.getRecoveredEntry(epcBytes, tid);
					
					if(original != null){
						log.info("[EPC][tid(offset:"+this.TIDOffset+"):" + tid + "] recovered original: " + HexStringX.printHex(original));
						em = new TagUtil.EPCWithMask(original, this.alarmMaskBitOffset);
					}else{
						em = new TagUtil.EPCWithMask(epc, this.alarmMaskBitOffset);
					}
					
					// prepareWriteEPC sets the mask on em, which must happen before getMaskedEPC
					// on the next line reads the masked value.
					this.writeData = prepareWriteEPC(em, epc, this.alarmMaskBitOffset, this.alarmMaskHex, this.alarmMaskBitLength);
					
					newEPC = em.getMaskedEPC();
					
					if(newEPC.equals(epc)){
						skipOperation = true;//no need to perform an actual operation
						msg = "Device[" + device.getID() + "] tag[" + epc + "][tid(offset:"+this.TIDOffset+"):" + tid + "] has already the right pattern "+newEPC+". No need for the write Op";
					}else{
						msg = "Device[" + device.getID() + "] tag[" + epc + "][tid(offset:"+this.TIDOffset+"):" + tid + "] successfully changed to "+newEPC;
					}
				}else{
					// Bit values are turned into 16-bit words. Example: offset 32 and length 32
					// give word offset 2 and 2 words, so prepareWrite keeps the first 8 hex
					// characters of the mask.
					this.writeData = prepareWrite(this.bank, this.alarmMaskBitOffset/16, this.alarmMaskBitLength/16, this.alarmMaskHex);
					newEPC = epc;
					msg = "Device[" + device.getID() + "] tag[" + epc + "][tid(offset:"+this.TIDOffset+"):" + tid + "] applied mask " + this.alarmMaskHex + " to bank: " + this.bank + " and offset(word) " + this.alarmMaskBitOffset/16;
				}
				
				// A pair already stored through saveOKEntry within its lifetime is ignored: no
				// read, pay or write events.
				if(!isInOKEntry(epc, newEPC)){

					this.sendTagReadEvents(tag, true, GENERATE_READS_PER_ANTENNA);

					// With nothing to write, pay events go out only when a stored original exists;
					// they are built from that original with the current EPC as the new one, and
					// the entries are then cleared.
					if(!FORCE_WRITE && skipOperation){
						//no write needed, only report a previously failed entry if there is one
						byte[] epcOriginal = this.getRecoveredEntry(epcBytes, tid);
						
						if(epcOriginal != null){
							this.sendPayReadEvents(TagUtil.fakeTag(epcOriginal, tag), false, newEPC);
							
							log.info("["+epc+"][tid(offset:"+this.TIDOffset+"):" + tid + "] sending event["+this.getMode()+"] after write error recovery original epc["+ HexStringX.printHex(epcOriginal) +"] new epc:" + newEPC);
							
							this.cleanRecoveredEntries(epcBytes, tid);
						}
						return;
					}
						
					// A tag without a TID is neither written nor reported as failed when such tags are ignored.
					if(ObjectHelper.isVoid(tid) && this.ignoreTagsWithoutTID){
						return;
					}
						
					// Try the last working password
					this.writeErrors.clear();
					// Passwords that fail in the first loop are removed from this copy so the
					// second loop does not retry them.
					List<Integer> candidates = ListUtil.copy(this.passwords);
					boolean success = false;
	
					for (Integer pass : this.lastWorkingPasswords) {
						if (this.tryWrite(reader, new EPCBasedTagFilter(tag), antenna, pass, tid, true)) {
							success = true;
							this.lastWorkingPasswords.removeFirstOccurrence(pass);
							// Moves the password to the front so the next tag tries it first.
							this.lastWorkingPasswords.addFirst(pass);
							break;
						}else{
							candidates.remove(pass);
						}
					}	
					
					// Dynamic command selection
					if (!success) {				
						// An empty candidate list, because none are configured or all failed
						// above, falls back to password 0. Example: passwords [A] and last-working
						// [A]; A fails and is removed, so 0 is tried, and its success is not
						// recorded.
						if (candidates != null && candidates.size() > 0) {
							for(int pass: candidates){
								if (this.tryWrite(reader, new EPCBasedTagFilter(tag), antenna, pass, tid, true)) {
									success = true;
									this.lastWorkingPasswords.removeFirstOccurrence(pass);
									this.lastWorkingPasswords.addFirst(pass);
									break;
								} 
							}					
						}else{
							if(this.tryWrite(reader, new EPCBasedTagFilter(tag), antenna, 0, tid, true)){
								success = true;
							}
						}
					}
					
					
					if (success) {
						log.info(msg);
						
						AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, device, msg, null), false, 0l);	
					
						boolean sent = false;
						// When an original was recovered, the pay event uses a tag built from the
						// original EPC and a new EPC recomputed from it, so the event shows the
						// pre-failure value.
						if(original != null){
							log.info("["+epc+"][tid(offset:"+this.TIDOffset+"):" + tid + "] recovered original epc["+ HexStringX.printHex(original) +"] from list with TID: " + tid);
							
							TagUtil.EPCWithMask em = new TagUtil.EPCWithMask(HexStringX.printHex(original), this.alarmMaskBitOffset);
							em.setMask(this.alarmMaskHex, this.alarmMaskBitLength);
							
							log.info("["+epc+"][tid(offset:"+this.TIDOffset+"):" + tid + "] Sending pay["+this.getMode()+"] events after write success. Original EPC fixed to: " + HexStringX.printHex(original) + " New EPC fixed from " + newEPC + " to: " + em.getMaskedEPC());
							this.sendPayReadEvents(TagUtil.fakeTag(original, tag), false, em.getMaskedEPC());
							
							sent = true;
						} 
						
						if(!sent){
							log.info("["+epc+"][tid(offset:"+this.TIDOffset+"):" + tid + "] Sending pay["+this.getMode()+"] events after write success. Old epc: "+ tag.getEPC() + " new EPC: " + newEPC);
							this.sendPayReadEvents(tag, false, newEPC);		
						}			
						// Clears recovery entries only after success, so a failed tag keeps its
						// original for the next read.
						cleanRecoveredEntries(epcBytes, tid);
					}else{
						//keep the original EPC so it can be recovered on a later read
						this.saveRecoveredEntry(epc, epcBytes, tid);
						
						String errors = this.getWriteErrorCodes();
						String msgs = this.getWriteErrorMessages();
						String m = "Errors["+errors+"] Changing EPC pattern in " + epc + ". Error messages: " + msgs;
						log.warn(m);
						
						// The status message is throttled to once a minute under one shared key,
						// while the alarm below is raised on every failure.
						if(LogUtil.shouldLogWithTimeFrequency("WRITEOP", 60 * 1000)){
							AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(DeviceEvent.EventType.DEVICE_ERROR, this.device, m, null), true, 0l);
						}
						DeviceUtil.generateError(AlarmManagement.AlarmCode.DEVICE_ERROR, AlarmManagement.AlarmLevel.WARN, device, m, 25);
					}	
				}				
			}catch(Exception e){
				e.printStackTrace();
				String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();		
				msg = "Device[" + this.device.getID() + "] error processing data: " + msg;
				this.log.error(msg);
				if(this.log.isDebugEnabled()){
					this.log.debug("", e);
				}					
				//WARN: Keep this message
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(DeviceEvent.EventType.DEVICE_ERROR, device, msg, e), true, 0l);
			}		
		}else{
			this.log.warn("Device[" + this.device.getID() + "] parent is of invalid type: " + this.device.getClass().getName());
		}
	}
	
	
	protected void saveOKEntry(String oldEpc, String newEPC) {
		// Stored with a lifetime argument of 0 under the same key format that isInOKEntry reads.
		writeSuccessEpcs.put(oldEpc + "." + newEPC, StringUtil.EMPTY, 0);
	}
	
	protected boolean isInOKEntry(String oldEpc, String newEPC) {
		return writeSuccessEpcs.get(oldEpc + "." + newEPC) != null;
	}
	
	protected void saveRecoveredEntry(String epc, byte[] epcBytes, String tid) throws Exception{
		// Normalized with the alarm mask's bit range, then used only as the fallback key when
		// useNormEPC is set.
		byte[] norm = TagUtil.normalizeEPC(epcBytes, alarmMaskBitOffset, alarmMaskBitLength, true);
		if(enableTID && !ObjectHelper.isVoid(tid)){
			
			// Example key: TID "E200" gives "TIDE200". The first bytes stored under a TID are kept
			// until the entry expires or is cleaned.
			Object obj = writeErrorEpcs.get("TID" + tid);
			if(obj != null){
				if(debug){
					log.info("["+epc+"] write failed. TID already exists in error list with: " + HexStringX.printHex(writeErrorEpcs.get("TID" + tid)));
				}
			}else{
				writeErrorEpcs.put("TID" + tid, epcBytes, errorRecoveryTTL);
				if(debug){
					log.info("["+epc+"] Adding epc to list with tid: "+tid);
				}
			}
		}
		if(this.useNormEPC){
			if(debug){
				log.info("["+epc+"] write failed. Adding epc to list with norm epc: "+HexStringX.printHex(norm));
			}
			// The normalized key is overwritten on each failure, unlike the TID key.
			writeErrorEpcs.put(HexStringX.printHex(norm), epcBytes, errorRecoveryTTL); 
		}		
	}
	
	protected void cleanRecoveredEntries(byte[] epcBytes, String tid) throws Exception{	
		// Removes the same keys saveRecoveredEntry wrote, under the same enableTID and useNormEPC
		// conditions.
		if(enableTID && !ObjectHelper.isVoid(tid)){
			writeErrorEpcs.remove("TID" + tid);
		}
		if(this.useNormEPC){
			byte[] norm = TagUtil.normalizeEPC(epcBytes, alarmMaskBitOffset, alarmMaskBitLength, true);
			writeErrorEpcs.remove(HexStringX.printHex(norm));
		}
	}
	
	protected byte[] getRecoveredEntry(byte[] epcBytes, String tid) throws Exception{
		// Checks the TID key first and falls back to the normalized-EPC key; returns null when
		// neither is enabled or neither has an entry.
		byte[] recovered = null;
		if(this.enableTID && !ObjectHelper.isVoid(tid)){
			recovered = writeErrorEpcs.get("TID" + tid);
			if(recovered != null && debug){
				log.info("Recovered epc["+HexStringX.printHex(recovered)+"] from tid: " + tid);
			}
		}		
		
		if(recovered == null && this.useNormEPC){
			byte[] norm = TagUtil.normalizeEPC(epcBytes, alarmMaskBitOffset, alarmMaskBitLength, true);
			recovered = writeErrorEpcs.get(HexStringX.printHex(norm));
			if(recovered != null && debug){
				log.info("Recovered epc["+HexStringX.printHex(recovered)+"] from epc: " + HexStringX.printHex(norm));
			}
		}
		return recovered;
	}
	
	@Override
	public void callback(final RFIDDeviceCallback.Event event) {
		// Events consumed by handleErrorEvents are not forwarded; the rest go to the device when
		// it implements RFIDDeviceCallback.
		if(this.handleErrorEvents(event)){
			return;
		}
		
		if (this.device instanceof RFIDDeviceCallback) {
			((RFIDDeviceCallback) this.device).callback(event);
		}
	}

	protected String getWriteErrorMessages(){
		// Joins human-readable error text with commas and drops the trailing comma; no errors give
		// an empty string.
		StringBuffer sb = new StringBuffer();
		for(RFIDReaderException ex : this.writeErrors){
			sb.append(ThingMagicUtil.getHumanErrorDescription(ex) + ",");
		}
		if(sb.length() > 0){
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
	
	protected String getWriteErrorCodes(){
		// Same joining as getWriteErrorMessages, using numeric codes. Example: codes 5 and 9 give
		// "5,9".
		StringBuffer sb = new StringBuffer();
		for(RFIDReaderException ex : this.writeErrors){
			sb.append(ex.getCode() + ",");
		}
		if(sb.length() > 0){
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
	
	/**
	 * Sets antenna, password and timeout through setIfChanged, then writes writeData. With TID
	 * enabled and present, it selects the tag by its TID bytes at TIDOffset and TIDLength;
	 * otherwise it uses the EPC filter. A reader failure is recorded in writeErrors and returns
	 * false. A ParamException propagates to the caller's handler.
	 */
	protected boolean tryWrite(RFIDReader reader, final EPCBasedTagFilter filter, int antenna, int password, String tid, boolean silent) throws ParamException{
		try {	
			setIfChanged(reader, ReaderParam.TAG_OP_ANTENNA, antenna);
			setIfChanged(reader, ReaderParam.GEN2_ACCESS_PASSWORD, password);
			setIfChanged(reader, ReaderParam.TAG_OP_TIMEOUT, opTimeout);
			// Returns false without recording an error, after the parameters above have already
			// been sent.
			if(ObjectHelper.isVoid(tid) && this.ignoreTagsWithoutTID){
				return false;
			}else{
				if(enableTID && !ObjectHelper.isVoid(tid)){
					//use select tag filter on the TID
					log.info("Writing with TID[offset: "+this.TIDOffset+" tid: " + tid + "]. Write op[offset: " + this.writeData.getOffset() + " data: " + HexStringX.printHex(this.writeData.getData())+ "] password!=0? " + (password != 0));
					
					reader.executeOp(this.writeData, new SelectTagFilter(false, EpcGen2.BANK.TID, this.TIDOffset, this.TIDLength, HexStringX.getArrayFromHexString(tid)));
				}else{
					log.info("Writing without TID. Write op[offset: " + this.writeData.getOffset() + " data: " + HexStringX.printHex(this.writeData.getData())+ "] password!=0? " + (password != 0));					
					log.info("Writing with filter: " + filter);
					reader.executeOp(this.writeData, filter);
				}
			}
			return true;
		}catch (RFIDReaderException e) {
			writeErrors.add(e);
			return false;
		}
	}
	
	/**
	 * Holds the last value this class sent for each parameter; only calls through setIfChanged
	 * update it.
	 */
	private Map<ReaderParam, Object> paramCurrentValues = new HashMap<ReaderParam, Object>();
	/**
	 * Sends a parameter only when it differs from the last value sent here. Example: two tags on
	 * antenna 1 cause one TAG_OP_ANTENNA call. The value is recorded only after setParameter
	 * succeeds, so a failed set is retried next time.
	 */
	protected boolean setIfChanged(RFIDReader reader, ReaderParam param, Object value) throws ParamException {
		Object current = paramCurrentValues.get(param);
		if(current != null && current.equals(value)) {
			return false;
		}
		reader.setParameter(param, value);	
		paramCurrentValues.put(param, value);
		return true;
	}
	
	protected void sendPayReadEvents(final TagDataX tag, boolean sendPaymentReadOnly, String newhexepc){
		this.sendPayReadEvents(tag, sendPaymentReadOnly, newhexepc, false);
	}
	/**
	 * Deduplicates on tag key + "paytag" + mode for cacheEventTTL. Within that window only a kill
	 * event is queued, and only when killed. Otherwise it queues one multi-event that may hold
	 * TAG_WRITE when newhexepc is set, the mode's event, and TAG_KILLED. Example: PAYMENT mode
	 * with a new EPC gives TAG_WRITE plus TAG_ADPY_PAYMENT carrying the old and new EPC.
	 */
	protected void sendPayReadEvents(final TagDataX tag, boolean sendPaymentReadOnly, String newhexepc, boolean killed){
		// ******************************************************************************
		// Prepare event to be sent
		// ******************************************************************************	
		final long now = System.currentTimeMillis();		
		// Including the mode keeps events for the same tag in different pay modes from suppressing
		// each other.
		final String key = getTagIdCacheKey(tag) + "paytag" + this.getMode();
		if (isInCache(key)) {
			if(debug){
				log.info("Device[" + device.getID() + "] discarded event. Key: " + key);
			}
			if(killed){
				final TagEventX tmp = (TagEventX) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, com.welmevio.spec.event.DeviceEvent.EventType.TAG_KILLED);
				tmp.setTagDataX(tag);		
				tmp.setDeviceId(device.getDeviceID());				
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(tmp, readEventsSpecs);	
				if(this.debug){
					log.info("Sent kill event for processing: " + tag.getEPC());
				}					
			}
			return;
		}
		addInCache(key, now, cacheEventTTL);
		
		if(log.isDebugEnabled()){
			log.info("Device[" + device.getID() + "] generating events ttl: " + cacheEventTTL + " key: " + key);
		}
		
		DeviceMultiEvent me = (DeviceMultiEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceMultiEvent.class, DeviceMultiEvent.EventType.MULTI_EVENT);
		me.setDeviceId(device.getDeviceID());
		
		if(!ObjectHelper.isVoid(newhexepc)){
			final TagWriteEvent tEvent = (TagWriteEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagWriteEvent.class, DeviceEvent.EventType.TAG_WRITE);
			tEvent.setNewEpc(newhexepc);
			tEvent.setTagDataX(tag);				
			tEvent.setDeviceId(device.getDeviceID());
			me.addEvent(tEvent);			
		}
		
		if(RFIDOperationMode.ADVANPAY_PAYMENT.equals(this.getMode())){
			final TagEventX tmp = (TagEventX) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_ADPY_PAYMENT);
			tmp.setTagDataX(tag);		
			tmp.setDeviceId(device.getDeviceID());
			tmp.setOldEpc(tag.getEPC().toHexString());
			if(ObjectHelper.isNotVoid(newhexepc)){
				tmp.setNewEpc(newhexepc);
			}
			me.addEvent(tmp);			
		}else if(RFIDOperationMode.ADVANPAY_RETURN.equals(this.getMode())){
			final TagEventX tmp = (TagEventX) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_ADPY_RETURN);
			tmp.setTagDataX(tag);		
			tmp.setDeviceId(device.getDeviceID());
			tmp.setOldEpc(tag.getEPC().toHexString());
			if(ObjectHelper.isNotVoid(newhexepc)){
				tmp.setNewEpc(newhexepc);
			}
			me.addEvent(tmp);			
		}else if(sendPaymentReadOnly && RFIDOperationMode.ADVANPAY_READONLY.equals(this.getMode())){
			final TagEventX tmp = (TagEventX) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_ADPY_READ);
			tmp.setTagDataX(tag);		
			tmp.setDeviceId(device.getDeviceID());
			tmp.setOldEpc(tag.getEPC().toHexString());
			me.addEvent(tmp);			
		}
		
		if(killed){
			final TagEventX tmp = (TagEventX) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, com.welmevio.spec.event.DeviceEvent.EventType.TAG_KILLED);
			tmp.setTagDataX(tag);		
			tmp.setDeviceId(device.getDeviceID());				
			me.addEvent(tmp);
		}
		
		AdvanNetManager.getGlobal().getEventManagement().queueEvent(me, readEventsSpecs);	
		if(this.debug){
			log.info("Sent event for processing: " + tag.getEPC());
		}
	}

	protected void sendTagReadEvents(TagDataX tag, boolean sendTagRead, boolean sendAntennaRead){
		final long now = System.currentTimeMillis();		
		// Uses a mode-independent key and the default cache lifetime, separate from the pay-event
		// key, so read and pay events are deduplicated separately.
		final String key = getTagIdCacheKey(tag) + "payreadtag";
		if (isInCache(key)) {
			if(log.isDebugEnabled()){
				log.info("Device[" + device.getID() + "][sendTagReadEvents] discarded event. Key: " + key);
			}
			return;
		}
		addInCache(key, now);
		
		if(log.isDebugEnabled()){
			log.info("Device[" + device.getID() + "] generating events key: " + key);
		}
		
		final DeviceMultiEvent me = (DeviceMultiEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceMultiEvent.class, DeviceMultiEvent.EventType.MULTI_EVENT);
		me.setDeviceId(device.getDeviceID());
		
		if(sendTagRead){
			final TagEventX tEvent = (TagEventX) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_READ);
			tEvent.setTagDataX(tag);				
			tEvent.setDeviceId(device.getDeviceID());
			me.addEvent(tEvent);
		}
		
		if(sendAntennaRead){
			int antennaPort = tag.getAntenna();		
			// getEvent maps the antenna port to its antenna-specific event type.
			final TagEventX t2Event = (TagEventX) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, getEvent(antennaPort));
			t2Event.setTagDataX(tag);			
			t2Event.setDeviceId(device.getDeviceID());
			me.addEvent(t2Event);
		}
		if(debug){
			log.info("Sending event for processing: " + tag.getEPC());
		}
		AdvanNetManager.getGlobal().getEventManagement().queueEvent(me, readEventsSpecs);
	}
	
	protected WriteDataOp prepareWrite(EpcGen2.BANK bank, int wordOffset, int wordLength, String mask) {
		// Four hex characters make one 16-bit word; a mask shorter than wordLength * 4 characters
		// makes substring throw.
		mask = mask.substring(0, wordLength * 4);
		return new WriteDataOp(bank, wordOffset, ByteUtil.toShortArray(HexStringX.getArrayFromHexString(mask)));		
	}
	
	protected WriteDataOp prepareWriteEPC(TagUtil.EPCWithMask em, String epc, int epcBitOffset, String mask, int maskBitLenght) {	
		// Mutates em, so callers read getMaskedEPC only after this call.
		em.setMask(mask, maskBitLenght);
		int wordOffset = em.getMaskWordOffset(); 
		short [] words = em.getWordMask();
		// EPC memory starts after the CRC and PC words
		return new WriteDataOp(EpcGen2.BANK.EPC, 2 + wordOffset, words);	
	}
	
	@Override
	public Map toXMap() {
		final Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "alarmMaskHex", this.alarmMaskHex);
		XMLMarshallableUtil.setInt(m, "alarmMaskBitOffset", this.alarmMaskBitOffset);
		XMLMarshallableUtil.setInt(m, "alarmMaskBitLength", this.alarmMaskBitLength);
		// Passwords are written as a comma-separated hex list that parsePasswords reads back.
		XMLMarshallableUtil.setString(m, "passwordHex", this.toHexPasswords(passwords));
		XMLMarshallableUtil.setBoolean(m, "processAllEpcs", this.processAllEpcs);
		XMLMarshallableUtil.setInt(m, "cacheTime", this.cacheTime);
		XMLMarshallableUtil.setEnum(m, "memBank", this.bank);
		XMLMarshallableUtil.setBoolean(m, "ignoreTagsWithoutTID", this.ignoreTagsWithoutTID); 
		XMLMarshallableUtil.setBigDecimal(m, "writePower", this.writePower);
		XMLMarshallableUtil.setInt(m, "readDurationPay", this.readDurationPay);
		XMLMarshallableUtil.setInt(m, "opTimeout", this.opTimeout);
		return m; 
	}
	
	protected String toHexPasswords(List<Integer> passwords){
		StringBuffer sb = new StringBuffer();
		// 0 is written as "0" and other values as TagUtil hex; an entry that fails to convert is
		// skipped.
		for(int password:passwords){
			try {
				if(password == 0){
					sb.append(0);
				}else{
					sb.append(TagUtil.getPasswordHex(password, false));
				}
				sb.append(",");
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
		
		// An empty result becomes "0"; otherwise the trailing comma is removed. Example: [0, p]
		// gives "0," plus p's hex.
		if(sb.length() == 0){
			sb.append("0");
		}else if(sb.length() > 0){
			sb.deleteCharAt(sb.length() -1);
		}
		
		return sb.toString();
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
	    super.fromXMap(m);
	    this.alarmMaskHex = XMLMarshallableUtil.getString(m, "alarmMaskHex");	    
	    // Missing offset or length resets to 0 and does not keep the previous value; a length of 0
	    // turns off writing in internalHandleRead.
	    if(m.containsKey("alarmMaskBitOffset")){
	    	this.alarmMaskBitOffset = XMLMarshallableUtil.getInt(m, "alarmMaskBitOffset");
	    }else{
	    	this.alarmMaskBitOffset = 0;
	    }
	    if(m.containsKey("alarmMaskBitLength")){
	    	this.alarmMaskBitLength = XMLMarshallableUtil.getInt(m, "alarmMaskBitLength");
	    }else{
	    	this.alarmMaskBitLength = 0;
	    }	 
	    String pass = XMLMarshallableUtil.getString(m, "passwordHex", "0");
	    this.parsePasswords(pass, passwords);
	    
	    this.ignoreTagsWithoutTID = XMLMarshallableUtil.getBoolean(m, "ignoreTagsWithoutTID", false);
		this.writePower = XMLMarshallableUtil.getBigDecimal(m, "writePower", new BigDecimal(27));
		// Read without a default, unlike onInit's "EPC".
		this.bank = XMLMarshallableUtil.getEnum(m, "memBank", EpcGen2.BANK.class);
				
	    readDurationPay = XMLMarshallableUtil.getInt(m, "readDurationPay", -1);
	    this.opTimeout = XMLMarshallableUtil.getInt(m, "opTimeout", 200);
	    
	    // Copies readDurationPay into a non-positive readDuration. Example: 20 and 0 make
	    // readDuration 20, so the non-sequence start then skips its own auto-stop.
	    if(this.readDurationPay > 0 && this.readDuration <= 0){
			this.readDuration = this.readDurationPay;	
		}
        // Called after all fields are set, so it sees the values just loaded.
        init();
	}	
	
}
