/*
 * Detects tag movement by keeping, for each EPC, a cyclic history of packed reads, and raising an
 * alarm when recent reads cover enough distinct antennas or match one of several RSSI and timing
 * filters. Settings come from onInit, through ConfigurationHelper plus an optional JSON string
 * handled by parseADConf. start then builds the per-EPC cache that every update call needs.
 * update(TagDataX) delegates to the six-argument update, which packs the read into a long, appends
 * it, classifies the tag with isStatic and walks the history from newest to oldest through the
 * enabled filters. An alarm invalidates the history through remove, and the basic antenna-count
 * alarm also notifies listeners. A four-argument update keeps its own entry layout with
 * second-resolution timestamps.
 */
package com.welmevio.impl.track;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.track.TagDirectionTracker;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.CyclicArrayLong;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.TagDataUtil;
import com.welmevio.util.collections.Z0ByteObjectFactoryValueExpireCache;
import com.welmevio.util.math.MeasureStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.CacheException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

import org.agrona.BitUtil;
import org.agrona.collections.IntHashSet;

/**
 * Implementation of TagDirectionTracker that uses the sequences of readings to throw alarms
 * 
 */
public class SequenceDirectionTracker extends TagDirectionTrackerSupport {

	/**
	 * Outcome of one six-argument update call; each constant carries whether it counts as an
	 * alarm, and update(TagDataX) returns exactly that flag.
	 */
	public static enum AlarmCause{
		// No alarm (calibration time)
		CAL_TIME (false),
		// NO ALARMS
		NO_ALARM (false),
		/**
		 * Returned when the antenna condition was met but the tag was judged static and its
		 * average RSSI fell below staticRSSI.
		 */
		NO_ALARM_STATIC_RSSI_FILTER (false),
		//ALARMS
		CENTRAL_RSSI_FILTER (true),
		HIGH_RSSI_FILTER (true),
		NON_STATIC_BASIC_ANTENNA_FILTER (true),
		NON_STATIC_ANTENNA_FILTER_2 (true),
		NON_STATIC_ANTENNA_FILTER_3 (true),
		NON_STATIC_ANTENNA_FILTER_4 (true),
		NON_STATIC_TIME_FILTER_1 (true),
		STATIC_BASIC_ANTENNA_FILTER (true)		
		;
		private boolean isAlarm;
		AlarmCause(boolean isAlarm) {
			this.isAlarm = isAlarm; 
		}
		public boolean isAlarm() { return this.isAlarm; }
	}
	/**
	 * Default history length per EPC; onInit rounds the configured value up to a power of two
	 * before it sizes each CyclicArrayLong.
	 */
	protected static final int DEF_SEQ_SIZE = 1024;
	
	/**
	 * Defaults used by onInit; the window values are in seconds and are clamped to
	 * 1..DEF_TIME_WINDOW_SECS there.
	 */
	protected static final int DEF_ANTENNAS_NO = 4;
	protected static final int DEF_TIME_WINDOW_SECS = 120;
	protected static final int DEF_ALARM_WINDOW_SECS = 5;
	protected static final int DEF_CAL_TIME_SECS = 70;
	protected static final boolean DEF_USE_ANTENNA_PORT = false;
	protected static final boolean DEF_UNIQUE_ANTENNA_PORT = false;

	protected static final int COUNTER_BIT_SIZE = 4;
	/**
	 * Default minimum history size.
	 */
	protected static final int IS_KNOWN_MIN_READS = 64;
	/**
	 * Default minimum history time (seconds) for a tag to be considered static.
	 */
	protected static final int IS_STATIC_MIN_TIME_SECS = 60;
	/**
	 * Default minimum read throughput (reads/s) for a tag to be considered static.
	 */
	protected static final float IS_STATIC_MIN_THGP = 1.0f;
	/**
	 * If a static is found but it's RSSI is lower than this value, it's discarded.
	 */
	protected static final float STATIC_RSSI_FILTER_VALUE = -73.5f;
	
	/**
	 * An RSSI above this on a mux1 value of 2 or 3 alarms immediately, without looking at the
	 * history.
	 */
	protected static final float CENTRAL_RSSI_FILTER_VALUE = -63f;
	/**
	 * Minimum running average RSSI for the high-RSSI filter, which also needs several consecutive
	 * reads on the same mux1=3 antenna.
	 */
	protected static final float HIGH_RSSI_FILTER_VALUE = -67f;
	
	/**
	 * Minimum average RSSI for the secondary filter, which alarms on antennasNo minus
	 * nonStaticSecondaryAntenna distinct antennas.
	 */
	protected static final float NON_STATIC_SECONDARY_FILTER_MIN_RSSI = -72f;
	
	/**
	 * Filter 3 needs at least antennasNo-1 antennas, an average at or above the first value and a
	 * maximum at or above the second.
	 */
	protected static final float NON_STATIC_TERTIARY_FILTER_AVG_RSSI = -73f;
	protected static final float NON_STATIC_TERTIARY_FILTER_MAX_RSSI = -70f;
	
	/**
	 * Filter 4 applies only while every scanned read came from mux1 2 or 3; it needs the minimum
	 * read count plus both RSSI bounds.
	 */
	protected static final float NON_STATIC_FILTER_4_AVG_RSSI = -70f;
	protected static final float NON_STATIC_FILTER_4_MAX_RSSI = -68f;
	protected static final int NON_STATIC_FILTER_4_MIN_READS = 5;
	/**
	 * Read by parseADConf into nonStaticAntennaFilter4MaxTime; update itself never reads that
	 * field.
	 */
	protected static final int NON_STATIC_FILTER_4_MAX_TIME = 1000;	
	
	/**
	 * Time filter 1 alarms when at least the minimum number of reads fall within MAX_TIME
	 * milliseconds of the current read and both RSSI bounds hold.
	 */
	protected static final int NON_STATIC_TIME_FILTER_1_MIN_READS = 4;
	protected static final int NON_STATIC_TIME_FILTER_1_MAX_TIME = 500;
	protected static final float NON_STATIC_TIME_FILTER_1_AVG_RSSI = -71f;
	protected static final float NON_STATIC_TIME_FILTER_1_MAX_RSSI = -70f;
	
	/**
	 * Entry layout for the six-argument update: bits 0..42 hold the millisecond timestamp, bits
	 * 43..54 the antenna (port in the low 4 bits, mux1 in the next 4, mux2 in the top 4), bits
	 * 55..62 the negated RSSI, and bit 63 the invalid flag.
	 */
	protected static final int TS_OFFSET = 0;
	protected static final long TS_MASK=0x7FFFFFFFFFFl;
	protected static final int ANTENNA_OFFSET = 43;
	protected static final long ANTENNA_MASK=0xFFFl<<ANTENNA_OFFSET;
	protected static final int ANTENNA_BASE_MASK=0xFFF;
	protected static final int RSSI_OFFSET = 55;
	protected static final int RSSI_BASE_MASK=0xFF;
	protected static final long RSSI_MASK=0xFFl<<RSSI_OFFSET;
	
