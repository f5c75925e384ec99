/*
 * Turns raw RFID inventory cycles into TAG_ADDED and TAG_REMOVED events for asset location. Each
 * readFromReader cycle reads through the superclass, optionally screening EPCs with an Inditex
 * filter. It can also reject reads whose antenna lies outside the interest zones, judged by stored
 * extended location. Surviving reads are deduplicated per cycle and update a per-EPC TagStatus
 * kept in an expiring cache; a tag is added once enough reads fall inside the add window. At most
 * every removePeriodSecs, checkRemoved sweeps that cache and removes tags unread for longer than
 * the remove window. fromXMap must supply zones and options, and start() must create the cache and
 * fetch the location storage before any reading.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.event.EventManager;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.filter.TagXFilter;
import com.welmevio.spec.inditex.InditexEPC_V1;
import com.welmevio.spec.inditex.InditexMultiFilter;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.LocationDataContainer;
import com.welmevio.spec.model.LocationStorage;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.CyclicArrayLong;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.collections.Z0ByteObjectFactoryValueExpireCache;
import com.welmevio.util.collections.Z0TagDataXValueLessExpireCache;
import com.welmevio.util.math.MeasureStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.agrona.BitUtil;

public class AdvanTrackAssetLocationReadMode extends SynchReadMode {
	/**
	 * Lower-case hex EPCs loaded from the "expected" JSON key; they only feed the diagnostic
	 * counts and logs, never the add or remove decisions.
	 */
	private Set<String> EXPECTED_EPCS  = new HashSet<String>();

	/**
	 * Global flag; together with the periodic printAll it makes checkRemoved dump the list of
	 * added tags and the cache status.
	 */
	protected static final boolean DEBUG_CACHE = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.readmode.DebugCache", "com.welmevio.readmode.DebugCache", false);


	protected static  ClassLog log = ClassLogFactory.getLog("[ADTR_TRACK]");
	private static final int DEF_SEQ_SIZE = 128;

	/**
	 * Describes a packed long with bits 0–42 for a timestamp, bits 43–54 for an antenna code and
	 * bits 55–62 for RSSI; the history values written in readFromReader use their own narrower
	 * layout.
	 */
	private static final int TS_OFFSET = 0;
	private static final long TS_MASK = 0x7FFFFFFFFFFL; //43 bits for ts

	private static final int ANTENNA_OFFSET = TS_OFFSET + 43;
	private static final long ANTENNA_MASK = 0xFFFL << ANTENNA_OFFSET;
	private static final int ANTENNA_BASE_MASK = 0xFFF;

	private static final int RSSI_OFFSET = ANTENNA_OFFSET + 12;
	private static final int RSSI_BASE_MASK = 0xFF; //8bits for RSSI
	private static final long RSSI_MASK = (long) RSSI_BASE_MASK << RSSI_OFFSET;

	/**
	 * Per-EPC TagStatus keyed by EPC bytes; entries are pooled objects built by allocateObject and
	 * cleared by resetObject when reused.
	 */
	private Z0ByteObjectFactoryValueExpireCache<TagStatus> cache;
	private int addedTagsWindowSecs;
	private int removedTagsWindowSecs;
	private int addedTagsMinReads;
	private int seqSize;
	private long lastRemovedTime = System.nanoTime();
	private int removePeriodSecs;
	private long lastPrintAll = System.nanoTime();
	/**
	 * Placeholder until onInit overwrites it with the configured period in nanoseconds.
	 */
	private long printAllPeriodNanos = System.nanoTime();

	/**
	 * Zones whose antennas count as in range; empty, or containing DO_NOT_USE, turns off location
	 * filtering in start().
	 */
	private EnumSet<Zone> interestZones = EnumSet.noneOf(Zone.class);
	private int accuracyThreshold = 80;
	private boolean isAdvanTrack200 = false;
	private LocationStorage storage;
	private String adtrJSONConf;
	private long repeatAddPeriodNanos;
	private InditexMultiFilter inditexMultiFilter;
	/**
	 * Per-cycle deduplication set: cleared at the start of each readFromReader, so a tag updates
	 * its TagStatus at most once per cycle; entries also expire after 5 seconds.
	 */
	Z0TagDataXValueLessExpireCache tagCacheX = new Z0TagDataXValueLessExpireCache.Builder().withInitialCapacity(512).doUseAntenna(false).withTTLNS( TimeUnit.SECONDS.toNanos(5)  ).build();
	int currentlyAdded = 0;
	long totalMoves = 0;
	ThroughputX t = ThroughputX.getThroughput(5*60*1000);
	private LocationDataContainer.AntennaFilter antennaFilter;
	Set<String> accepted = new HashSet<String>();
	Set<String> rejected = new HashSet<String>();
	private InditexEPC_V1 inditexEPC_V1 = InditexEPC_V1.buildInditexEPC();
	/**
	 * Per-cycle accept and reject tallies per EPC, filled by acceptTagLocation and cleared at each
	 * cycle; its size is logged as total reads.
	 */
	private Map<String, AcceptStatus> mm = new HashMap<String, AcceptStatus>();


	public AdvanTrackAssetLocationReadMode() {
		super(RFIDOperationMode.DYNAMIC_INVENTORY);
	}




	protected AdvanTrackAssetLocationReadMode(RFIDOperationMode mode) {
		super(mode);
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// Each window or period is read under a local key with a global fallback key and then
		// passed through MathUtil.limit with its two bounds.
		addedTagsWindowSecs = MathUtil.limit(ch.getIntX("addedTagsWindowSecs","com.welmevio.inditex.readmode.ADTRAssetLocation.AddedTagsWindowSecs", 3), 60, 3600);
		addedTagsMinReads = MathUtil.limit(ch.getIntX("addedTagsMinReads", "com.welmevio.inditex.readmode.ADTRAssetLocation.AddedTagsMinReads", 2), 2,  30);
		removedTagsWindowSecs = MathUtil.limit(ch.getIntX("removedTagsWindowSecs", "com.welmevio.inditex.readmode.ADTRAssetLocation.RemovedTagsWindowSecs", 3), 60,  3600);
		// Rounded up to a power of two, e.g. 100 becomes 128; this is the history length of each
		// new TagStatus.
		seqSize = BitUtil.findNextPositivePowerOfTwo(ch.getIntX("seqSize", "com.welmevio.tracker.sequence.SeqSize", DEF_SEQ_SIZE));
		removePeriodSecs = MathUtil.limit(ch.getIntX("removePeriodSecs", "com.welmevio.inditex.readmode.ADTRAssetLocation.RemovePeriodSecs", 30), 10, 120);
		printAllPeriodNanos = TimeUnit.MINUTES.toNanos(MathUtil.limit(ch.getIntX("printAllPeriodMins", "com.welmevio.inditex.readmode.ADTRAssetLocation.PrintAllPeriodMins", 5), 3,  180));
	}

	@Override
	public  void start() throws DeviceException {
		generateReadEvents = false;
		// Location filtering needs at least one zone, and DO_NOT_USE vetoes it even alongside
		// other zones.
		useExtendedLocation = interestZones.size()>0 && !interestZones.contains(Zone.DO_NOT_USE);
		if (isAdvanTrack200) {
			useAdvanTrack200Location = true;
		} else {
			useAdvanTrack200Location = false;
		}
		storage = AdvanNetManager.getGlobal().getLocStorage();
		super.start();

		
		// Recomputed after super.start(), so these fields end up with the values derived here
		// whatever the superclass start set.
		useExtendedLocation = interestZones.size()>0 && !interestZones.contains(Zone.DO_NOT_USE);
		if (isAdvanTrack200) {
			useAdvanTrack200Location = true;
		} else {
			useAdvanTrack200Location = false;
		}
		storage = AdvanNetManager.getGlobal().getLocStorage();

		
		if ( cache==null ) {
			// Entries expire after twice the longer of the two windows, e.g. windows of 60 s and
			// 120 s give 240 s, so a tag should normally be removed by checkRemoved before
			// expiring.
			cache = new Z0ByteObjectFactoryValueExpireCache<AdvanTrackAssetLocationReadMode.TagStatus>(DEF_SEQ_SIZE, TimeUnit.SECONDS.toNanos(Math.max(addedTagsWindowSecs, removedTagsWindowSecs))*2, 0.5f) {

				@Override
				public TagStatus allocateObject() {
					return new TagStatus(seqSize, addedTagsWindowSecs);
				}

				@Override
				public void resetObject(TagStatus value) {
					value.clear();
				}
				
			};
		}
		// Every start begins with an empty cache and a zero added count, so tags already present
		// will be added again.
		cache.clear();
		currentlyAdded = 0;
	
	}
	
	/**
	 * Reads the advanced JSON options; an empty string or a null parse leaves every field
	 * untouched, and a non-object JSON value throws InvalidFormatException. Fields set before a
	 * failure keep their new values.
	 */
	private void parseJSONConfig( String tmp) {
		if ( ObjectHelper.isVoid(tmp)) return;
		
		Object o  = JSONUtil.fromJSON(tmp);
		
		if ( o==null ) return;
		
		if ( !(o  instanceof Map) ){
			throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());
		} 
		
		Map m = (Map) o;
		
		debug = ObjectHelper.getBoolean("debug", m, false );
		verbose = ObjectHelper.getBoolean("verbose", m, false );
		
		String s = ObjectHelper.getString("expected", m, null );
		 if ( ObjectHelper.isNotVoid(s)) {
			 EXPECTED_EPCS = Collections.unmodifiableSet(StringUtil.toSet(s.toLowerCase(), ",", true));
			 log.info("Loaded list of expected EPCs[" + EXPECTED_EPCS.size() + "]: " + EXPECTED_EPCS );
		 }
		 
		if ( m.containsKey("isAdvanTrack200")) {
			isAdvanTrack200 = ObjectHelper.getBoolean("isAdvanTrack200", m, false );
		}
		
		// Defaults to 360 minutes; 0 turns off the reminder re-add in readFromReader because that
		// check needs a positive period.
		repeatAddPeriodNanos = TimeUnit.MINUTES.toNanos(ObjectHelper.getInt("repeatAddPeriodMins", m, 360));
		
		int inditexVersion = ObjectHelper.getInt("InditexVersion", m, 0 );
		
		// A positive InditexVersion builds a fresh filter from the brand, section and type lists;
		// any other value drops the filter so every EPC passes.
		if ( inditexVersion > 0 ) {
			inditexMultiFilter = new InditexMultiFilter(inditexVersion);
			String ss = ObjectHelper.getString("InditexBrand", m, null);
			inditexMultiFilter.addBrands(ss);
			ss = ObjectHelper.getString("InditexSection", m, null);
			inditexMultiFilter.addSection(ss);
			ss = ObjectHelper.getString("InditexType", m, null);
			inditexMultiFilter.addTypes(ss);
			if ( m.containsKey("InditexEnabled")) {
				boolean b = ObjectHelper.getBoolean("InditexEnabled", m, true );
				inditexMultiFilter.setIsEnabled(b);
			}
		} else {
			inditexMultiFilter = null;
		}
		
	}
	
	
	
	
	@Override
	public void setDevice(Device device) {
		super.setDevice(device);
	}

	@Override
	protected Map<ReaderParam, Object> getParamsForAntennaConfig(Antenna ac, RFIDReader reader) {

		Map<ReaderParam, Object> params = super.getParamsForAntennaConfig(ac, reader);

		return params;
	}
	
	@Override
	protected void readFromReader(RFIDReader reader, final List<TagDataX> list) throws Exception {
		// Both the output list and the per-cycle dedup cache start empty each cycle; nowSecs is
		// the single timestamp written into every history entry of this cycle.
		list.clear();
		tagCacheX.clear();
		int nowSecs = (int) (System.currentTimeMillis()/1000);
		
		// The reader-level filter accepts everything when no Inditex filter is set; if decoding an
		// EPC throws, the tag is dropped and the warning is rate-limited through LogUtil with a
		// 10-minute period.
		super.readFromReader(reader,list, new TagXFilter() {
			@Override
			public Map toXMap() {return null;}
			@Override
			public  void fromXMap(Map m)  throws InvalidFormatException   {}
			@Override
			public void addHiddenAttributes(Collection<String> atts) {}
			@Override
			public void addHiddenAttribute(String att) {}
			
			@Override
			public boolean accepts(TagDataX tag) {
				if ( inditexMultiFilter==null ) return true;
				try {
					return inditexMultiFilter.accepts(inditexEPC_V1.loadData(tag));
				} catch (Exception e) {
					if( LogUtil.shouldLogWithTimeFrequency(getClass().hashCode(), 10*60*1000)) {
						log.warn("",e);
					}
					return false;
				}
			}
		});

		
		int reads = list.size();
		int uniques = 0;
		
		log.info("**************************** READ CYCLE ***************************");
		
		accepted.clear();
		rejected.clear();
		mm.clear();
		
		// Starts with every expected EPC and loses each one that gets read, so what is left are
		// expected tags never seen this cycle.
		Set<String> readMisses = new HashSet<String>(EXPECTED_EPCS);
		Set<String> readOks = new HashSet<String>();
		Set<String> allReads = new HashSet<String>();
		
		readLoop:
		for ( int i = 0; i<reads;i++  ) {
			TagDataX tag = list.get(i);
			String epc = tag.getEPC().toHexString().toLowerCase();
			
			allReads.add(epc);
			if ( EXPECTED_EPCS.contains(epc)) {
				readOks.add(epc);
				readMisses.remove(epc);
			}
			
			// Once an EPC is accepted in this cycle it is never put back into rejected; a later
			// accepted read also takes it out of rejected, so any accepted read wins.
			if ( useExtendedLocation ) {
				if ( !acceptTagLocation(tag) ) {
					if ( !accepted.contains(epc)) {
						rejected.add(epc);
					}
					continue;
				} else {
					accepted.add(epc);
					rejected.remove(epc);
				}
			}
			
			
			if ( inditexMultiFilter != null ) {
				inditexEPC_V1.loadData(tag);
				if ( !inditexMultiFilter.accepts(inditexEPC_V1)) {
					continue;
				} 
			}
			
			allReads.add(epc);
			if ( EXPECTED_EPCS.contains(epc)) {
				readOks.add(epc);
				readMisses.remove(epc);
			}
			
			if ( useExtendedLocation ) {
				if ( !acceptTagLocation(tag) ) {
					if ( !accepted.contains(epc)) {
						rejected.add(epc);
					}
					continue;
				} else {
					accepted.add(epc);
					rejected.remove(epc);
				}
			}
			
			// The status logic runs only for the first read of an EPC within the cycle; tmpEPC is
			// a fresh copy of the EPC bytes used as the cache key.
			if ( tagCacheX.addIfAbsent(tag) ){
				uniques++;
				byte[] tmpEPC = new byte[tag.getEPC().getLength()];
				tag.getEPC().toByteArray(tmpEPC);
				if (verbose) log.info("EPC[" + HexStringX.printHex(tmpEPC) + "][ASSET_LOCATION] antenna: " + tag.getAntenna()  + "," + tag.getMux1() + "," + tag.getMux2());
				
				TagStatus status = cache.getOrEmpty(tmpEPC);
				try {
					// An already added tag is only re-announced as a reminder once
					// repeatAddPeriodNanos has passed since lastSent; otherwise the read just
					// refreshes its history.
					if ( status.status==TagStatus.ADDED  ) {
						if ( repeatAddPeriodNanos>0 && System.nanoTime()-status.lastSent>repeatAddPeriodNanos ) {
							addTag(tag, status, true);
						}
						continue readLoop;
					} else {
						status.status = TagStatus.READING;


						// counter starts at 1 for the current read, which enters history only in
						// the finally block below. Older entries are walked back from offset 0 and
						// the walk stops at the first one older than addedTagsWindowSecs. Example:
						// minimum 3, window 60 s, entries 10 s and 30 s old give counter 3 and the
						// tag is added.
						if (addedTagsMinReads != 1) {
							int counter = 1;
							for (int index = 0, n = status.history.getSize(); index < n; index++) {
								long v1 = status.history.get(-index);
								long readTime = v1 & 0xFFFFFFFFL;
								if ((nowSecs - readTime) > addedTagsWindowSecs) break;
								counter++;
								if (counter >= addedTagsMinReads) {
									addTag(tag, status, false);
									continue readLoop;
								}
							}
						} else {
							addTag(tag, status, false);
							continue;
						}
					}
				} finally {
					// The finally block runs on every path, including the continue statements, so
					// every unique read is recorded. antennaBase packs (antenna−1) into bits 0–3,
					// mux1 into bits 4–7 and mux2 into bits 8–11. For example antenna 2, mux1 3
					// and mux2 1 give 0x131. value keeps the seconds in the low 32 bits and
					// antennaBase in bits 32–43.
					int antennaBase =  (tag.getAntenna() -1) & 0x0F  | ((int)tag.getMux1() << 4) & 0xF0 | ((int)tag.getMux2() << 8)  & 0xF00;
					long value = ((0xFFFFFFFF & nowSecs)) 
							| ( (((long)antennaBase) << 32 ) & 0xFFF00000000L);
					
					status.history.add(value);
					cache.put(tmpEPC, status);
				}
			}
		}


		
		// Quality counts against the expected list: accepted expected tags are TP and accepted
		// unexpected ones FP; rejected expected tags are FN and rejected unexpected ones TN. FN is
		// then increased by expected tags never read.
		if ( useExtendedLocation && (debug || verbose) ) {
			Set<String> expectedRejected  = new HashSet<String>();
		
			int truePositives = 0, falsePositives = 0, trueNegatives = 0, falseNegative = 0;
			
			for ( String epc : accepted ) {
				if ( EXPECTED_EPCS.contains(epc)) {
					truePositives++;
				} else {
					falsePositives++;
				}
			}
			
			for ( String epc : rejected ) {
				if ( EXPECTED_EPCS.contains(epc)) {
					falseNegative++;
					expectedRejected .add(epc);
				} else {
					trueNegatives++;
				}
			}
			
			int detectedFalseNegatives  = falseNegative;
			
			falseNegative += readMisses.size();
			
			// Example: TP 8, FP 2 and FN 2 give recall 80, precision 80 and F 80. With no accepted
			// tags, precision is 0/0, which Java float division turns into NaN.
			float recall = (float)truePositives/((float)truePositives+falseNegative)*100f;
			float accuracy = ((float)truePositives+falsePositives)/((float)(truePositives+falseNegative+trueNegatives+falsePositives))*100f;
			float precision = (float)truePositives/((float)(truePositives+falsePositives))*100f;
			float f = 2*(recall*precision)/(recall+precision);
			
			if ( verbose ) {
			}
			
			if ( debug ) {
				log.info("[FILTER] All reads [" + allReads.size() + "] **************************");
				log.info(allReads);
				log.info("");
				
				log.info("[FILTER] Accepted[" + accepted.size() + "] ****************************");
				log.info(accepted);
				log.info("");
				
				log.info("[FILTER] Rejected[" + rejected.size() + "] ****************************");
				log.info(rejected);
				log.info("");

				log.info("[FILTER] Expected[" + EXPECTED_EPCS.size() + "] ************************");
				log.info(EXPECTED_EPCS);
				log.info("");
				
				log.info("[FILTER] Expected Rejected[" + expectedRejected.size() + "] ************");
				log.info(expectedRejected);
				log.info("");
				
				log.info("[FILTER] Expected_OK[" + readOks.size() + "] ***************************");
				log.info(readOks);
				log.info("");
				
				log.info("[FILTER] Expected_MISSED[" + readMisses.size() + "] ********************");
				log.info(readMisses);
				log.info("");
				
				log.info("[FILTER] Location Threshold: " + accuracyThreshold + " Zones: " + interestZones );
				log.info("[FILTER] Total reads[" + mm.size() + "] Read rate[" +   readOks.size() + "] Read misses:[" + readMisses.size() +"] Detected FN: " + detectedFalseNegatives + " TP: " +  truePositives + " FP: " + falsePositives  +" TN: " + trueNegatives +  " FN: " + falseNegative );
				log.info("[FILTER] Total time: " + (System.currentTimeMillis()/1000-nowSecs) + " s. Recall[TP/(TP+FN)]: " + recall + " Precision[TP/(TP+FP)]: " + precision + " F: " + f );
			}
		}
		
		if ( reads > 0) {
			log.info("Total cycle reads: " + reads + ". Time " + (System.currentTimeMillis()/1000-nowSecs) + "s. Unique " + uniques + " Transactions: " + totalMoves + " (" + MathUtil.roundTwoDecimals(t.getThroughput()) + ")");
		}
		
		long now = System.nanoTime();
		boolean printAll = false;
		
		// The removal sweep runs at most once per removePeriodSecs; the full dump is further
		// limited to once per printAllPeriodNanos and also needs DEBUG_CACHE.
		if ( (now-lastRemovedTime)>TimeUnit.SECONDS.toNanos(removePeriodSecs) ) {
			
			if ( now-lastPrintAll>printAllPeriodNanos ) {
				lastPrintAll = now;
				printAll = true;
			}
			
			checkRemoved(printAll && DEBUG_CACHE);
			lastRemovedTime = now;
		}
		
		// With Gen2 session S2 the inventoried flag persists between rounds, so the target is
		// switched between A and B after each cycle to read the tags flipped in the previous
		// cycle.
		if ( EpcGen2.SESSION.S2==reader.getParameter(ReaderParam.GEN2_SESSION ) ) {
			if ( EpcGen2.TARGET.A==reader.getParameter(ReaderParam.GEN2_TARGET )) {
				reader.setParameter(ReaderParam.GEN2_TARGET, EpcGen2.TARGET.B);
			} else if (EpcGen2.TARGET.B==reader.getParameter(ReaderParam.GEN2_TARGET ) ){
				reader.setParameter(ReaderParam.GEN2_TARGET, EpcGen2.TARGET.A);
			}
		}
	}
	
	/**
	 * Returns true, without tallying, when the tag has no extended location or no antenna filter
	 * has been built. Otherwise it asks the container whether the read antenna is in range for the
	 * zone filter at accuracyThreshold, logs when verbose or when an expected tag is rejected, and
	 * counts the result in mm.
	 */
	private boolean acceptTagLocation(TagDataX tag) {
		LocationDataContainer extendedLocation = storage.getExtendedLocation(tag);
		if ( extendedLocation!=null && antennaFilter!=null ) {
			final String  epc = tag.getEPC().toHexString().toLowerCase();
			
			int locationIndex = extendedLocation.getLocationAntennaIndex();
			
			MeasureStats interestStats = extendedLocation.getStatistics();
			
			boolean b = extendedLocation.isAntennaInrange(tag.getAntenna(), tag.getMux1(), tag.getMux2(), antennaFilter, accuracyThreshold);
						
			if ( verbose ||  (EXPECTED_EPCS.contains(epc) && !b)) {
				log.info("[FILTER][" + 
							(EXPECTED_EPCS.contains(epc)?"EXPECTED":"NOT_EXPECTED") 
							+ "][" + tag.getEPC().toHexString() + "," + tag.getAntenna()  + "," + tag.getMux1() + "," + tag.getMux2() 
							+ "] " + (b?"ACCEPTED":"REJECTED")  
							+ " MAX: " + interestStats.getMax() + ",MIN: " + interestStats.getMin() + ", READ: " + extendedLocation.getIndicator(tag.getAntenna(), tag.getMux1(), tag.getMux2()) 
							+ " Location: " + extendedLocation.getPort(locationIndex) + "," + extendedLocation.getMux1(locationIndex) + "," + extendedLocation.getMux2(locationIndex));
			}
			
			AcceptStatus as =  mm.get(epc);
			if ( as == null ) {
				as = new AcceptStatus();
				mm.put(epc,as);
			}
			
			if ( b ) {
				as.accepts++;
			} else {
				as.rejects++;
			}
			return b;
		}
		return true;
	}


	/**
	 * Per-EPC tracking state: status moves from NOT_DEFINED to READING to ADDED to REMOVED.
	 * history holds the packed read values, and lastSent is the nanoTime of the last add event.
	 */
	static class TagStatus {
		static final int NOT_DEFINED = 0;
		static final int READING = 1;
		static final int ADDED = 2;
		static final int REMOVED = 3;

		long lastSent = 0;
		int status = NOT_DEFINED;
		CyclicArrayLong  history;
		private int windowSecs;

		TagStatus(int historySize, int windowSecs) {
			history = new CyclicArrayLong(historySize);
			this.windowSecs = windowSecs;
		}

		void clear() {
			status = NOT_DEFINED;
			history.clear();
		}

		/**
		 * Counts entries younger than windowSecs, walking back from offset 0 and stopping at the
		 * first older one. Example: window 60 s with entries 5 s, 59 s and 60 s old gives 2,
		 * because the age test uses >=.
		 */
		int reads() {
			long nowSecs = System.currentTimeMillis()/1000;
			int counter = 0;

			for (int index = 0, n = history.getSize(); index < n; index++) {
				long v = history.get(-index);
				if ((nowSecs - (v & 0xFFFFFFFFL)) >= windowSecs ) {
					break;
				}
				counter++;
			}
			return counter;
		}

		@Override
		public String toString() {
			String s;
			switch (status) {
			case NOT_DEFINED:
				s = "NOT_DEFINED";
				break;
			case READING:
				s = "READING";
				break;
			case ADDED:
				s = "ADDED";
				break;
			case REMOVED:
				s = "REMOVED";
				break;
			default:
				s = "UNKNOWN";
				break;
			}
			return s + "(" + reads() + ")";
		}
	}





	/**
	 * Sweeps every cache entry. NOT_DEFINED entries are skipped and REMOVED ones are dropped.
	 * Otherwise, if the last read (history offset 0) is older than removedTagsWindowSecs, an ADDED
	 * tag gets a remove event and a READING tag is simply dropped. Expired entries are removed
	 * with an event. l is allocated only when printAll is set, and only then is it used.
	 */
	private void checkRemoved(boolean printAll) {
		long nowSecs = System.currentTimeMillis()/1000;
		if ( debug ) log.info("[ASSET_LOCATION] Checking removal...");
		List<String> l;
		if (printAll) {
			l = new ArrayList<String>(); 
		} else {
			l = null;
		}
		cache.forEachEntry((epc, status, expired ) -> {

			if ( verbose) log.info("[ASSET_LOCATION] Check removal[" + HexStringX.printHex(epc) + "][" + status.history.getSize() + "] nowSecs " + nowSecs + " expired: " + expired);

			if ( status.status==TagStatus.NOT_DEFINED ) {
				return;
			} else if ( status.status==TagStatus.REMOVED ) {
				cache.remove(epc);
				return;
			}

			if ( expired ) {
				log.warn("We should not reach this point. Removing a tag cause cache expiration..." );
				removeTag(epc, status);
			} else {
				if ( status.history.getSize() == 0 ) {
					log.warn("We should not reach this point. Tag[" + HexStringX.printHex(epc) + "][" +  status.status + "] history length is 0");
					return;
				}
				long v = status.history.get(0);
				if (( nowSecs - (v & 0xFFFFFFFFL) ) > removedTagsWindowSecs ) {
					if ( status.status==TagStatus.ADDED ) {
						removeTag(epc, status);
					} else {
						cache.remove(epc);
					}
				} else {
					if ( status.status==TagStatus.ADDED && printAll ) {
						l.add(HexStringX.printHex(epc));
					}
				}
			}
		});

		if ( printAll ) {
			log.info("[ASSET_LOCATION] Total(" + l.size() + "): " + l );
			cache.status(true);
		}

	}



	/**
	 * Marks the status first, then updates the counters and throughput and removes the cache
	 * entry. The TAG_REMOVED event carries only the EPC bytes plus the network and device ids.
	 */
	private void removeTag(byte[] epc, TagStatus status) {
		status.status = TagStatus.REMOVED;
		log.info("[ASSET_LOCATION] Removing tag[" + HexStringX.printHex(epc) + "][" + ++totalMoves + "][" + --currentlyAdded + "]...");
		t.hit();
		cache.remove(epc);

		TagEventX event = (TagEventX) EventManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_REMOVED);
		event.setEPC(epc);
		event.setAdvanNetId(AdvanNetUtil.getStatus().getID());
		event.setDeviceId(device.getDeviceID());

		AdvanNetEventUtil.sendEvent(event, null);

	}

	/**
	 * A reminder add counts as a move but leaves currentlyAdded unchanged, since the tag is
	 * already counted. lastSent is reset on both paths, so the reminder period restarts.
	 */
	private void addTag(TagDataX tag, TagStatus status, boolean repeat) {
		status.status = TagStatus.ADDED;
		if (repeat) {
			int minutes = (int) TimeUnit.NANOSECONDS.toMinutes(System.nanoTime()-status.lastSent);
			log.info("[ASSET_LOCATION] Adding[reminder] tag[" + tag.getEPC().toHexString() + "][" + ++totalMoves + "][" + currentlyAdded + "]... Last sent was " + minutes +" minutes ago." );
		} else {
			log.info("[ASSET_LOCATION] Adding[firstAdd] tag[" + tag.getEPC().toHexString() + "][" + ++totalMoves + "][" + ++currentlyAdded + "]...");
		}
		status.lastSent = System.nanoTime();
		t.hit();

		TagEventX event = (TagEventX) EventManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_ADDED);
		event.setTagDataX(tag);
		event.setAdvanNetId(AdvanNetUtil.getStatus().getID());
		event.setDeviceId(device.getDeviceID());
		AdvanNetEventUtil.sendEvent(event, null);


	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();

		XMLMarshallableUtil.setInt(m, "addedTagsWindowSecs", addedTagsWindowSecs);
		XMLMarshallableUtil.setInt(m, "addedTagsMinReads", addedTagsMinReads);
		XMLMarshallableUtil.setInt(m, "removedTagsWindowSecs", removedTagsWindowSecs);
		XMLMarshallableUtil.setInt(m, "accuracyThreshold", accuracyThreshold);
		
		// Zones are written as a comma-joined list of enum names, the same form loadZones reads
		// back.
		XMLMarshallableUtil.setString(m, "interestZones" , interestZones.stream().map( t->t.toString()).collect(Collectors.joining(",")) ); 

		// Live counters are exported alongside the configuration.
		XMLMarshallableUtil.setInt(m, "currentlyAdded", currentlyAdded);
		XMLMarshallableUtil.setLong(m, "totalMoves", totalMoves);
		
		
		//AdvancedAdtrJSONformat
		XMLMarshallableUtil.setString(m,"adtrJSONConf", adtrJSONConf );
		
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		//addedTagsWindowSecs, removedTagsWindowSecs,
		if ( m.containsKey("addedTagsWindowMins") && !m.containsKey("addedTagsWindowSecs")){
			// The legacy minute keys are used only when the matching seconds key is absent; e.g.
			// addedTagsWindowMins=2 gives 120 seconds.
			addedTagsWindowSecs = XMLMarshallableUtil.getInt(m, "addedTagsWindowMins", 5)*60;
		} else {
			addedTagsWindowSecs =  XMLMarshallableUtil.getInt(m, "addedTagsWindowSecs", 3*60);
		}
		
		if ( m.containsKey("removedTagsWindowMins") && !m.containsKey("removedTagsWindowSecs") ) {
			removedTagsWindowSecs = XMLMarshallableUtil.getInt(m, "removedTagsWindowMins", 5)*60;
		} else {
			removedTagsWindowSecs =  XMLMarshallableUtil.getInt(m, "removedTagsWindowSecs", 3*60);
		}
		
		addedTagsMinReads = XMLMarshallableUtil.getInt(m, "addedTagsMinReads", 2);
		
		// The zones must be loaded before the filter is built, and both are set before
		// super.fromXMap runs.
		loadZones( XMLMarshallableUtil.getString(m, "interestZones") );
		buildAntennaFilter();
		
		accuracyThreshold = XMLMarshallableUtil.getInt(m, "accuracyThreshold", 80);

		super.fromXMap(m);
		

		String tmp = XMLMarshallableUtil.getString(m,"adtrJSONConf");
		
		// adtrJSONConf is stored only if parsing succeeds; on failure the earlier text is kept and
		// a configuration problem message is posted to the network status.
		try {
			parseJSONConfig(tmp); 
			adtrJSONConf = tmp;
		} catch (Exception e) {
			String msg = "Error parsing Advanced JSON conf: " + tmp;
			log.error(msg, e);
			if ( log.isDebugEnabled() ) {
				log.debug("",e);
			}
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage( AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", "Conf Error (" + msg + ")", e), true, 10000);
		}

	}

	private void buildAntennaFilter() {
		// The filter reads the interestZones field at each call, so later in-place changes by
		// loadZones take effect without rebuilding it.
		antennaFilter = new LocationDataContainer.AntennaFilter() {
			@Override
			public boolean containsAntenna(int port, int mux1, int mux2) {
				for ( Zone z: interestZones ) {
					if ( z.containsAntenna(port, mux1, mux2) ) return true;
				}
				return false;
			}
		};
	}

	private void loadZones(String tmp) {
		interestZones.clear();
		if ( ObjectHelper.isNotVoid(tmp)) {
			List<String> l = StringUtil.toList(tmp, ",");
			for ( String z: l ) {
				try {
					// Names must match an enum constant exactly; unknown names throw
					// IllegalArgumentException, whose stack trace is printed, and are skipped.
					Zone zz = Zone.valueOf(z);
					if ( zz!=null ) {
						interestZones.add(zz); 
					}
				} catch ( IllegalArgumentException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each zone lists the (mux1, mux2) pairs it covers; the port argument is never compared.
	 */
	private enum Zone  implements LocationDataContainer.AntennaFilter {
		DO_NOT_USE(0, new int[][] {}), 
		ALL(0, new int[][] {}), 
		CENTRAL(1, new int[][] {{2,2},{2,3},{3,2},{3,3}}),
		LED_PERPENDICULAR(2, new int[][] {
			{2,1},{2,2},{2,3},{2,4},
			{3,1},{3,2},{3,3},{3,4},
		}),

		LED_PARALLEL(3, new int[][] {
			{1,2},{1,3},
			{2,2},{2,3},
			{3,2},{3,3},
			{4,2},{4,3},
		});

		private int id;
		private int[][] combinations;

		Zone( int id, int[][] combinations) {
			this.id = id;
			this.combinations = combinations;
		}

		int getID() {
			return id;
		}


		@Override
		public boolean containsAntenna(int port, int mux1, int mux2) {
			// ALL accepts every antenna. DO_NOT_USE has no pairs and so accepts none; for example,
			// CENTRAL accepts mux1 2 with mux2 3 on any port.
			if ( this==Zone.ALL ) return true;
			for ( int entry =0 ; entry< combinations.length; entry++ ) {
				if ( combinations[entry][0] == mux1 && combinations[entry][1] == mux2 )
					return true;
			}
			return false;
		}


	}
	
	/**
	 * Stand-alone check of the Inditex filter: it parses a sample JSON config, then prints the
	 * decoded fields of two sample EPCs and whether the filter accepts each.
	 */
	public static void main(String[] args) {
		try {
			AdvanTrackAssetLocationReadMode app  = new AdvanTrackAssetLocationReadMode();
			
			app.parseJSONConfig("{\"debug\":false,\"InditexVersion\":1,\"InditexBrand\":\"1,2,3,14\",\"InditexSection\":\"1,2\",\"InditexType\":\"0,1\",\"InditexEnabled\":true}");
			
			System.out.println("app.inditexMultiFilter: " + app.inditexMultiFilter );
			
			InditexEPC_V1 inditexEPC = InditexEPC_V1.buildInditexEPC();

			String epc_kid = "08383E4A94C312C348D5CA8098208400";
			String epc_man = "083057D6F1073AD72636A6D672430400";
			
			inditexEPC.loadData(HexStringX.getArrayFromHexString(epc_kid));
			System.out.println("Kids--------------------");
			System.out.println("Brand: " + inditexEPC.getBrand());
			System.out.println("Type: " + inditexEPC.getType());
			System.out.println("Section: " + inditexEPC.getSection());
			System.out.println("Active: " + inditexEPC.isActive());
			System.out.println("Version: " +inditexEPC.getVersion());
			System.out.println("Filtered: " + app.inditexMultiFilter.accepts(inditexEPC));

			inditexEPC.loadData(HexStringX.getArrayFromHexString(epc_man));

			System.out.println("men--------------------");
			System.out.println("Brand: " + inditexEPC.getBrand());
			System.out.println("Type: " + inditexEPC.getType());
			System.out.println("Section: " + inditexEPC.getSection());
			System.out.println("Active: " + inditexEPC.isActive());
			System.out.println("Version: " +inditexEPC.getVersion());
			System.out.println("Filtered: " + app.inditexMultiFilter.accepts(inditexEPC));
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	
	/**
	 * Counts of accepted and rejected location checks for one EPC within the current cycle.
	 */
	private static class AcceptStatus {
		int accepts=0;
		int rejects=0;
	}

}
