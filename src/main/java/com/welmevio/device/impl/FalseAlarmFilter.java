/*
 * Decides, per tag EPC, whether a repeated read should be filtered out as a false alarm, keeping
 * one packed long per EPC in adCache. fromXMap must run first: it reads the settings, parses the
 * JSON in adFilterConf and only then builds adCache with the resulting size and re-enable span.
 * Each read then goes through applyADFilter, which unpacks the first-read seconds, the relative
 * last-read seconds and a 4-bit state, picks the next state in getADFilterState, and writes the
 * repacked long back. A true result means the read is discarded, and false means it still alarms.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.impl.model.DefaultTagData;
import com.welmevio.spec.filter.TagFilterSupport;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.collections.Z0ByteLongValueExpireCache;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.DateUtil;
import net.ihg.util.FileUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class FalseAlarmFilter extends TagFilterSupport {
    protected static ClassLog log = ClassLogFactory.getLog("[READ_MODE]");
	
	private static final int DEF_FADE_AWAY_MAX_VOLUME = 10;
	private static final int DEF_FADE_AWAY_MIN_VOLUME = 1;
	private static final float DEF_FADE_AWAY_FACTOR = 70;
	private static final float DEF_FADE_AWAY_POWER = 1;
	private static final int DEF_AD_FILTER_TIME = 20;
	private static final int DEF_AD_FILTER_SOUNDER = 30;
	private static final int DEF_AD_FILTER_CALTIME = 30;
	private static final int DEF_AD_FILTER_LIGHT = 60;
	private static final int DEF_AD_CACHE_SIZE = 4096;
	private static final boolean DEF_AD_FILTER_FADE = true;
	private static final TimeUnit DEF_AD_REENABLE_TIME_UNIT = TimeUnit.HOURS;
	private static final int DEF_AD_PRE_BLOCK_TIME = 5;
	/**
	 * Default for adFilterPersisterSpec when the map has no such key, in five-field cron syntax
	 * (every ten minutes).
	 */
	private static final String AD_FILTER_PERSISTER_SPEC = "0,10,20,30,40,50 * * * *"; 
	
	
	
	/**
	 * Maps EPC bytes to the packed long built by initADValue, updateLastRead and updateState; it
	 * is only created when enableADFilter is on, either in fromXMap or directly in the tests.
	 */
	protected Z0ByteLongValueExpireCache adCache;
	protected boolean enableADFilter;
	protected int adFilterSounderTime;
	protected int adFilterLightTime;
	protected int adCalTime;
	protected boolean adFilterFade;
	
	/**
	 * When true, each new entry and each state change bumps the updateState counter in
	 * applyADFilter.
	 */
	private boolean adPersistState;
	private String adFilterPersisterSpec;
	private File adStateFile;
	private String adStateFileName;
	
	private String adFilterConf;
	private int fadeAwayMaxVolume;
	private int fadeAwayMinVolume;
	private float fadeAwayFactor;
	private float fadeAwayPower;
	private int adCacheSize;
	private int adPreBlockTimeMin;
	private TimeUnit adReenableTimeUnit;
	private boolean adFilterDebug;
	
	/**
	 * Counted in adReenableTimeUnit, so the defaults of 20 and HOURS give a 72000 s blocked window
	 * in getADFilterState.
	 */
	protected int adReenableTime;

	/**
	 * Holds the state computed by the latest applyADFilter call.
	 */
	ADFilterState state;
	