	/**
	 * Bit 63 marks an entry as invalidated; it is ORed in, so the other fields stay readable for
	 * debug output.
	 */
	protected static final long ENTRY_IS_INVALID = Long.MIN_VALUE;

	/**
	 * Default for enabledADFilters, the master switch over all RSSI-based filters.
	 */
	protected static final boolean DEF_USE_ADVANCED_FILTER = true;
	
	/**
	 * Sequences parsed in onInit from the "ins" and "outs" strings, one short array per
	 * semicolon-separated group.
	 */
	protected short[][] inSequences;
	protected short[][] outSequences;
	/**
	 * Per-EPC history of packed reads; created in start, so it is null until start has run.
	 */
	protected Z0ByteObjectFactoryValueExpireCache<CyclicArrayLong> cache;
	protected int antennasNo;
	protected int seqSize;
	protected int timeWindowSecs;
	protected int minHistorySize;
	protected int minHistoryTimeSecs;
	protected float minHistoryThgp;
	public int calTimeSecs = DEF_CAL_TIME_SECS;
	/**
	 * Alarm window in milliseconds; only entries no older than readTS minus this value are
	 * scanned.
	 */
	protected int alarmWindowMillis;
	
	/**
	 * When true, distinct antennas are counted including their port, through antennaSet, instead
	 * of only the mux part.
	 */
	protected boolean useAntennaPort;
	/**
	 * When true, only reads from the current port feed the antenna sets, and remove invalidates
	 * only entries from that port.
	 */
	protected boolean uniqueAntennaPort;
	/**
	 * Scratch sets cleared and refilled on every update call: antennaSet holds full 12-bit antenna
	 * codes, antennaPortlessSet the codes with the port bits masked off.
	 */
	protected IntHashSet antennaSet = new IntHashSet(256); 
	protected IntHashSet antennaPortlessSet = new IntHashSet(16);
	protected String adConf;
	/**
	 * Advanced-filter switches and thresholds; parseADConf resets each of them to its default when
	 * its JSON key is absent.
	 */
	protected boolean enabledADFilters = true;
	protected boolean useStaticRSSI = true;
	protected float staticRSSI =  STATIC_RSSI_FILTER_VALUE;
	protected boolean useNonStaticSecondaryAntenna = false;
	protected int nonStaticSecondaryAntenna = 1;
	protected float nonStaticSecondaryAntennaRSSI = NON_STATIC_SECONDARY_FILTER_MIN_RSSI;
	protected boolean useHighRSSI = false;
	protected float highRSSI = HIGH_RSSI_FILTER_VALUE;
	protected int highRSSIAntennaNo = 4;
	protected boolean useCentralRSSI = false;
	protected float centralRSSI = CENTRAL_RSSI_FILTER_VALUE;

	protected boolean useNonStaticTertiaryAntenna = false;
	protected float nonStaticTertiaryAntennaRSSI = NON_STATIC_TERTIARY_FILTER_AVG_RSSI;
	protected float nonStaticTertiaryAntennaMaxRSSI = NON_STATIC_TERTIARY_FILTER_MAX_RSSI;
	
	protected boolean useNonStaticAntennaFilter4 = false;
	protected float nonStaticAntennaFilter4RSSI = NON_STATIC_FILTER_4_AVG_RSSI;
	protected float nonStaticAntennaFilter4MaxRSSI = NON_STATIC_FILTER_4_MAX_RSSI;
	protected int nonStaticAntennaFilter4MaxTime = NON_STATIC_FILTER_4_MAX_TIME;
	protected int nonStaticAntennaFilter4MinReads = NON_STATIC_FILTER_4_MIN_READS;
	
	protected boolean useNonStaticTimeFilter1 = false;
	protected int nonStaticTimeFilter1MinReads = NON_STATIC_TIME_FILTER_1_MIN_READS;
	protected int nonStaticTimeFilter1MaxTime = NON_STATIC_TIME_FILTER_1_MAX_TIME;
	protected float nonStaticTimeFilter1AvgRSSI = NON_STATIC_TIME_FILTER_1_AVG_RSSI;
	protected float nonStaticTimeFilter1MaxRSSI = NON_STATIC_TIME_FILTER_1_MAX_RSSI;

	
	/**
	 * Reads settings, clamping each to a fixed range, then applies the JSON filter configuration
	 * and parses the in/out sequence strings.
	 */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// Each value is looked up under a short key and a dotted property name, falling back to
		// the DEF_ constant.
		useAntennaPort= ch.getBooleanX("useAntennaPort","com.welmevio.tracker.seq.UseAntennaPort", DEF_USE_ANTENNA_PORT);
		uniqueAntennaPort= ch.getBooleanX("uniqueAntennaPort","com.welmevio.tracker.seq.UniqueAntennaPort", DEF_UNIQUE_ANTENNA_PORT);
		timeWindowSecs = MathUtil.limit(ch.getIntX("timeWindowSecs", "com.welmevio.tracker.seq.TimeWindowSecs", DEF_TIME_WINDOW_SECS), 1, DEF_TIME_WINDOW_SECS);
		// Clamped in seconds, then converted; for example the default 5 becomes 5000 ms.
		alarmWindowMillis = MathUtil.limit(ch.getIntX("alarmWindowSecs", "com.welmevio.tracker.seq.AlarmWindowSecs", DEF_ALARM_WINDOW_SECS), 1, DEF_TIME_WINDOW_SECS)*1000;
		// Rounded up to a power of two, so a configured 1000 gives 1024.
		seqSize = BitUtil.findNextPositivePowerOfTwo(ch.getIntX("seqSize", "com.welmevio.tracker.sequence.SeqSize", DEF_SEQ_SIZE));
		antennasNo = ch.getIntX("antennasNo", "com.welmevio.tag.tracker.AntennasNo", DEF_ANTENNAS_NO);
		
		minHistorySize = MathUtil.limit(ch.getIntX("minHistorySize", "com.welmevio.tracker.seq.MinHistorySize", IS_KNOWN_MIN_READS), 16, 1024);
		minHistoryTimeSecs = MathUtil.limit((ch.getIntX("minHistoryTimeSecs","com.welmevio.tracker.seq.MinHistoryTimeSecs",IS_STATIC_MIN_TIME_SECS)), 16, 1200);
		minHistoryThgp = (float)(MathUtil.limit((ch.getDoubleX("minHistoryThgp","com.welmevio.tracker.seq.MinHistoryThgp",IS_STATIC_MIN_THGP)), 0.05f, 10));
		// 0 disables calibration; update compares this against the seconds elapsed since firstTs.
		calTimeSecs =  MathUtil.limit(ch.getIntX("calTimeSecs", "com.welmevio.tracker.seq.CalTimeSecs", DEF_CAL_TIME_SECS), 0, 600);
		
