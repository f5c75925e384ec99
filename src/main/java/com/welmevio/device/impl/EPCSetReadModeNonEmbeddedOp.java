/*
 * Drives an RFID reader in a mode that writes an alarm bit pattern into tag EPCs that lack it, and
 * reports tags that already carry it or were just rewritten. Settings come from onInit or fromXMap
 * and go back out through toXMap. start pushes them to the device and reader, then starts or
 * resumes an EPCChanger thread whose reads come back through callback into onRead. Each read EPC
 * is suppressed for cacheTime, checked against the filter mask and then the alarm mask; when the
 * alarm bits don't match, a WriteDataOp selected by TID or EPC rewrites them. Successful writes
 * are grouped per antenna in epcEvent and sent as enabled or disabled alarm events according to
 * the subclass's getEnable, and the tags are then passed to the parent device.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.event.EventBaseSetter;
import com.welmevio.reader.impl.thingmagic.ThingMagicUtil;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceNotifier;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.spec.event.AlarmEvent.AlarmType;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.filter.EPCBasedTagFilter;
import com.welmevio.spec.filter.SelectTagFilter;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.WriteDataOp;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.TagUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

public abstract class EPCSetReadModeNonEmbeddedOp extends EPCAlarmReadModeSupport {

	/**
	 * The mode goes straight to the superclass; every configuration field keeps its Java default
	 * until onInit or fromXMap runs.
	 */
	public EPCSetReadModeNonEmbeddedOp(RFIDOperationMode mode) {
		super(mode);
	}

	/**
	 * Hex text of the Gen2 access password. password holds its integer form, parsed in onInit and
	 * fromXMap and again in getReadContext each time start runs.
	 */
	protected String passwordHex;

	protected int password;

	/**
	 * Read only by the collection overload of onRead: when true, a tag whose alarm bits didn't
	 * match still marks the batch as processed, so the notifier runs even if every write failed.
	 */
	private boolean processAllEpcs;

	/**
	 * alarmMaskHex gives the alarm bits, alarmMaskBitOffset the EPC bit position where both the
	 * compare and the write begin, and alarmMaskBitLength how many bits count; a length of 0 turns
	 * verifyAlarm off.
	 */
	protected int alarmMaskBitOffset;

	protected String alarmMaskHex;

	protected int alarmMaskBitLength;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		if (ch.existsKey("cacheTime")) {
			cacheTime = ch.getInt("cacheTime", 0);
		} else {
			cacheTime = 0;
		}
		// TIDs of tags that already match are kept for 300000 ms (1000 * 60 * 5) unless configured
		// otherwise.
		tidCacheTime = ch.getInt("tidCacheTime", 1000 * 60 * 5);
		processAllEpcs = ch.getBoolean("processAllEpcs", false);
		writePower = ch.getBigDecimal("writePower", 30.0);
		alarmMaskHex = ch.getString("alarmMaskHex", "0x0000");
		alarmMaskBitOffset = ch.getInt("alarmMaskBitOffset", 0);
		alarmMaskBitLength = ch.getInt("alarmMaskBitLength", 0);
		// A password TagUtil can't parse is printed and replaced by 0 so startup goes on;
		// getReadContext later re-parses passwordHex with another helper and overwrites this
		// value.
		try {
			passwordHex = ch.getString("passwordHex", "0x12345678");
			password = TagUtil.getIntFromPassword(passwordHex);
		} catch (Exception e) {
			e.printStackTrace();
			password = 0;
		}

		enableTID = ch.getBoolean("enableTID", true);
		TIDLength = ch.getInt("TIDLength", 48);
		// TIDLength 48 and TIDOffset 0x20 (32) by default; the same two values configure the TID
		// read in start and build the SelectTagFilter for writes in onRead, so changing them
		// affects both.
		TIDOffset = ch.getInt("TIDOffset", 0x20);
		ignoreTagsWithoutTID = ch.getBoolean("ignoreTagsWithoutTID", false);

		// tidCache is used in onRead without a null check, so both caches must be created here
		// before any read arrives.
		this.tmpCache = ObjectCacheManager.getNew("DEFAULT", "DEFAULT");
		this.tidCache = ObjectCacheManager.getNew("DEFAULT", "DEFAULT");
	}

	/**
	 * Rebuilt for every tag that needs a write and used only inside the onRead call that built it.
	 */
	private WriteDataOp writeData;

	/**
	 * Maps each cleaned EPC to itself for cacheTime ms so a re-read within that time is skipped
	 * entirely by onRead; getReadContext clears it.
	 */
	private ObjectCache tmpCache;
	
	/**
	 * Records TIDs of tags already carrying the pattern; an entry is put only when absent, so
	 * repeat reads don't extend its lifetime.
	 */
	private ObjectCache tidCache;

	private int cacheTime;

	/**
	 * When true, a tag with no TID is never written, because the EPC-based selection fallback is
	 * skipped.
	 */
	private boolean ignoreTagsWithoutTID;

	private int tidCacheTime;

	/**
	 * Sent as RF_WRITE_POWER in start; defaults to 30.0 in onInit and 30 in fromXMap.
	 */
	private BigDecimal writePower;

	/**
	 * The map from getReadContext that start copies entry by entry onto the device.
	 */
	private Map<ReaderParam, Object> params;

	// true when the operation enables the alarm pattern, false when it disables it
	protected abstract boolean getEnable();

	@Override
	protected void verify(int length, String hexMask, boolean sw) {
		super.verify(length, hexMask, false);
	}

	/**
	 * Each hex digit holds 4 bits, so a mask that cleans to 4 digits covers 16 bits and a length
	 * of 17 throws. A length of 0 or less skips the check, and a null cleaned mask counts as 0
	 * digits.
	 */
	protected void verifyAlarm(int length, String alarmMask) {
		if (length > 0) {
			String cleanHex = HexStringX.cleanHex(alarmMask);
			if (cleanHex == null || cleanHex.length() * 4 < length) {
				throw new RuntimeException("ALARM_MASKLENGTH_AND_MASK_MISMATCH mask is "
						+ (cleanHex == null ? 0 : cleanHex.length()) + " hex chars. Length is " + length + " bits");
			}
		}
	}

	@Override
	public void start() throws DeviceException {

		// Cached state is dropped and start-up calibration applied before any reader parameter is
		// touched.
		this.cleanCache();

		this.applyStartUpCalibration();

		ReaderParam rp = null;
		try {
			// A bad filter or alarm mask throws here, and the generic catch turns it into
			// DeviceException 17 before the changer thread is created.
			verify(filterMaskBitLength, filterMaskHex, swFilterOnly);
			verifyAlarm(alarmMaskBitLength, alarmMaskHex);

			if ("0.0.0.0".equals(reader.getIP())) {
				reader.setIP(device.getRFReaderIP());
			}

			// set basic setup
			params = getReadContext(device, 0, 0);
			// getReadContext also clears tmpCache, raises an offTime of 0 to 1 and re-parses the
			// password, so every start begins with an empty EPC suppression cache.
			if (params != null) {
				for (ReaderParam p : params.keySet()) {
					rp = p;
					device.setParameter(p, params.get(p));
				}
			}

			rp = ReaderParam.INV_TM_USE_FAST_SEARCH;
			device.setParameter(ReaderParam.INV_TM_USE_FAST_SEARCH, useFastSearch);

			rp = ReaderParam.RF_ASYNCH_ONTIME;
			device.setParameter(ReaderParam.RF_ASYNCH_ONTIME, onTime);
			rp = ReaderParam.RF_ASYNCH_OFFTIME;
			device.setParameter(ReaderParam.RF_ASYNCH_OFFTIME, offTime);

			// With a Gen2 filter the reader is initialised first and the filter applied after;
			// without one the filter is cleared to null before initReader, so no filter from an
			// earlier start remains.
			if (this.getApplyEPCGen2Filter()) {
				initReader(reader);
				rp = ReaderParam.GEN2_FILTER;
				this.applyEPCGen2Filter(reader);
			} else {
				rp = ReaderParam.GEN2_FILTER;
				reader.setParameter(ReaderParam.GEN2_FILTER, null);
				initReader(reader);
			}

			rp = ReaderParam.TAG_ID_LENGTH;
			reader.setParameter(ReaderParam.TAG_ID_LENGTH, TIDLength);

			rp = ReaderParam.TAG_ID_OFFSET;
			reader.setParameter(ReaderParam.TAG_ID_OFFSET, TIDOffset);

			rp = ReaderParam.TAG_ID;
			reader.setParameter(ReaderParam.TAG_ID, enableTID);

			rp = ReaderParam.RF_WRITE_POWER;
			reader.setParameter(ReaderParam.RF_WRITE_POWER, writePower);

		} catch (ParamException e) {
			// A ParamException skips the remaining parameters but is only logged, at most once per
			// 600000 ms (10 minutes), and start continues to the thread setup below.
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "_TID_ERROR",
					600000L)) {
				String msg = "Device[" + device.getID() + "] error setting TID parameter: " + e.getMessage();
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
				AdvanNetUtil.getStatus().addMessage(
						AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR, device, msg, e),
						true, 10 * 1000L);
			}
		} catch (Exception e) {
			// Any other failure is logged, reported as an internal error and rethrown as
			// DeviceException 17, so running stays unchanged and no thread is started.
			String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + device.getID() + "] error starting device: " + msg, e);
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
			AdvanNetUtil.getStatus().addMessage(
					AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device,
							"Unknown error (" + msg + ") at device: " + device.getID(), e), true, 10 * 1000L);
			throw new DeviceException(17, e);
		}

		// Reader ports come from the device's antennas and are turned into the changer's
		// parameters below.
		ports = AntennaUtil.getReaderPorts(device.getAntennas());
		running = true;

		// Only the first start creates the EPCChanger; later starts reuse it, refreshing its
		// params and switching reading back on.
		if (this.readerThread == null) {
			readerThread = new EPCChanger(device, this, null);
			readerThread.start();
		}

		Map<Param, Object> changerParams = this.getChangerParams(ports);
		readerThread.setParams(changerParams);
		readerThread.read(true);

		// notify requires holding the thread object's monitor, otherwise Java throws
		// IllegalMonitorStateException; it wakes the changer if it waits on that monitor.
		synchronized (readerThread) {
			readerThread.notify();
		}
	}

	@Override
	public void stop() {
		// Only switches the changer's reading off; shutdown is what ends it. readerThread is
		// dereferenced directly, so stop relies on start having created it.
		readerThread.read(false);
	}

	@Override
	public boolean shutdown() {
		// The changer is shut down before the superclass shutdown, whose result is returned.
		if (readerThread != null) {
			readerThread.shutdown();
		}
		return super.shutdown();
	}

	@Override
	protected Map<ReaderParam, Object> getReadContext(Device d, int mux, int mux2) {
		Map<ReaderParam, Object> params = super.getReadContext(d, mux, mux2);

		// Because start calls this before sending RF_ASYNCH_OFFTIME, an offTime of 0 is raised to
		// 1, along with currentOffTime, and never sent as zero.
		if (offTime == 0) {
			offTime = 0x01;
			currentOffTime = 0x01;
		}

		LogUtil.reset("WRITEOP");
		LogUtil.reset("WRITEOP2");

		// Clearing the suppression cache means EPCs seen before this context was built are handled
		// again.
		if (this.tmpCache != null) {
			this.tmpCache.clear();
		}
		try {
			// On a parse failure the error is reported and password keeps its previous value.
			password = ObjectHelper.figureOutInteger(passwordHex, 0);
		} catch (Exception e) {
			String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + device.getID() + "] error parsing access password");
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
			AdvanNetUtil.getStatus().addMessage(
					AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device,
							"Unknown error (" + msg + ") at device: " + device.getID(), e), 0L);
		}
		return params;
	}

	@Override
	public void onRead(RFIDReader reader, TagData tag) {

		// Single-tag path: only a DeviceNotifier parent is served; any other parent type is just
		// logged.
		if (device instanceof DeviceNotifier) {

			// applyStartFilters returning true drops the tag before it is cached.
			if (this.applyStartFilters(device, tag)) {
				return;
			}

			String epc = HexStringX.cleanHex(tag.getEPC());
			String tid  = (String) tag.getDataForId(TagDataValueId.TID);
			// Each tag must carry an Integer ANTENNA_PORT value, since it is unboxed directly.
			int antenna = ((Integer) tag.getDataForId(TagDataValueId.ANTENNA_PORT)).intValue();
			// An EPC still in tmpCache was handled within the last cacheTime ms and is ignored.
			// Otherwise it is cached now, before any write, so a failed write isn't retried until
			// the entry expires.
			if (tmpCache != null && tmpCache.get(epc) != null) {
				return;
			}
			//cache the EPC for a certain period of time
			if (tmpCache != null) {
				tmpCache.put(epc, epc, cacheTime);
			}

			boolean process = false;
			boolean generateEvent = false;

			// epcEvent is a field, emptied at the start of every onRead call and filled per
			// antenna by addTagEvent.
			epcEvent.clear();
			
			try {
				// validate if it gets filtered out
				if (this.discardTag(tag.getEPCBytes(), this.getFilterMask(), this.filterMaskOffset, this.filterMaskBitLength)) {
					// A tag rejected by the filter mask stops here unless swFilterOnly is set, in
					// which case it also goes through the alarm check and may be written.
					if (!swFilterOnly) {
						return;
					}
				}
					
				// If the EPC already holds the alarm bits at alarmMaskBitOffset, the tag counts as
				// processed and its TID is recorded; otherwise the alarm bits are written into it.
				int maskBitLength = alarmMaskBitLength;
	
				// Here we check to see if this epc matters
				if (TagUtil.acceptsBits(tag.getEPCBytes(), HexStringX.getArrayFromHexString(alarmMaskHex), alarmMaskBitOffset , maskBitLength, allowExtendedEPCFilter)) {
					process = true;
					if (this.tidCache.get(tid) == null) {
						this.tidCache.put(tid, tid, this.tidCacheTime);
					}
				} else {
	
					try {
						// EPCWithMask yields the word-aligned slice of the EPC with the mask
						// applied; in the Gen2 EPC bank the EPC begins at word 2, after the CRC
						// and PC words, hence 0x02 + wordOffset.
						TagUtil.EPCWithMask em = new TagUtil.EPCWithMask(epc, alarmMaskBitOffset);
						em.setMask(alarmMaskHex, maskBitLength);
						int wordOffset;
						short words[];
						wordOffset = em.getMaskWordOffset();
						words = em.getWordMask();
						writeData = new WriteDataOp(EpcGen2.BANK.EPC, 0x02 + wordOffset, words, password);
						String newEPC = em.getMaskedEPC();
	
						// The write goes out on the antenna that read the tag, with the configured
						// access password, which the finally block resets to 0 after every
						// attempt.
						reader.setParameter(ReaderParam.TAG_OP_ANTENNA, new Integer(antenna));
						reader.setParameter(ReaderParam.GEN2_ACCESS_PASSWORD, password);
						
						// With a TID the tag is selected by its TID; without one by its raw EPC,
						// unless ignoreTagsWithoutTID is set, in which case the tag is neither
						// written nor marked processed.
						if (tid != null && tid.length() != 0) {
							
									reader.executeOp(writeData, new SelectTagFilter(false, EpcGen2.BANK.TID, TIDOffset, TIDLength, 
											HexStringX.getArrayFromHexString(tid)));
									String msg = "Device[" + device.getID() + "] tag[" + epc + "] successfully changed to " + newEPC;

									if (this.debug) {
										log.info(msg);
									}
									// Only a write that returns without an exception marks the tag
									// processed and queues it for the alarm event.
									process = true;
									generateEvent = true;
									this.addTagEvent(epcEvent, epc, antenna);
									AdvanNetUtil.getStatus().addMessage(
											AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INFO, device, msg, null), false,
											0L);
						} else {
							if (!ignoreTagsWithoutTID) {
								reader.executeOp(writeData, new EPCBasedTagFilter(tag.getEPC()));
								
								String msg = "Device[" + device.getID() + "] tag[" + epc + "] successfully changed to " + newEPC;

								if (this.debug) {
									log.info(msg);
								}
								process = true;
								generateEvent = true;
								this.addTagEvent(epcEvent, epc, antenna);
								AdvanNetUtil.getStatus().addMessage(
										AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INFO, device, msg, null), false,
										0L);
							}
						}
					} catch (RFIDReaderException e) {
						// Write failures are logged at most once per 60000 ms under WRITEOP, with
						// the reader error code in hex and enabling or disabling per getEnable;
						// the tag stays in tmpCache, so it isn't retried until cacheTime passes.
						if (LogUtil.shouldLogWithTimeFrequency("WRITEOP", 60000L)) {
							String msg = "Error[" + (HexStringX.printHex(HexStringX.getArrayFromInt(e.getCode())) + "] "
									+ (this.getEnable() ? "enabling" : "disabling"))
									+ " EPC pattern in " + epc + ". Error msg: "
									+ ThingMagicUtil.getHumanErrorDescription(e);
							log.warn(msg, e);
							AdvanNetUtil.getStatus().addMessage(
									AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device, msg, null),
									true, 0L);
						}
					} finally {
						reader.setParameter(ReaderParam.GEN2_ACCESS_PASSWORD, 0);
					}
				}
	
			} catch (Exception e) {
				// Other errors are reported, but already queued events below are still sent.
				e.printStackTrace();
				String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
				msg = "Device[" + device.getID() + "] error processing data: " + msg;
				log.error(msg);
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
				AdvanNetUtil.getStatus().addMessage(
						AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device, msg, e), true, 0L);
			}
			
			if (generateEvent) {
				// One TagAlarmEvent goes out per antenna. Each EPC in the buffer is followed by a
				// comma, so for antenna 1 with EPCs A and B the text A,B, is trimmed to A,B.
				for (Integer antennaPort : epcEvent.keySet()) {
					long now = System.currentTimeMillis();
					StringBuffer epcs = epcEvent.get(antennaPort);
					epcs = epcs.deleteCharAt(epcs.length() - 1);
					TagAlarmEvent tae = (TagAlarmEvent) AdvanNetEventUtil.createEvent(TagAlarmEvent.class,
							this.getEnable() ? DeviceEvent.EventType.TAG_ALARM_ENABLED : DeviceEvent.EventType.TAG_ALARM_DISABLED);
					tae.getContext().put("DEVICE_ID", device.getID());
					tae.getContext().put("ALARM_TYPE", AlarmType.EPC_EAS);
					tae.setEPC(epcs.toString());
					tae.setAntennaPort("" + antennaPort);
					((EventBaseSetter) tae).setTimeStamp(now);
					AdvanNetEventUtil.sendEvent(tae, EventUtil.RUNTIME_ASYNCH_MAX_5);
				}
			}
			
			// A tag that neither matched nor was written goes no further unless swFilterOnly is
			// set.
			if (!process && !swFilterOnly) {
				return;
			}	
			try {
							
				// notifyTag and the cache update run before the parent notifier sees the tag.
				notifyTag(tag);
				
				updateCache(tag, false);
				DeviceNotifier dn = (DeviceNotifier) device;
				dn.notify(reader, tag);

			} catch (Exception e) {
				String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
				msg = "Device[" + device.getID() + "] error processing data: " + msg;
				log.error(msg);
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
				AdvanNetUtil.getStatus().addMessage(
						AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device, msg, e), true, 0L);
			}
		} else {
			log.warn("Device[" + device.getID() + "] parent is of invalid type: " + device.getClass().getName());
		}

	}

	private EPCChanger readerThread;

	private int[] ports;

	@Override
	public void callback(com.welmevio.spec.reader.RFIDDeviceCallback.Event event) {
		// handleErrorEvents returning true means the event was consumed; only TAG_READ events
		// reach onRead, with this operation's own reader.
		if (this.handleErrorEvents(event)) {
			return;
		}

		if (RFIDDeviceCallback.Event.EventType.TAG_READ == event.getType()) {
			onRead(this.reader, event.getReads());
		}

	}

	/**
	 * Per-antenna comma-separated EPC lists for the current onRead call, keyed by antenna port and
	 * sent as one event per key.
	 */
	Map<Integer, StringBuffer> epcEvent = new HashMap<Integer, StringBuffer>();
	
	@Override
	public void onRead(RFIDReader reader, Collection<TagData> unmodifiableTags) {
		
		// Batch path: applyStartFilters copies the accepted tags into filtered1, and an empty
		// result ends the call.
		Collection<TagData> filtered1 = new ArrayList<TagData>();
		this.applyStartFilters(device, unmodifiableTags, filtered1);

		if (filtered1.isEmpty()) {
			return;
		}

		boolean process = false;
		boolean generateEvent = false;
		
		epcEvent.clear();
		try {
			// filtered collects what the parents see: every tag that passes the filter mask, plus
			// rejected ones when swFilterOnly is set; tags suppressed by tmpCache are left out.
			Collection<TagData> filtered = new ArrayList<TagData>();

			
			for (TagData tag : filtered1) {
				
				String epc = HexStringX.cleanHex(tag.getEPC());
				String tid  = (String) tag.getDataForId(TagDataValueId.TID);
				int antenna = ((Integer) tag.getDataForId(TagDataValueId.ANTENNA_PORT)).intValue();
				if (tmpCache != null && tmpCache.get(epc) != null) {
					continue;
				}
				//cache the EPC for a certain period of time
				if (tmpCache != null) {
					tmpCache.put(epc, epc, cacheTime);
				}
				
				
				// validate if it gets filtered out
				if (this.discardTag(tag.getEPCBytes(), this.getFilterMask(), this.filterMaskOffset, this.filterMaskBitLength)) {
					// A rejected tag is kept only for software filtering and never reaches the
					// alarm check or a write.
					if (swFilterOnly) {
						filtered.add(tag);
					}
					continue;
				}
					
				// A tag that passes the filter goes to the parents whether or not its alarm bits
				// match or its write succeeds.
				filtered.add(tag);
				
				int maskBitLength = alarmMaskBitLength;
	
				// Here we check to see if this epc matters
				if (TagUtil.acceptsBits(tag.getEPCBytes(), HexStringX.getArrayFromHexString(alarmMaskHex), alarmMaskBitOffset , maskBitLength, allowExtendedEPCFilter)) {
					
					// One matching tag is enough to mark the whole batch processed.
					process = true;
					if (this.tidCache.get(tid) == null) {
						this.tidCache.put(tid, tid, this.tidCacheTime);
					}
					
				} else {
					try {
						TagUtil.EPCWithMask em = new TagUtil.EPCWithMask(epc, alarmMaskBitOffset);
						em.setMask(alarmMaskHex, maskBitLength);
						int wordOffset;
						short words[];
						wordOffset = em.getMaskWordOffset();
						words = em.getWordMask();
						// Same write as the single-tag path: the masked slice goes to EPC bank
						// word 0x02 + wordOffset.
						writeData = new WriteDataOp(EpcGen2.BANK.EPC, 0x02 + wordOffset, words, password);
						String newEPC = em.getMaskedEPC();
	
						reader.setParameter(ReaderParam.TAG_OP_ANTENNA, new Integer(antenna));
						reader.setParameter(ReaderParam.GEN2_ACCESS_PASSWORD, password);
						
						if (tid != null && tid.length() != 0) {
							
							reader.executeOp(writeData, new SelectTagFilter(false, EpcGen2.BANK.TID, TIDOffset, TIDLength, HexStringX.getArrayFromHexString(tid)));

									String msg = "Device[" + device.getID() + "] tag[" + epc + "] successfully changed to " + newEPC;

									if (this.debug) {
										log.info(msg);
									}
									process = true;
									generateEvent = true;
									this.addTagEvent(epcEvent, epc, antenna);
									AdvanNetUtil.getStatus().addMessage(
											AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INFO, device, msg, null), false,
											0L);
						} else {
							if (!ignoreTagsWithoutTID) {
								reader.executeOp(writeData, new EPCBasedTagFilter(tag.getEPC()));
								String msg = "Device[" + device.getID() + "] tag[" + epc + "] successfully changed to "
										+ newEPC;

								if (this.debug) {
									log.info(msg);
								}
								process = true;
								generateEvent = true;
								this.addTagEvent(epcEvent, epc, antenna);
								AdvanNetUtil.getStatus().addMessage(
										AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INFO, device, msg, null), false,
										0L);
							}
						}
					} catch (RFIDReaderException e) {
						if (LogUtil.shouldLogWithTimeFrequency("WRITEOP", 60000L)) {
							String msg = "Error[" + (HexStringX.printHex(HexStringX.getArrayFromInt(e.getCode())) + "] "
									+ (this.getEnable() ? "enabling" : "disabling"))
									+ " EPC pattern in " + epc + ". Error msg: "
									+ ThingMagicUtil.getHumanErrorDescription(e);
							log.warn(msg, e);
							AdvanNetUtil.getStatus().addMessage(
									AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device, msg, null),
									true, 0L);
						}
					} finally {
						reader.setParameter(ReaderParam.GEN2_ACCESS_PASSWORD, 0);
					}
					
					// With processAllEpcs, a non-matching tag marks the batch processed even when
					// its write failed or was skipped.
					if (this.processAllEpcs) {
						process = true;
					}					
				}
			}


			// An RFIDDeviceCallback parent receives filtered in every case, before events are sent
			// and before the process check.
			if (device instanceof RFIDDeviceCallback) {
				((RFIDDeviceCallback) device).onRead(reader, filtered);
			}

			if (device instanceof DeviceNotifier) {
				try {
					
					if (generateEvent) {
						for (Integer antenna : epcEvent.keySet()) {
							long now = System.currentTimeMillis();
							StringBuffer epcs = epcEvent.get(antenna);
							epcs = epcs.deleteCharAt(epcs.length() - 1);
							TagAlarmEvent tae = (TagAlarmEvent) AdvanNetEventUtil.createEvent(TagAlarmEvent.class,
									this.getEnable() ? DeviceEvent.EventType.TAG_ALARM_ENABLED : DeviceEvent.EventType.TAG_ALARM_DISABLED);
							tae.getContext().put("DEVICE_ID", device.getID());
							tae.getContext().put("ALARM_TYPE", AlarmType.EPC_EAS);
							tae.setEPC(epcs.toString());
							tae.setAntennaPort("" + antenna.intValue());
							((EventBaseSetter) tae).setTimeStamp(now);
							AdvanNetEventUtil.sendEvent(tae, EventUtil.RUNTIME_ASYNCH_MAX_5);
						}
					} 
					
					// When any tag matched, was written or hit processAllEpcs, or swFilterOnly is
					// set, the notifier receives the whole filtered list, not only those tags.
					if (process || swFilterOnly) {
						
						notifyTags(filtered);
						
						updateCache(filtered, false);
						
						DeviceNotifier dn = (DeviceNotifier) device;
						dn.notify(reader, filtered);
					}

				} catch (Exception e) {
					String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
					msg = "Device[" + device.getID() + "] error processing data: " + msg;
					log.error(msg);
					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
					AdvanNetUtil.getStatus().addMessage(
							AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device, msg, e), true, 0L);
				}
			} else {
				log.warn("Device[" + device.getID() + "] parent is of invalid type: " + device.getClass().getName());
			}
		} catch (Exception e) {
			// An exception escaping the loop abandons the rest of the batch, including the parent
			// callbacks and events.
			e.printStackTrace();
			String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
			msg = "Device[" + device.getID() + "] error processing data: " + msg;
			log.error(msg);
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
			AdvanNetUtil.getStatus().addMessage(
					AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device, msg, e), true, 0L);
		}

	}
	
	/**
	 * Appends the EPC and a comma to the antenna's buffer, creating it on first use; the sender
	 * strips the final comma.
	 */
	private void addTagEvent(Map<Integer, StringBuffer> epcEvent, String epc, int antenna) {
		StringBuffer sb = epcEvent.get(antenna);
		if (sb == null) {
			sb = new StringBuffer();
			epcEvent.put(antenna, sb);
		}
		sb.append(epc);
		sb.append(',');
	}

	@Override
	public java.util.Map toXMap() {
		java.util.Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "alarmMaskHex", this.alarmMaskHex);
		XMLMarshallableUtil.setInt(m, "alarmMaskBitOffset", this.alarmMaskBitOffset);
		XMLMarshallableUtil.setInt(m, "alarmMaskBitLength", this.alarmMaskBitLength);

		XMLMarshallableUtil.setString(m, "passwordHex", this.passwordHex);
		XMLMarshallableUtil.setBoolean(m, "processAllEpcs", this.processAllEpcs);
		XMLMarshallableUtil.setInt(m, "cacheTime", this.cacheTime);
		
		XMLMarshallableUtil.setBoolean(m, "enableTID", this.enableTID);
		XMLMarshallableUtil.setInt(m, "TIDLength", this.TIDLength);
		XMLMarshallableUtil.setInt(m, "TIDOffset", this.TIDOffset);
		XMLMarshallableUtil.setBoolean(m, "ignoreTagsWithoutTID", this.ignoreTagsWithoutTID);
		XMLMarshallableUtil.setBigDecimal(m, "writePower", this.writePower);
		return m;
	}

	@Override
	public void fromXMap(java.util.Map m) throws InvalidFormatException {
		super.fromXMap(m);

		// Absent offset and length keys become 0, so a map without them disables verifyAlarm.
		this.alarmMaskHex = XMLMarshallableUtil.getString(m, "alarmMaskHex");
		if (m.containsKey("alarmMaskBitOffset")) {
			this.alarmMaskBitOffset = XMLMarshallableUtil.getInt(m, "alarmMaskBitOffset");
		} else {
			this.alarmMaskBitOffset = 0;
		}

		if (m.containsKey("alarmMaskBitLength")) {
			this.alarmMaskBitLength = XMLMarshallableUtil.getInt(m, "alarmMaskBitLength");
		} else {
			this.alarmMaskBitLength = 0;
		}

		// Defaults here differ from onInit: processAllEpcs true and cacheTime 1000 ms. An
		// exception in any of these four steps skips the rest and leaves password at 0.
		try {
			this.passwordHex = XMLMarshallableUtil.getString(m, "passwordHex", "0x12345678");
			this.processAllEpcs = XMLMarshallableUtil.getBoolean(m, "processAllEpcs", true);
			this.cacheTime = XMLMarshallableUtil.getInt(m, "cacheTime", 1000);
			this.password = TagUtil.getIntFromPassword(this.passwordHex);
		} catch (Exception e) {
			e.printStackTrace();
			password = 0;
		}
		// As in onInit, a missing enableTID key means TID reading stays on.
		if (m.containsKey("enableTID")) {
			enableTID = XMLMarshallableUtil.getBoolean(m, "enableTID", false);
		} else {
			enableTID = true;
		}
		TIDLength = XMLMarshallableUtil.getInt(m, "TIDLength", 48);
		TIDOffset = XMLMarshallableUtil.getInt(m, "TIDOffset", 0x20);
		ignoreTagsWithoutTID = XMLMarshallableUtil.getBoolean(m, "ignoreTagsWithoutTID", false);
		writePower = XMLMarshallableUtil.getBigDecimal(m, "writePower", new BigDecimal(30));
		// init runs last so it sees every loaded value.
		this.init();
	}

	@Override
	public String toString() {
		// Gives text such as MODE[on:X,off:Y,epcMaskHex:Z]: the timing and alarm mask only, not
		// the filter mask.
		StringBuffer sb = new StringBuffer(this.getMode().toString());
		sb.append("[");
		sb.append("on:" + this.onTime);
		sb.append(",off:" + this.offTime);
		sb.append(",epcMaskHex:" + this.alarmMaskHex);
		sb.append("]");
		return sb.toString();
	}
}