{//init
	// Defaults that fromXMap and parseADFilterConf use as fallbacks when a key is missing.
	fadeAwayMaxVolume = DEF_FADE_AWAY_MAX_VOLUME;
	fadeAwayMinVolume = DEF_FADE_AWAY_MIN_VOLUME;
	fadeAwayFactor = DEF_FADE_AWAY_FACTOR;
	fadeAwayPower = DEF_FADE_AWAY_POWER;
	adCacheSize = DEF_AD_CACHE_SIZE;
	adPreBlockTimeMin = DEF_AD_PRE_BLOCK_TIME;
	adReenableTimeUnit = DEF_AD_REENABLE_TIME_UNIT;
	adFilterSounderTime = DEF_AD_FILTER_SOUNDER;
	adFilterLightTime = DEF_AD_FILTER_LIGHT;
	adCalTime = DEF_AD_FILTER_CALTIME;
	adReenableTime = DEF_AD_FILTER_TIME;
	adFilterFade = DEF_AD_FILTER_FADE;
	adFilterDebug = false;
}
	
	enum ADFilterState {
		/**
		 * Never written into a cache value, because updateState skips negative codes; getByValue
		 * returns it for any code outside 0..3.
		 */
		ALARMED(-1),
		/**ON alarm state and pre-blocked state (Sounder ON and Light ON)*/
		ON_ALARM_AND_PRE_BLOCKED(0),
		/**Pre-blocked state (Sounder OFF and Light OFF)*/
		PRE_BLOCKED(1),
		/** ON alarm state blocking further computing of the tag (Sounder OFF and Light ON)*/
		ON_ALARM_AND_BLOCKED(2),
		/** Blocked state (Sounder OFF and Light OFF) */
		BLOCKED(3);

		private int val;
		ADFilterState(int val){
			this.val = val;
		}

		public int getValue(){
			return val;
		}

		/**
		 * Code 0 maps to ON_ALARM_AND_PRE_BLOCKED, so a value whose top four bits are still zero,
		 * as every freshly initialised entry is, reads back as that state.
		 */
		public static ADFilterState getByValue(int value){
			if (value == 0){
				return ON_ALARM_AND_PRE_BLOCKED;
			} else if (value == 1){
				return PRE_BLOCKED;
			} else if (value == 2){
				return ON_ALARM_AND_BLOCKED;
			} else if (value == 3){
				return BLOCKED;
			} else {
				return ALARMED;
			}
		}
	}
	
	/**
	 * With the defaults light 60 s, pre-block 5 min and re-enable 20 h, a tag first read at 1000
	 * gets ON_ALARM_AND_PRE_BLOCKED at 1030, PRE_BLOCKED at 1100 and ON_ALARM_AND_BLOCKED at 1400,
	 * where lastRead becomes 400. At 1430 it stays ON_ALARM_AND_BLOCKED, and at 1500 it becomes
	 * BLOCKED. lastRead is relative to firstRead, so the last absolute read is firstRead +
	 * lastRead.
	 */
	private ADFilterState getADFilterState(long nowSecs, long value, long firstRead, long lastRead){
		if (lastRead > 0){
			// The light-only window only continues from a stored ON_ALARM_AND_BLOCKED state, so
			// once a tag is BLOCKED it stays BLOCKED while reads keep falling within the re-enable
			// span.
			if (ADFilterState.ON_ALARM_AND_BLOCKED.equals(getState(value)) && nowSecs - (firstRead + lastRead) < adFilterLightTime ){
				return ADFilterState.ON_ALARM_AND_BLOCKED;
			} else if (nowSecs - (firstRead + lastRead) < adReenableTimeUnit.toSeconds(adReenableTime)){
				return ADFilterState.BLOCKED;
			} else {
				log.warn("This shouldn't happen");
				return ADFilterState.ON_ALARM_AND_PRE_BLOCKED;
			}
		} else {
			// lastRead of 0 marks the first cycle: the alarm phase lasts adFilterLightTime seconds
			// from the first read, and the pre-block phase lasts until adPreBlockTimeMin minutes.
			if (nowSecs - firstRead < adFilterLightTime ){
				return ADFilterState.ON_ALARM_AND_PRE_BLOCKED;
			} else if (nowSecs - firstRead < (adPreBlockTimeMin*60)) {
				return ADFilterState.PRE_BLOCKED;
			} else {
				return ADFilterState.ON_ALARM_AND_BLOCKED;
			}
		}
	}
	
	/**
	 * Bits 0..31 hold the first read time in epoch seconds, so only the low 32 bits of the
	 * timestamp are kept.
	 */
	private static final long FIRST_READ_MASK = 0xffffffffL;
	private static long initADValue(long t){
		return (t & FIRST_READ_MASK);
	}
	
	/**
	 * Bits 32..55 hold the last read as seconds after the first read, which allows at most
	 * 0xffffff s; the BLOCKED branch of applyADFilter removes the entry before this overflows.
	 */
	private static final long LAST_READ_MASK =      0xff_ffff_0000_0000L;  //>>>32
	private static final long LAST_READ_BASE_MASK = 0xff_ffff;
	private static final int LAST_READ_SHIFT = 32;
	/**
	 * First read 1000, value state bits kept, t 1500: the stored relative time is 500, placed at
	 * bit 32; anything above 24 bits is cut off by the mask.
	 */
	private static long updateLastRead(long t, long value){
		//Get first read secs 
		long first = (value & FIRST_READ_MASK);
		//Subtract it from the current time to get relative time diff
		t = t - first;
		//Keep the existing state bits
		long state = (value & STATE_MASK);
		//Replace the previous last read information, keeping the state and the first read secs 
		return state | (value & FIRST_READ_MASK) | ((t << LAST_READ_SHIFT) & LAST_READ_MASK);
	}
	
	/**
	 * Replaces the absolute first-read seconds with their age at time t, keeping state and last
	 * read; e.g. first 1000 at t 1500 stores 500.
	 */
	private static long updateToPersist(long t, long value){
		return (value & STATE_MASK) | (value & LAST_READ_MASK) | ((t - (value & FIRST_READ_MASK)) & FIRST_READ_MASK);
	}
	
	/**
	 * Reverses updateToPersist against a new time t, so a stored age of 500 read back at t 2000
	 * gives a first read of 1500 and the age is preserved.
	 */
	private static long updatefromPersist(long t, long value){
		return (value & STATE_MASK) | (value & LAST_READ_MASK) | (t - (value & FIRST_READ_MASK));
	}
	
	/**
	 * Writes the state code into bits 60..63 and leaves the other bits untouched; ALARMED's -1
	 * leaves the value unchanged.
	 */
	private static long updateState(long value, ADFilterState state){
		if (state.getValue() >= 0 ){
			value = (((long)state.getValue()) << STATE_SHIFT) & STATE_MASK  | (value & ~STATE_MASK);
		}
		return value;
	}
	private static final int STATE_SHIFT = 60;
	/**
	 * Top four bits, 60..63.
	 */
	private static final long STATE_MASK =      0xf0_0000_0000_0000_00L;
	/**
	 * The arithmetic shift can sign-extend, so the result is masked to the low four bits before
	 * the lookup.
	 */
	private static ADFilterState getState(long value){
		return ADFilterState.getByValue((int) ((value >> STATE_SHIFT) & 0x0f));
	}
	
	/**
	 * Counts new entries and state changes while adPersistState is on; applyADFilter is the only
	 * place here that increments it.
	 */
	private AtomicLong updateState = new AtomicLong(0);
	private long lastUpdateState = 0;
	/**
	 * Returns true when the read is to be discarded (BLOCKED or PRE_BLOCKED) and false when it
	 * still alarms or the filter is off. The read time comes from the tag's TIME_STAMP in
	 * milliseconds, truncated to seconds.
	 */
	protected boolean applyADFilter(TagData tag) throws ParamException {
		if (!enableADFilter) return false;
		
		byte epc[] = tag.getEPCBytes();
		long value = adCache.get(epc);
		long readTimeSecs = tag.getLongDataForId(TagDataValueId.TIME_STAMP) / 1000;
		
		// A stored 0 is treated as an unseen tag: its first read is recorded and the read is not
		// filtered.
		if (value == 0){
			adCache.put(epc, initADValue(readTimeSecs));
			if (adFilterDebug) log.info("LastUpdate updated to: " + (updateState.get()+1));
			if (adPersistState) updateState.lazySet(updateState.get()+1);
			return false;
		} else {
			long firstRead = (value & FIRST_READ_MASK);
			// Relative seconds after firstRead, 0 until the tag first reaches
			// ON_ALARM_AND_BLOCKED.
			long lastRead = (value & (LAST_READ_MASK)) >> LAST_READ_SHIFT; 
			
			//------------------------------------------------------
			//
			// NOT FILTERED, SHOW ALARM! (NORMAL OPERATION)
			//
			//------------------------------------------------------
			state = getADFilterState(readTimeSecs, value, firstRead, lastRead);
			// Comparing against the stored state means the counter moves only on transitions, not
			// on every read.
			if (!state.equals(getState(value))){
				if (adFilterDebug) log.info("LastUpdate updated to: " + (updateState.get()+1));
				if (adPersistState) updateState.lazySet(updateState.get()+1);
			}
			value = updateState(value, state);
			
			if (adFilterDebug) log.info("XX["+tag.getEPC()+"]["+System.currentTimeMillis()+"] " + state);
			//------------------------------------------------------
			//
			// PRE BLOCK ENABLED, ALARM ONLY!
			//
			//------------------------------------------------------
			if (ADFilterState.ON_ALARM_AND_PRE_BLOCKED.equals(state)){
				if (adFilterFade){
					// The fade volume is derived from the seconds since the first read and is used
					// only in the debug log line.
					int volume = getVolume((int)(readTimeSecs-firstRead), adFilterSounderTime);
					if (adFilterDebug) log.info("XX["+tag.getEPC()+"]["+System.currentTimeMillis()+"] ALARMED read. Light ON, Sounder " + (volume > 0 ? "ON ("+volume+")" : "OFF"));
				} else {
					if (adFilterDebug) log.info("XX["+tag.getEPC()+"]["+System.currentTimeMillis()+"] ALARMED read. Light ON, Sounder ON (default)");
				}
				adCache.put(epc, value);
			//------------------------------------------------------
			//
			// GIVE IT SOME REST, LIGHT ALARM ONLY!
			//
			//------------------------------------------------------
			} else if (ADFilterState.ON_ALARM_AND_BLOCKED.equals(state)) {
				// Entering the light-only phase stamps the last read as the current time, so the
				// light window is measured from here. The local lastRead is set too, so the volume
				// below starts at relative time 0.
				if (lastRead == 0) {
					log.info("Updated lastRead["+getState(value)+"]" + readTimeSecs);
					lastRead = readTimeSecs - firstRead;
					adCache.put(epc, updateLastRead(readTimeSecs, value));
				} else {
					adCache.put(epc, value);
				}
				
				if (adFilterFade){
					int volume = getVolume((int)(readTimeSecs-(firstRead+lastRead)), adFilterSounderTime);
					if (adFilterDebug) log.info("XX["+tag.getEPC()+"]["+System.currentTimeMillis()+"] ALARMED read. Light ON, Sounder " + (volume > 0 ? "ON ("+volume+")" : "OFF"));
				} else {
					if (adFilterDebug) log.info("XX["+tag.getEPC()+"]["+System.currentTimeMillis()+"] ALARMED read. Light ON, Sounder ON (default)");
				}

			}
			
			//------------------------------------------------------
			//
			// FILTERED OUT, NO ALARM AT ALL! (THIS IS SMART!)
			//
			//------------------------------------------------------
			if (ADFilterState.BLOCKED.equals(state)){
				//It is discarded
				//Avoid overflow of the 24-bit relative last read time: the entry is dropped so the tag starts over
				if (readTimeSecs - firstRead > LAST_READ_BASE_MASK){
					adCache.remove(epc);
					log.warn("Reached maximum lastRead size. This shouldn't happen with the proper conf, please verify adCache re-enable time");
				} else {
					value = updateLastRead(readTimeSecs, value);
					adCache.put(epc, value);
				}
				if (adFilterDebug) log.info("XX["+HexStringX.printHex(epc)+"]["+System.currentTimeMillis()+"] FILTERED OUT (BLOCKED)");
				return true;
			} else if (ADFilterState.PRE_BLOCKED.equals(state)){
				//It is discarded
				adCache.put(epc, value);
				if (adFilterDebug) log.info("XX["+HexStringX.printHex(epc)+"]["+System.currentTimeMillis()+"] FILTERED OUT (PRE_BLOCKED)");
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Returns an empty set when the filter is off or adCache has not been built yet.
	 */
	public Set<byte[]> getADFilterTags(){
		if (enableADFilter && adCache != null)
			return adCache.keySet();
		else
			return Collections.EMPTY_SET;
	}
	
	/**
	 * Returns 0 once maxTime has passed; otherwise fadeAwayFactor / relativeTime^fadeAwayPower is
	 * passed through MathUtil.limit with the min and max volumes. With the defaults, 10 s gives
	 * 70/10 = 7.
	 */
	private int getVolume(int relativeTime, int maxTime){
		if (relativeTime > maxTime) return 0;
		return (int)MathUtil.limit(fadeAwayFactor/Math.pow(relativeTime, fadeAwayPower), fadeAwayMinVolume, fadeAwayMaxVolume);
	}

	
	/**
	 * Filtering here goes through applyADFilter, while accepts returns false for every tag.
	 */
	public boolean accepts(TagData tag) {
		return false;
	}

	public boolean isActive() {
		return true;
	}
	
	/**
	 * Reads the optional JSON tuning keys, each falling back to its default when missing; a null
	 * parse result leaves all fields as they are.
	 */
	private void parseADFilterConf(String jsonConf) {
		Object o = JSONUtil.fromJSON(jsonConf);
		if (o == null) return;
		if (o instanceof Map){
			Map m = (Map)o;
			fadeAwayMaxVolume = ObjectHelper.getInt("fadeAwayMaxVolume", m, DEF_FADE_AWAY_MAX_VOLUME);
			fadeAwayMinVolume = ObjectHelper.getInt("fadeAwayMinVolume", m, DEF_FADE_AWAY_MIN_VOLUME);
			fadeAwayFactor = (float)ObjectHelper.getDouble("fadeAwayFactor", m,  DEF_FADE_AWAY_FACTOR);
			fadeAwayPower = (float)ObjectHelper.getDouble("fadeAwayPower", m, DEF_FADE_AWAY_POWER);
			adPreBlockTimeMin = ObjectHelper.getInt("adPreBlockTimeMin", m, DEF_AD_PRE_BLOCK_TIME);
			adFilterDebug = ObjectHelper.getBoolean("debug", m, false);
			adCacheSize = ObjectHelper.getInt("adCacheSize", m, DEF_AD_CACHE_SIZE);
			if (m.containsKey("adReenableTimeUnit")){
				String s = ObjectHelper.getString("adReenableTimeUnit", m, null);
				// An unknown unit name makes valueOf throw IllegalArgumentException, which
				// fromXMap rethrows as InvalidFormatException.
				adReenableTimeUnit = TimeUnit.valueOf(s);
				if (adReenableTimeUnit == null) adReenableTimeUnit = DEF_AD_REENABLE_TIME_UNIT;
			}
		} else {
			// JSON that is not an object, such as an array or number, is rejected.
			throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());
		}
	}
	
	/**
	 * The fade, pre-block, cache-size and debug settings are not written as separate keys; they
	 * travel inside the adFilterConf string.
	 */
	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setBoolean(m, "enableADFilter", enableADFilter);
		XMLMarshallableUtil.setBoolean(m, "adFilterFade", adFilterFade);
		XMLMarshallableUtil.setBoolean(m, "adPersistState", adPersistState);
		XMLMarshallableUtil.setInt(m, "adFilterSounderTime", adFilterSounderTime);
		XMLMarshallableUtil.setInt(m, "adFilterLightTime", adFilterLightTime);
		XMLMarshallableUtil.setInt(m, "adCalTime", adCalTime);
		XMLMarshallableUtil.setString(m, "adFilterConf", adFilterConf);
		XMLMarshallableUtil.setInt(m, "adReenableTime", adReenableTime);
		XMLMarshallableUtil.setString(m, "adFilterPersisterSpec", adFilterPersisterSpec);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		if (m.containsKey("adFilterFade")) {
			adFilterFade = XMLMarshallableUtil.getBoolean(m, "adFilterFade", false);
		} else {
			//Always ON if not specified
			adFilterFade = true;
		}
		
		if (m.containsKey("adPersistState")) {
			adPersistState = XMLMarshallableUtil.getBoolean(m, "adPersistState", false);
		} else {
			//Always OFF if not specified
			adPersistState = false;
		}
		// Missing keys keep the current values, which start as the DEF_ constants from the
		// initializer.
		adFilterSounderTime 	= XMLMarshallableUtil.getInt(m, "adFilterSounderTime", adFilterSounderTime);
		adFilterLightTime 		= XMLMarshallableUtil.getInt(m, "adFilterLightTime", adFilterLightTime);
		adCalTime 				= XMLMarshallableUtil.getInt(m, "adCalTime", adCalTime);
		adReenableTime 			= XMLMarshallableUtil.getInt(m, "adReenableTime", adReenableTime);
		adFilterPersisterSpec 	= XMLMarshallableUtil.getString(m, "adFilterPersisterSpec", AD_FILTER_PERSISTER_SPEC);
		
		//PERSISTENCE
		adStateFileName = StringUtil.replaceSystemProperties(XMLMarshallableUtil.<String>getString(m, "adStateFileName", "${user.home}/.advannet/state/adfilter.bin"));
		// The state file path has system properties expanded, and its parent directory is created
		// while the settings are read.
		adStateFile = new File(this.adStateFileName);
		if (adStateFile != null) FileUtil.makeSureDirectoryExists(adStateFile.getParentFile());
		
		// Without enableADFilter neither the conf nor the cache is set up and applyADFilter
		// returns early.
		enableADFilter = XMLMarshallableUtil.getBoolean(m, "enableADFilter", enableADFilter);
		if (enableADFilter){
			// The JSON has to be parsed before adCache is built, because it can change adCacheSize
			// and adReenableTimeUnit.
			adFilterConf = XMLMarshallableUtil.getString(m, "adFilterConf");
			if (ObjectHelper.isNotVoid(adFilterConf)){
				try {
					parseADFilterConf(adFilterConf);
				} catch (Exception e) {
					throw new InvalidFormatException(e.getMessage(), e);
				}
			}
			// The cache gets the same re-enable span that getADFilterState uses, converted to
			// nanoseconds.
			adCache = new Z0ByteLongValueExpireCache(adCacheSize, adReenableTimeUnit.toNanos(adReenableTime), 0.5f, 0);
		}
	}
	
	
	
	/**
	 * Runs the benchmark against the default-sized cache.
	 */
	public static void main(String[] args) {
		testSameSet();
	}
	
	/**
	 * Same loop as testSameSet but for three years of iterations and with a 32-entry cache for the
	 * 2048 EPCs.
	 */
	private static void testBiggerSet(){
		try {
			int EPC_NUMBER = 2048;
			int EPC_LENGHT = 256;
			long ONE_YEAR = 1_576_800_000L;
			long ITERATIONS = ONE_YEAR * 3;
			long ALERT = 16_777_216L;
			long ALERT_MASK = ALERT - 1;
			byte epcs[][] = new byte[EPC_NUMBER][EPC_LENGHT/8];
			DefaultTagData[] tags = new DefaultTagData[EPC_NUMBER];
			new Random();
			for (int i = 0; i < EPC_NUMBER; i++){
				epcs[i] = HexStringX.getArrayFromHexString(StringUtil.generateRandomString("0123456789ABCDEF", EPC_LENGHT/4));
				// Each tag's timestamp is fixed when it is built, so every later read of it has
				// the same read time and zero elapsed seconds.
				tags[i] = new DefaultTagData(epcs[i], System.currentTimeMillis(), 1, 2300, 0, 0, 2, 3, 4, null, null);
			}
			FalseAlarmFilter faf = new FalseAlarmFilter();
			faf.enableADFilter = true;
			faf.adCache = new Z0ByteLongValueExpireCache(32, faf.adReenableTimeUnit.toNanos(faf.adReenableTime), 0.5f, 0);

			System.out.println("Starting test. ITERATIONS: " + ITERATIONS);
			long now = System.nanoTime();
			for (long l = 0; l < ITERATIONS; l++){
				// EPC_NUMBER is a power of two, so the mask cycles through all 2048 tags in order.
				faf.applyADFilter(tags[((int)l) & (EPC_NUMBER-1)]);
				// Prints progress once every 2^24 iterations.
				if ((l & ALERT_MASK) == ALERT_MASK ) {
					long tmp = System.nanoTime()-now;
					System.out.println("Processed tags: " + l  + " " + (((float)l)/ONE_YEAR) + " years");
					System.out.println("Ellapsed time: " + tmp/1_000_000 + " ms (" + DateUtil.formatRelativeTs(tmp/1_000_000, false) + "). Time per tag: " + tmp/l + " ns");
				}
			}
			now = System.nanoTime()-now;
			System.out.println("Processed tags: " + ITERATIONS + " " + (((float)ITERATIONS)/ONE_YEAR) + " years");
			System.out.println("Ellapsed time: " + now/1_000_000 + " ms (" + DateUtil.formatRelativeTs(now/1_000_000, false) + "). Time per tag: " + now/ITERATIONS + " ns");
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Benchmarks applyADFilter per call by cycling 2048 random 32-byte EPCs through a cache of
	 * adCacheSize entries for two years of iterations.
	 */
	private static void testSameSet(){
		try {
			int EPC_NUMBER = 2048;
			int EPC_LENGHT = 256;
			long ONE_YEAR = 1_576_800_000L;
			long ITERATIONS = ONE_YEAR * 2;
			long ALERT = 16_777_216L;
			long ALERT_MASK = ALERT - 1;
			byte epcs[][] = new byte[EPC_NUMBER][EPC_LENGHT/8];
			DefaultTagData[] tags = new DefaultTagData[EPC_NUMBER];
			new Random();
			for (int i = 0; i < EPC_NUMBER; i++){
				epcs[i] = HexStringX.getArrayFromHexString(StringUtil.generateRandomString("0123456789ABCDEF", EPC_LENGHT/4));
				tags[i] = new DefaultTagData(epcs[i], System.currentTimeMillis(), 1, 2300, 0, 0, 2, 3, 4, null, null);
			}
			FalseAlarmFilter faf = new FalseAlarmFilter();
			faf.enableADFilter = true;
			// The cache size and expiry come from the initializer defaults, because fromXMap is
			// not called here.
			faf.adCache = new Z0ByteLongValueExpireCache(faf.adCacheSize, faf.adReenableTimeUnit.toNanos(faf.adReenableTime), 0.5f, 0);
			
			Thread.sleep(1000);

			System.out.println("Starting test. ITERATIONS: " + ITERATIONS);
			long now = System.nanoTime();
			for (long l = 0; l < ITERATIONS; l++){
				faf.applyADFilter(tags[((int)l) & (EPC_NUMBER-1)]);
				if ((l & ALERT_MASK) == ALERT_MASK ) {
					long tmp = System.nanoTime()-now;
					System.out.println("Processed tags: " + l  + " " + (((float)l)/ONE_YEAR) + " years");
					System.out.println("Ellapsed time: " + tmp/1_000_000 + " ms (" + DateUtil.formatRelativeTs(tmp/1_000_000, false) + "). Time per tag: " + tmp/l + " ns");
				}
			}
			now = System.nanoTime()-now;
			System.out.println("Processed tags: " + ITERATIONS + " " + (((float)ITERATIONS)/ONE_YEAR) + " years");
			System.out.println("Ellapsed time: " + now/1_000_000 + " ms (" + DateUtil.formatRelativeTs(now/1_000_000, false) + "). Time per tag: " + now/ITERATIONS + " ns");
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
}