		adConf = ch.getString("adConf");
		if (ObjectHelper.isNotVoid(adConf)) {
			// A JSON parse failure is logged and posted as a status message, and initialisation
			// continues with the defaults already set.
			try {
				parseADConf(adConf);
			} catch (Exception e) {
				String msg = "Error parsing Advanced JSON conf: " + adConf;
				log.error(msg, e);
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", "Conf Error (" + msg + ")", e),
						true, 10000);
			}
		}
		
		// Format is comma-separated shorts with semicolons between sequences: "1,2;3,4" gives
		// {{1,2},{3,4}}. A token that is not a short throws NumberFormatException out of onInit.
		String tmp = ch.getString("ins");
		if(ObjectHelper.isNotVoid(tmp)) {
			List<short[]> l = new ArrayList<short[]>();
			String[] ss=tmp.split(";");
			if(ss!=null && ss.length>0) {
				for(String seq: ss) {
					String[] ss2=seq.split(",");
					short[] sss = new short[ss2.length];
					for(int i=0;i<sss.length; i++) 
						sss[i]=Short.parseShort(ss2[i]);
					l.add(sss);
				}
				this.inSequences = l.toArray(new short[l.size()][]);
			}
		}
		
		// Same format as "ins", stored in outSequences.
		tmp = ch.getString("outs");
		if(ObjectHelper.isNotVoid(tmp)) {
			List<short[]> l = new ArrayList<short[]>();
			String[] ss=tmp.split(";");
			if(ss!=null && ss.length>0) {
				for(String seq: ss) {
					String[] ss2=seq.split(",");
					short[] sss = new short[ss2.length];
					for(int i=0;i<sss.length; i++) 
						sss[i]=Short.parseShort(ss2[i]);
					l.add(sss);
				}
				this.outSequences = l.toArray(new short[l.size()][]);
			}
		}
	}
	
	/**
	 * Inits/Updates the advanced filter settings.
	 * @param jsonConf
	 */
	private void parseADConf(String jsonConf) {
		// Empty input and a JSON null both leave the current settings untouched; any non-Map JSON
		// value throws InvalidFormatException.
		if (ObjectHelper.isVoid(jsonConf))
			return;
		Object o = JSONUtil.fromJSON(jsonConf);
		if (o== null) {
			return;
		}
		if(!(o instanceof Map)) {
			throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());
		}
		Map m = (Map)o;
		// debug keeps its current value when the key is missing; every other setting below falls
		// back to its constant default.
		debug = ObjectHelper.getBoolean("debug", m, debug);
		enabledADFilters = ObjectHelper.getBoolean("enabledADFilters", m, DEF_USE_ADVANCED_FILTER);
		useStaticRSSI = ObjectHelper.getBoolean("useStaticRSSI", m, true);
		staticRSSI = (float)ObjectHelper.getDouble("staticRSSI", m, STATIC_RSSI_FILTER_VALUE);
		useNonStaticSecondaryAntenna = ObjectHelper.getBoolean("useNonStaticSecondaryAntenna", m, false);
		nonStaticSecondaryAntennaRSSI = (float)ObjectHelper.getDouble("nonStaticSecondaryAntennaRSSI", m, NON_STATIC_SECONDARY_FILTER_MIN_RSSI);
		nonStaticSecondaryAntenna = ObjectHelper.getInt("nonStaticSecondaryAntenna", m, 1);
		
		// The JSON keys for the central filter carry a "NonStatic" prefix, although the filter
		// runs whether or not the tag is static.
		useCentralRSSI = ObjectHelper.getBoolean("useNonStaticCentralRSSI", m, false);
		centralRSSI = (float)ObjectHelper.getDouble("nonStaticCentralRSSI", m, CENTRAL_RSSI_FILTER_VALUE);
		
		useNonStaticTertiaryAntenna = ObjectHelper.getBoolean("useNonStaticTertiaryAntenna", m, false);
		nonStaticTertiaryAntennaRSSI = (float)ObjectHelper.getDouble("nonStaticTertiaryAntennaRSSI", m, NON_STATIC_TERTIARY_FILTER_AVG_RSSI);
		
		useHighRSSI = ObjectHelper.getBoolean("useHighRSSI", m, false);
		highRSSI = (float)ObjectHelper.getDouble("highRSSI", m, HIGH_RSSI_FILTER_VALUE);
		
		useNonStaticAntennaFilter4 = ObjectHelper.getBoolean("useNonStaticAntennaFilter4", m, false);
		nonStaticAntennaFilter4RSSI = (float)ObjectHelper.getDouble("nonStaticAntennaFilter4RSSI", m, NON_STATIC_FILTER_4_AVG_RSSI);
		nonStaticAntennaFilter4MaxRSSI = (float)ObjectHelper.getDouble("nonStaticAntennaFilter4MaxRSSI", m, NON_STATIC_FILTER_4_MAX_RSSI);
		nonStaticAntennaFilter4MaxTime = ObjectHelper.getInt("nonStaticAntennaFilter4MaxTime", m, NON_STATIC_FILTER_4_MAX_TIME);
		nonStaticAntennaFilter4MinReads = ObjectHelper.getInt("nonStaticAntennaFilter4MinReads", m, NON_STATIC_FILTER_4_MIN_READS);
		
		useNonStaticTimeFilter1 = ObjectHelper.getBoolean("useNonStaticTimeFilter1", m, false);
		nonStaticTimeFilter1MinReads = ObjectHelper.getInt("nonStaticTimeFilter1MinReads", m, NON_STATIC_TIME_FILTER_1_MIN_READS);
		nonStaticTimeFilter1MaxTime = ObjectHelper.getInt("nonStaticTimeFilter1MaxTime", m, NON_STATIC_TIME_FILTER_1_MAX_TIME);
		nonStaticTimeFilter1AvgRSSI = (float)ObjectHelper.getDouble("nonStaticTimeFilter1AvgRSSI", m, NON_STATIC_TIME_FILTER_1_AVG_RSSI);
		nonStaticTimeFilter1MaxRSSI = (float)ObjectHelper.getDouble("nonStaticTimeFilter1MaxRSSI", m, NON_STATIC_TIME_FILTER_1_MAX_RSSI);
	}

	/**
	 * Sets the max number of antennas expected. Values outside 1..255 are ignored.
	 * @param antennaNo
	 */
	public void setAntennaNo(int antennaNo) {
		if(antennaNo>0 && antennaNo<256) {
			this.antennasNo = antennaNo;
		}
	}

	/**
	 * Only changes the field; a cache already created by start keeps the window it was built with.
	 */
	public void setTimeWindowsSecs(int secs) {
		this.timeWindowSecs = MathUtil.limit(secs, 1, DEF_TIME_WINDOW_SECS);
	}
	
	public void setUseAntennaPort(boolean b) {
		useAntennaPort = b;
	}
	
	public void setUniqueAntennaPort(boolean b) {
		uniqueAntennaPort = b;
	}
	
	/**
	 * Unlike onInit, parse errors here propagate to the caller.
	 */
	public void setADConf(String trackerADConf) {
		adConf = trackerADConf;
		parseADConf(adConf);
	}
	
	/**
	 * Builds the per-EPC cache, passing the time window in nanoseconds; update depends on it, so
	 * start must precede any update call.
	 */
	@Override
	public void start() {
		super.start();
		cache = new Z0ByteObjectFactoryValueExpireCache<CyclicArrayLong>(256, TimeUnit.SECONDS.toNanos(timeWindowSecs), 0.5f) {

			// Supplies a fresh history sized by seqSize when an EPC has no entry yet.
			@Override
			public CyclicArrayLong allocateObject() {
				return new CyclicArrayLong(seqSize);
			}

			// Empties a history object so it can be handed out again.
			@Override
			public void resetObject(CyclicArrayLong value) {
				value.clear();
			}
		};
	}

	/**
	 * Copies the EPC into a byte array sized by its length and reports only whether the resulting
	 * AlarmCause is an alarm.
	 */
	@Override
	public boolean update(TagDataX data) {
		byte[] epc = new byte[data.getEPC().getLength()];
		data.getEPC().toByteArray(epc);
		AlarmCause ac = update(epc, data.getAntenna(), data.getMux1(), data.getMux2(), data.getTimestamp(), data.getRssi());
		if(debug && ac.isAlarm()) {
			log.info("AlarmType: "+ac);
		}
		return ac.isAlarm();
	}

	/**
	 * Reference time in milliseconds for the calibration period; it is set when the object is
	 * built and compared with readTS.
	 */
	public long firstTs = System.currentTimeMillis();
	/**
	 * Running RSSI statistics over the entries scanned in the current call; cleared before each
	 * scan.
	 */
	private MeasureStats rssiStats = MeasureStats.getStats(false); 
	/**
	 * Appends the read to the EPC's history, then checks the filters in a fixed order:
	 * calibration, central RSSI, the per-entry filters during the scan, the secondary antenna
	 * filter, and finally the basic antenna count. The first match returns, so earlier filters
	 * win.
	 */
	public AlarmCause update(byte[] epc, int readPort, int readMux1, int readMux2, long readTS, short readRSSI) {
		if(1495628711689L==readTS) System.out.println();
		CyclicArrayLong array = cache.getOrEmpty(epc);

		// Example: port 1, mux1 2, mux2 0 gives antennaBase 0x21 and antennaBasePortless 0x20.
		int antennaBase = (readPort & 0xF | readMux1 << 4 & 0xF0 | readMux2 << 8 & 0xF00) ;
		int antennaBasePortless= antennaBase & 0xFF0;
		// RSSI is stored negated, so -60 becomes 60 in bits 55..62; decoding negates it back.
		long value = (readTS&TS_MASK) | ((long)antennaBase<<ANTENNA_OFFSET&ANTENNA_MASK) | ((long)-readRSSI<<RSSI_OFFSET&RSSI_MASK);
		//add read to the list
		array.add(value);
		// State for the high-RSSI filter: the run starts on the current read's antenna, with the
		// current timestamp as its reference.
		int lastAntenna = antennaBase;
		int sameAntennaCounter = 0;
		long sameAntennaLastTs = readTS;
				// During calibration the read is still stored but flagged invalid at index 0, the
				// newest slot, so later scans skip it.
				if((readTS-firstTs)/1000<calTimeSecs) { 
					value |= ENTRY_IS_INVALID;
					array.set(0, value);
					cache.put(epc, array);
					return AlarmCause.CAL_TIME;
				}
				
				boolean isStatic = isStatic(readTS, array);
				
				// Checked before the history scan, so a single strong read on mux1 2 or 3 is
				// enough; for example -60 is above -63.
				if(enabledADFilters && useCentralRSSI && (readMux1==2 || readMux1==3) && readRSSI>this.centralRSSI) {
					if(debug) {
						System.out.println("Detected Alarm in useNonStaticCentralRSSI ["+HexStringX.printHex(epc)+"] with rssi "+readRSSI);
						// Math.min(1, size) prints only the newest entry.
						printDebugInfo(epc, array, Math.min(1, array.getSize()), readTS);
					}
					remove(epc, readPort, array);
					return AlarmCause.CENTRAL_RSSI_FILTER;
				}
					
				//find out if eventual alarm condition on the array (number of antennas, RSSI and TS)
				rssiStats.clear();
				int samples=0;
				// Stays true only while every scanned entry came from mux1 2 or 3; filter 4
				// depends on it.
				boolean isInCentralPhases = true;
				antennaSet.clear();
				// The current read was already appended, so it is also visited at index 0 of the
				// scan.
				antennaSet.add(antennaBase);
				antennaPortlessSet.clear();
				antennaPortlessSet.add(antennaBasePortless);
				int arrayIndex=0;
				// Walks from newest (index 0) toward oldest, skipping invalidated entries and
				// stopping at the first one older than the alarm window.
				for (int n=array.getSize(); arrayIndex < n; ++arrayIndex) {
					final long v = array.get(-arrayIndex);
					if((v & ENTRY_IS_INVALID)==0) {// is not invalidated
						//Stop at reads older than the alarm window
						if (readTS-alarmWindowMillis  >  (v & TS_MASK))
							break;
						samples++;
						long ts = v&TS_MASK;
						int antenna = (int)(v >>ANTENNA_OFFSET & ANTENNA_BASE_MASK);
						int antennaPortless= antenna & 0xFF0;
						int port = antenna & 0x000F;
						int mux1 = antenna >> 4 & 0x000F;
						if( mux1<2 || mux1>3) {
							isInCentralPhases = false;
						}
						// With uniqueAntennaPort, reads from other ports still count in samples
						// and can clear isInCentralPhases, but do not affect the sets or RSSI
						// stats.
						if(uniqueAntennaPort && port!=readPort) {
							//reads from another port are not taken into account
							
						} else {
							antennaSet.add(antenna);
							antennaPortlessSet.add(antennaPortless);
							
							if(enabledADFilters) {
								// The stats see the same negative dBm scale as the thresholds.
								int rssi = (int)(v >> RSSI_OFFSET & RSSI_BASE_MASK);
								rssiStats.addMeasure(-rssi);
								if(useHighRSSI) {
									// Timestamp of the entry being examined; the run's span is
									// measured from sameAntennaLastTs back to it.
									long sameAntennaFirstTs = v&TS_MASK;
									// Example with highRSSIAntennaNo 4: four consecutive reads on
									// one mux1=3 antenna raise the counter through 1, 2 and 3, so
									// the fourth passes counter+1>=4 and alarms if they span under
									// 200 ms and the average is at or above highRSSI.
									if(mux1==3 && lastAntenna == antenna 
											&& (sameAntennaCounter+1)>=highRSSIAntennaNo
											&& sameAntennaLastTs - sameAntennaFirstTs<200
											&& rssiStats.getAvg()>=highRSSI) {
										//ALARM
										if(debug) {
											System.out.println("Detected Alarm of new tag["+HexStringX.printHex(epc)+"][static?"+isStatic+"] with HighRSSI filter "+rssiStats.toString());
											printDebugInfo(epc, array, Math.min(arrayIndex+2, array.getSize()), readTS);
										}
										remove(epc, readPort, array);
										return AlarmCause.HIGH_RSSI_FILTER;
									} else if(lastAntenna != antenna){
										sameAntennaCounter=1;
										sameAntennaLastTs = v&TS_MASK;
									} else {
										sameAntennaCounter++;
									}
									lastAntenna= antenna;
								}
								// Uses antennaSet, the port-aware count, even when neither port
								// mode is on; with 4 antennas, 3 distinct codes suffice.
								if(useNonStaticTertiaryAntenna && !isStatic
										&& (antennaSet.size()>=(antennasNo-1))
										&& rssiStats.getAvg()>=nonStaticTertiaryAntennaRSSI
										&& rssiStats.getMax()>=nonStaticTertiaryAntennaMaxRSSI) {
									//ALARM
									if(debug) {
										System.out.println("Detected Alarm of new tag["+HexStringX.printHex(epc)+"][static?"+isStatic+"] with NON_STATIC_TERTIARY_ANTENNA_FILTER filter "+antennaSet.size()+ " rssi: "+rssiStats.toString());
										printDebugInfo(epc, array, Math.min(arrayIndex+2, array.getSize()), readTS);
									}
									remove(epc, readPort, array);
									return AlarmCause.NON_STATIC_ANTENNA_FILTER_3;
								}
								if(useNonStaticAntennaFilter4 && isInCentralPhases && !isStatic
										&& (samples>=this.nonStaticAntennaFilter4MinReads)
										&& rssiStats.getAvg()>=nonStaticAntennaFilter4RSSI
										&& rssiStats.getMax()>=nonStaticAntennaFilter4MaxRSSI) {
									//ALARM
									if(debug) {
										System.out.println("Detected Alarm of new tag["+HexStringX.printHex(epc)+"][static?"+isStatic+"] with NON_STATIC_ANTENNA_FILTER_4 filter "+antennaSet.size()+ " rssi: "+rssiStats.toString());
										printDebugInfo(epc, array, Math.min(arrayIndex+2, array.getSize()), readTS);
									}
									remove(epc, readPort, array);
									return AlarmCause.NON_STATIC_ANTENNA_FILTER_4;
								}
								// ts is the oldest entry scanned so far, so this tests whether at
								// least the minimum number of reads fall within the time limit;
								// for example 4 reads in 400 ms averaging -69 with a peak of -68
								// alarm.
								if(useNonStaticTimeFilter1 && !isStatic
										&& (samples>=this.nonStaticTimeFilter1MinReads)
										&& readTS - ts<nonStaticTimeFilter1MaxTime
										&& rssiStats.getAvg()>=nonStaticTimeFilter1AvgRSSI
										&& rssiStats.getMax()>=nonStaticTimeFilter1MaxRSSI) {
									//ALARM
									if(debug) {
										System.out.println("Detected Alarm of new tag["+HexStringX.printHex(epc)+"][static?"+isStatic+"] with NON_STATIC_TIME_FILTER_1 filter "+antennaSet.size());
										printDebugInfo(epc, array, Math.min(arrayIndex+2, array.getSize()), readTS);
									}
									remove(epc, readPort, array);
									return AlarmCause.NON_STATIC_TIME_FILTER_1;
								}
							}
							
							// If antennasSet reaches anyone of the conditions, 
							//then the size of the antennasSet don't need to increase, nor this 
							//part of the array is needed
							if((uniqueAntennaPort && antennaSet.size()>=antennasNo)
									|| (useAntennaPort && antennaSet.size()>=antennasNo)
									|| antennaPortlessSet.size()>=antennasNo) { 
								// Once enough antennas are found, older entries cannot change the
								// outcome, and the final check below fires on the sets as they
								// are.
								break;
							} 
						}
					}
				}
				// Uses the stats and sets left by the scan, which can stop early at the alarm
				// window or the antenna limit.
				if(enabledADFilters && !isStatic && useNonStaticSecondaryAntenna) {
					//Checking antennas-1 set
					if(rssiStats.getAvg()>=nonStaticSecondaryAntennaRSSI) {
						// Parsed as (port mode and antennaSet large enough) or portless set large
						// enough; with 4 antennas and the default setting of 1, three distinct
						// antennas suffice.
						if( (uniqueAntennaPort || useAntennaPort) && antennaSet.size() >= antennasNo-this.nonStaticSecondaryAntenna
								|| antennaPortlessSet.size() >= antennasNo-this.nonStaticSecondaryAntenna) { 
							//Enough antennas with an average RSSI above the threshold
							if(HexStringX.printHex(epc).startsWith("999900")) {
								System.out.println();
							}
							if(debug) {
								System.out.println("Detected Alarm of new tag["+HexStringX.printHex(epc)+"][static?"+isStatic+"] with "+(uniqueAntennaPort?antennaSet.size() : antennaPortlessSet.size())+" antennas");
								printDebugInfo(epc, array, Math.min(arrayIndex+2, array.getSize()), readTS);
							}
							remove(epc, readPort, array);
							return AlarmCause.NON_STATIC_ANTENNA_FILTER_2;
						}
					}
				}
				// No alarm unless the portless set reached antennasNo, or a port mode is on and
				// the port-aware set reached it. For example, reads on mux1 1, 2, 3 and 4 with
				// antennasNo 4 give four portless codes and pass.
				if( ((!uniqueAntennaPort && !useAntennaPort) || antennaSet.size() < antennasNo)
						&& antennaPortlessSet.size()<antennasNo) {
					cache.put(epc, array);
					return AlarmCause.NO_ALARM;
				}
				//Alarm condition reached; static tags below the RSSI threshold are discarded
				
				if(isStatic && enabledADFilters && useStaticRSSI && rssiStats.getAvg()<staticRSSI) {
					if(debug) {
						System.out.println("Discarded Alarm of static tag ["+HexStringX.printHex(epc)+"] because of RSSI threshold: "+rssiStats.getAvg());
					}
					return AlarmCause.NO_ALARM_STATIC_RSSI_FILTER;
				}
				if(debug) {
					// arrayIndex is where the scan stopped, so one more than it covers the entries
					// that produced the alarm.
					printDebugInfo(epc, array, arrayIndex + 1, readTS);
				}
				remove(epc, readPort, array);
				notifyListeners(createEvent(epc, TagDirectionTracker.TagDirectionTrackerEvent.Type.IN_OR_OUT_MOVE));
				// Only this basic alarm path notifies listeners; the filter alarms above only
				// invalidate the history.
				return isStatic?AlarmCause.STATIC_BASIC_ANTENNA_FILTER:AlarmCause.NON_STATIC_BASIC_ANTENNA_FILTER;
				
				
	}
	
	/**
	 * Decides whether the history looks like a tag that stays in range: either it covers more than
	 * minHistoryTimeSecs at a rate above minHistoryThgp reads per second, or its rate exceeds
	 * roughly a full buffer over the same span. Example: 200 entries over 100 s give a rate of
	 * 2.0, which is static with the defaults 60 s and 1.0.
	 */
	private boolean isStatic(long now, CyclicArrayLong array) {
		int size = array.getSize();
		// Subtraction binds tighter than &, but masking the difference gives the same result as
		// masking the stored value first, because the higher fields only affect bits above the
		// timestamp.
		long historyTimeSecs = (now - array.get(-size+1)&TS_MASK)/1000;
		float historyThgp = (float)size/historyTimeSecs;
			
		// The historyTimeSecs>0 test runs first and short-circuits, so the integer division by it
		// is never reached with zero.
		return historyTimeSecs>0 && ((historyTimeSecs>minHistoryTimeSecs && historyThgp> minHistoryThgp)
			|| historyThgp>(array.getMaxSize()/historyTimeSecs-1));
	}
	
	/**
	 * Invalidates history after an alarm so the same reads cannot trigger again. With
	 * uniqueAntennaPort only entries from readPort are flagged, and the EPC is dropped from the
	 * cache when no valid entry from another port remains.
	 */
	protected void remove(byte[] epc, int readPort, CyclicArrayLong array) {
		if(uniqueAntennaPort) {
			//Loop and remove read that are from the same port
			int normalEntriescounter = 0;
			for(int i = 0, n=array.getSize(); i<n;i++) {
				long v = array.get(-i);
				if((v&ENTRY_IS_INVALID)==0) {// is not invalidated
					// The port is the low 4 bits of the antenna field, matching readPort & 0xF
					// used when packing.
					int port = (int)(v >>ANTENNA_OFFSET & 0xF);
					if(port==readPort) {
						v |= ENTRY_IS_INVALID;
						array.set(-i,v); // invalidate current entry
					} else {
						normalEntriescounter++; 
					}
				}
			}
			if(normalEntriescounter==0) {
				cache.remove(epc);
			}
		} else {
			//Invalidate all
			for(int i = 0, n=array.getSize(); i<n;i++) {
				long v = array.get(-i);
				if((v&ENTRY_IS_INVALID)==0) {// is not invalidated
					v |= ENTRY_IS_INVALID;
					array.set(-i,v); // invalidate current entry
				}
			}
		}
	}

	/**
	 * Prints two views of the history: every stored entry, and the valid entries among the newest
	 * minAlarmIndex. Timestamps are shown relative to the oldest positive entry.
	 */
	protected void printDebugInfo(byte[] epc, CyclicArrayLong array, int minAlarmIndex, long readTS) {
		MeasureStats ms = MeasureStats.getStats();
		MeasureStats ms2 = MeasureStats.getStats();
		int reads=0;
		int reads2=0;
		long lastSample = (array.get(0) & TS_MASK);
		long firstSample=0;
		long lastTs=0;
		long lastTs2=0;
		int counter=array.getSize()-1;
		// Searches from the oldest slot for the first positive value, which excludes flagged
		// entries; a zero entry is skipped too.
		while(counter>=0) {
			firstSample=array.get(-counter);
			if(firstSample>0) {
				firstSample &= TS_MASK; 
				break;
			}
			counter--;
		}
		StringBuilder content = new StringBuilder();
		StringBuilder content2 = new StringBuilder();
		// This pass includes invalidated entries; the RSSI stats here use the stored positive
		// magnitudes.
		for(int i = 0, n=array.getSize(); i<n;i++) {
			long v = array.get(-i);
			reads++;

			int antenna = (int)(v >>ANTENNA_OFFSET & ANTENNA_BASE_MASK);
			int rssi = (int)(v >> RSSI_OFFSET & RSSI_BASE_MASK);
			ms.addMeasure(rssi);
			if(lastTs==0) {
				lastTs=v&TS_MASK;
			}
			content.append("[ts: "+StringUtil.expandString(""+((v&TS_MASK)-firstSample), 7, ' ',0)+" an:"+
					((antenna) & 0x000F)+","+
					((antenna >> 4) & 0x000F)+","+
					((antenna >> 8) & 0x000F)+
					",-"+rssi+"], ");
		}
		long firstAlarmTs=0;
		// lastTs2 ends up as the newest valid entry's time and firstAlarmTs as the time at
		// minAlarmIndex-1, when that entry is valid; their difference is printed as the alarm
		// sequence span.
		for(int i = 0; i<minAlarmIndex;i++) {
			long v = array.get(-i);
			if((v&ENTRY_IS_INVALID)==0) {// is not invalidated
			reads2++;
				
			int antennaBase = (int)(v >> ANTENNA_OFFSET & ANTENNA_BASE_MASK);
			int rssi = (int)(v >> RSSI_OFFSET & RSSI_BASE_MASK);
			if(lastTs2==0) {
				lastTs2=v&TS_MASK;
			}
			if(i==minAlarmIndex-1) {
				firstAlarmTs = v&TS_MASK;
			}
			ms2.addMeasure(rssi);
			content2.append("[ts: "+StringUtil.expandString(""+((v&TS_MASK)-firstSample), 7, ' ',0)+
					" an:"+(antennaBase & 0x000F)+","+
					((antennaBase >> 4)& 0x000F)+","+
					((antennaBase >> 8)& 0x000F)+
					",-"+rssi+"], ");
			} 
		}

		System.out.println("["+HexStringX.printHex(epc)+"]["+DateUtil.formatRelativeTs(lastSample-firstTs, true)+"]["+
				DateUtil.toNiceDateStringNonThreadSafe(readTS, "yyyyMMdd.HHmmss.SSS")+"]");
		System.out.println("Minimum Sequence [no:"+StringUtil.expandString(""+reads2, 4, ' ', 0)+
				", rssi:"+ms2.toString()+","+StringUtil.expandString(""+(lastTs2-firstAlarmTs), 7, ' ', 0)+" ms]");
		System.out.println("Complete Sequence[no:"+StringUtil.expandString(""+reads, 4, ' ', 0)+
				", rssi:"+ms.toString()+","+StringUtil.expandString(""+(lastTs-firstSample), 7, ' ', 0)+" ms]");
		System.out.println(content2.toString());
		System.out.println(content.toString());
		System.out.println();
	}
	/**
	 * Returns true if the new tag read generates a movement in or out alarm.
	 * @param epc
	 * @param antenna
	 * @param mux1
	 * @param mux2
	 * @return
	 */
	public boolean update(byte[] epc, int antenna, int mux1, int mux2) {
		// Four-argument variant with its own layout: seconds in the low 32 bits, the antenna in
		// bits 32..43, and any negative value meaning invalid. The read is appended only after the
		// scan.
		int nowSecs = (int) (System.currentTimeMillis() / 1000);
		

		
		
		CyclicArrayLong array = cache.getOrEmpty(epc);

				
		// The port is stored as antenna-1 only in the port modes; otherwise it is 0, so reads
		// differing only by port look identical.
		int antennaBase = ((useAntennaPort ||uniqueAntennaPort)?antenna-1:0) & 0xF | mux1 << 4 & 0xF0 | mux2 << 8 & 0xF00; 
		
		//find out if eventual alarm condition on the array
		antennaSet.clear();
		antennaSet.add(antennaBase);
		antennaPortlessSet.clear();
		antennaPortlessSet.add(antennaBase);
		// Scans newest to oldest, stopping at entries older than the alarm window converted to
		// whole seconds.
		for (int i = 0, n=array.getSize(); i<n;i++) {
			long v = array.get(-i);
			if(v>=0) {// is not invalidated
				if(nowSecs - alarmWindowMillis/1000  > (v & 0xFFFFFFFFl)) { break; }
				int tmp = (int)(v >> 32 & 0xFFF);
				antennaSet.add(tmp);
				// In uniqueAntennaPort mode the second set collects only entries from the current
				// antenna's port, and that set decides the alarm.
				if (uniqueAntennaPort) {
					int port = (tmp & 0xF);
					if((port+1)==antenna) {
						antennaPortlessSet.add(tmp);
						if(antennaPortlessSet.size()>=antennasNo) {
							break;
						}
					}
				} else if(antennaSet.size()>=antennasNo) { 
					break;
				} 
			}
		}
		// ~0 is the int -1 widened to a long of all ones, so the seconds are not masked; nowSecs
		// is a non-negative int.
		long value = ((long)nowSecs&~0) | ((long)antennaBase<<32&0xFFF00000000l);
		array.add(value);
		
		// The alarm condition checks whichever set the mode filled during the scan.
		if(((uniqueAntennaPort && antennaPortlessSet.size()>=antennasNo)
				|| (!uniqueAntennaPort && antennaSet.size() >= antennasNo))) { 
			if(debug) printDebugInfo(epc, array);
			if(uniqueAntennaPort) {
				//Loop and remove read that are from the same port
				int normalEntriescounter = 0;
				for(int i = 0, n=array.getSize(); i<n;i++) {
					long v = array.get(-i);
					if(v>=0) {// is not invalidated
						int port = (int)(v >>32 & 0xF);
						if(port+1==antenna) {
							// -1 is negative, which is this layout's invalid marker.
							array.set(-i,-1); // invalidate current entry
						} else {
							normalEntriescounter++; 
						}
					}
				}
				if(normalEntriescounter==0) {
					cache.remove(epc);
				}
			} else {
				//Remove all
				cache.remove(epc);
			}
			notifyListeners(createEvent(epc, TagDirectionTracker.TagDirectionTrackerEvent.Type.IN_OR_OUT_MOVE));
			return true;
		}
		// If the cache refuses the entry, every tracked history is dropped so tracking can
		// continue.
		try {
			cache.put(epc, array);
		} catch (CacheException e) {
			log.warn("Reached cache max size. Are we really reading so many unique tags/s?");
			cache.clear();
		}
		return false;
	}
	
	/**
	 * Prints the valid entries of a four-argument-layout history; the int cast keeps the low 32
	 * bits, the seconds.
	 */
	protected void printDebugInfo(byte[] epc, CyclicArrayLong array) {
		System.out.print("Alarm Sequence["+HexStringX.printHex(epc)+"]");
		for(int i = 0, n=array.getSize(); i<n;i++) {
			long v = array.get(-i);
			if(v>=0) {
				int a = (int)(v >>32 & 0xFFF);
				System.out.print("[ts: "+(int)(v & ~0)+" an:"+((a) & 0x000F)+","+((a >> 4 & 0x000F))+","+((a >> 8& 0x000F))+"], ");
			}
		}
		System.out.println();
	}

	@Override
	public void resolveReal() {}

	/**
	 * Returns null; no state is exported as a map.
	 */
	@Override
	public Map toXMap() {
		return null;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {}

	public void addHiddenAttribute(String att) {}

	public void addHiddenAttributes(Collection<String> atts) {}

	
	/**
	 * Demo and micro-benchmark: it builds a tracker by setting fields directly instead of calling
	 * onInit and start, replays fixed reads through both update overloads, then times the
	 * four-argument overload.
	 */
	public static void main(String[] args) {
		try {
			String format = "yyyyMMdd.HHmmss.SSS";
			
			String date = "20170524.095106.177";
			// Prints the epoch milliseconds of three fixed timestamps parsed with the same pattern
			// the debug output uses.
			System.out.println("20170524.095106.177: "+DateUtil.parse(date,format).getTime());
			System.out.println("20170524.105629.440: "+DateUtil.parse("20170524.105629.440",format).getTime());
			System.out.println("20170524.121100.440: "+DateUtil.parse("20170524.121100.440",format).getTime());
			long nowSecs = (System.currentTimeMillis() / 1000);
			int antennaBase=1;
			long t = nowSecs&~0l | ((long)antennaBase<<32&0xFFF00000000l);
			System.out.println(t);
			
			// Shows that adding the same value twice leaves the IntHashSet size at 1.
			Set<Integer> antennaSet = new IntHashSet(256);
			antennaSet.add(1);
			System.out.println("Set size: "+antennaSet.size());
			antennaSet.add(1);
			System.out.println("Set size: "+antennaSet.size());
			System.out.println("ts: "+System.currentTimeMillis()/1000 +" bits "+(long)Math.pow(2, 32));
			 

			// Benchmark size: 10 million calls spread over 256 random 16-byte EPCs.
			long ITERATIONS = 10_000_000;//10M	

			int epcSize = 1<<8; //256
			int epclength = 1<<4; //16 Bytes
			byte[][] epcs=new byte[epcSize][epclength];
			Random r = new Random();

			for(int i=0;i<epcSize;i++) {
				epcs[i]=new byte[epclength];
				r.nextBytes(epcs[i]);
			}
			
			SequenceDirectionTracker sdt = new SequenceDirectionTracker();
			sdt.useAntennaPort = false;
			sdt.uniqueAntennaPort = false;
			sdt.debug=true;
			sdt.antennasNo=DEF_ANTENNAS_NO;
			sdt.timeWindowSecs=200;
			sdt.seqSize=1<<8;
			// With calTimeSecs 0 the calibration branch never applies, so filters run from the
			// first read.
			sdt.calTimeSecs=0;
			// A local cache replaces the one start would build, sized by this demo's seqSize and
			// window.
			sdt.cache = new Z0ByteObjectFactoryValueExpireCache<CyclicArrayLong>(1<<4, TimeUnit.SECONDS.toNanos(sdt.timeWindowSecs), 0.5f) {
	
				@Override
				public CyclicArrayLong allocateObject() {
					return new CyclicArrayLong(sdt.seqSize);
				}
	
				@Override
				public void resetObject(CyclicArrayLong value) {
					value.clear();
				}
			};
			
			
			
			TagDataX tag_1_1 = new DefaultTagDataX();
			TagDataX tag_1_2 = new DefaultTagDataX();
			TagDataX tag_1_3 = new DefaultTagDataX();
			TagDataX tag_1_4 = new DefaultTagDataX();
			
			TagDataX tag_2_1 = new DefaultTagDataX();
			TagDataX tag_2_2 = new DefaultTagDataX();
			TagDataX tag_2_3 = new DefaultTagDataX();
			TagDataX tag_2_4 = new DefaultTagDataX();
			
			TagDataX tag_3_1 = new DefaultTagDataX();
			TagDataX tag_3_2 = new DefaultTagDataX();
			TagDataX tag_3_3 = new DefaultTagDataX();
			TagDataX tag_3_4 = new DefaultTagDataX();
			
			TagDataX tag_4_1 = new DefaultTagDataX();
			TagDataX tag_4_2 = new DefaultTagDataX();
			TagDataX tag_4_3 = new DefaultTagDataX();
			TagDataX tag_4_4 = new DefaultTagDataX();
			
			// Sixteen reads of the same EPC with identical settings except one RSSI value, fed
			// through update(TagDataX).
			TagDataUtil.createTagDataX(tag_1_1, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_1_2, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_1_3, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_1_4, epcs[0], 1, 1, 0, -60, true);
			
			TagDataUtil.createTagDataX(tag_2_1, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_2_2, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_2_3, epcs[0], 1, 1, 0, -59, true);
			TagDataUtil.createTagDataX(tag_2_4, epcs[0], 1, 1, 0, -60, true);
			
			TagDataUtil.createTagDataX(tag_3_1, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_3_2, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_3_3, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_3_4, epcs[0], 1, 1, 0, -60, true);
			
			TagDataUtil.createTagDataX(tag_4_1, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_4_2, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_4_3, epcs[0], 1, 1, 0, -60, true);
			TagDataUtil.createTagDataX(tag_4_4, epcs[0], 1, 1, 0, -60, true);
			
			log.info ("=======================================");
			if(sdt.update(tag_1_1)) log.info("ALARM");
			if(sdt.update(tag_1_2)) log.info("ALARM");
			if(sdt.update(tag_1_3)) log.info("ALARM");
			if(sdt.update(tag_1_4)) log.info("ALARM");
			
			if(sdt.update(tag_2_1)) log.info("ALARM");
			if(sdt.update(tag_2_2)) log.info("ALARM");
			if(sdt.update(tag_2_3)) log.info("ALARM");
			if(sdt.update(tag_2_4)) log.info("ALARM");
			
			if(sdt.update(tag_3_1)) log.info("ALARM");
			if(sdt.update(tag_3_2)) log.info("ALARM");
			if(sdt.update(tag_3_3)) log.info("ALARM");
			if(sdt.update(tag_3_4)) log.info("ALARM");
			
			if(sdt.update(tag_4_1)) log.info("ALARM");
			if(sdt.update(tag_4_2)) log.info("ALARM");
			if(sdt.update(tag_4_3)) log.info("ALARM");
			if(sdt.update(tag_4_4)) log.info("ALARM");
			
			TagDataX tag_1_11 = new DefaultTagDataX();
			TagDataX tag_1_21 = new DefaultTagDataX();
			TagDataX tag_1_31 = new DefaultTagDataX();
			TagDataX tag_1_41 = new DefaultTagDataX();
			
			TagDataX tag_2_11 = new DefaultTagDataX();
			TagDataX tag_2_21 = new DefaultTagDataX();
			TagDataX tag_2_31 = new DefaultTagDataX();
			TagDataX tag_2_41 = new DefaultTagDataX();
			
			// Reads that vary the second and third numeric arguments for the same EPC.
			TagDataUtil.createTagDataX(tag_1_11, epcs[0], 1, 1, 0, -70, true);
			TagDataUtil.createTagDataX(tag_1_21, epcs[0], 1, 2, 0, -70, true);
			TagDataUtil.createTagDataX(tag_1_31, epcs[0], 1, 3, 0, -70, true);
			TagDataUtil.createTagDataX(tag_1_41, epcs[0], 1, 4, 0, -70, true);
			
			TagDataUtil.createTagDataX(tag_2_11, epcs[0], 2, 1, 0, -70, true);
			TagDataUtil.createTagDataX(tag_2_21, epcs[0], 2, 2, 0, -70, true);
			TagDataUtil.createTagDataX(tag_2_31, epcs[0], 2, 3, 0, -70, true);
			TagDataUtil.createTagDataX(tag_2_41, epcs[0], 2, 4, 0, -70, true);
			
			if(sdt.update(tag_1_11)) log.info("ALARM");
			if(sdt.update(tag_1_21)) log.info("ALARM");
			if(sdt.update(tag_1_31)) log.info("ALARM");
			if(sdt.update(tag_2_41)) log.info("ALARM");
			if(sdt.update(tag_1_41)) log.info("ALARM");
			
			// The four-argument overload writes its own layout into the same cache the earlier
			// calls used.
			if(sdt.update(epcs[0], 1, 1, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 2, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 3, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 2, 2, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 4, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 1, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 1, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 1, 0)) log.info("ALARM");
			
			if(sdt.update(epcs[0], 1, 2, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 3, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 2, 1, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 2, 2, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 2, 3, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 4, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 2, 4, 0)) log.info("ALARM");
			
			if(sdt.update(epcs[0], 1, 1, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 2, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 3, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 2, 1, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 2, 2, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 2, 3, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 1, 4, 0)) log.info("ALARM");
			if(sdt.update(epcs[0], 2, 4, 0)) log.info("ALARM");
			
			// Repeats each antenna three times before reaching the fourth, so the scan sees
			// repeated codes before a new one.
			sdt.update(epcs[0], 1, 1, 0);
			sdt.update(epcs[0], 1, 1, 0);
			sdt.update(epcs[0], 1, 1, 0);
			
			sdt.update(epcs[0], 1, 2, 0);
			sdt.update(epcs[0], 1, 2, 0);
			sdt.update(epcs[0], 1, 2, 0);
			
			sdt.update(epcs[0], 1, 3, 0);
			sdt.update(epcs[0], 1, 3, 0);
			sdt.update(epcs[0], 1, 3, 0);
			
			sdt.update(epcs[0], 1, 4, 0);
			
			System.out.println("START TEST");
			long now = System.nanoTime();
			for(long l=0;l<ITERATIONS;l++) {
				// The EPC index cycles through all 256 entries by masking the counter; port, mux1
				// and mux2 all take l&3.
				sdt.update(epcs[(int)(l&(epcSize-1))], (int)(l&0x3), (int)(l&0x3), (int)(l&0x3));
			}
			now  = System.nanoTime()-now;
			// Reports the total milliseconds and the average nanoseconds per call.
			System.out.println("TOTAL: "+ITERATIONS+" time: "+(now/1_000_000)+" ms. Time/iteration: "+(now/ITERATIONS)+" ns/cycle");
	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
