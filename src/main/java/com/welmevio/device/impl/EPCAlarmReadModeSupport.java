/*
 * Runs an RFID reader in asynchronous alarm mode and decides for each EPC read whether it should
 * alarm, with a speaker volume, or be suppressed; concrete strategies extend this abstract class.
 * Settings come from onInit (global configuration) or fromXMap. Both then lead to the caches that
 * init builds. start connects the device, mutes the JSON configurator during an optional
 * calibration window, reloads persisted filter state, configures the reader and subscribes to it.
 * stop clears the filter state and unmutes. The AD filter keeps one packed long per EPC in
 * adCache: first-read seconds, the offset to the last read, and a 4-bit state. A cron callback
 * periodically writes that cache to a binary file, and loadState reads the file back at start.
 */
package com.welmevio.device.impl;

import com.welmevio.device.impl.event.DeviceEventListener;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.event.EventBaseSetter;
import com.welmevio.os.io.Sensor;
import com.welmevio.spec.advannet.AdvanNetConfigurator;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.calibrator.CalibrationContext;
import com.welmevio.spec.device.calibrator.CalibrationResult;
import com.welmevio.spec.device.calibrator.DeviceCalibrator;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.event.DisabledTag;
import com.welmevio.spec.event.DisabledTagsChangedEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.mcu.ExternMCU;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AlarmUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.collections.Z0ByteLongValueExpireCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.mutil.FileUtil;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.GenericVersion;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.SetUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.ValueCache;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * <p>
 * The base implementation of EPC Alarm mode. Specific strategies should subclass this class and provide the missing
 * methods
 *
 */
public abstract class EPCAlarmReadModeSupport extends AsynchReadMode implements RFIDDeviceCallback {

	/**
	 * Read once at class load from the global configuration; false unless the property is set.
	 */
	protected static final boolean DEBUG = ConfigurationHelper.getGlobal().getBooleanX(
			"com.welmevio.readmode.EPCAlarm.Debug",
			"com.welmevio.readmode.EPCAlarm.Debug", false);

	private static final int DEFAULT_MASK_BIT_OFFSET = 32;

	/**
	 * Fade-away defaults: volume = factor / seconds^power, limited to [min, max] volume. With 70
	 * and 1, a read 14 s in gives 5 and one at 35 s gives 2.
	 */
	private static final int DEF_FADE_AWAY_MAX_VOLUME = 10;
	private static final int DEF_FADE_AWAY_MIN_VOLUME = 1;
	private static final float DEF_FADE_AWAY_FACTOR = 70;
	private static final float DEF_FADE_AWAY_POWER = 1;
	/**
	 * Default re-enable time, counted in adReenableTimeUnit (hours by default), after which a
	 * filtered tag alarms again as new.
	 */
	private static final int DEF_AD_FILTER_TIME = 20;
	/**
	 * Sounder and light windows are in seconds, compared against read-time differences.
	 * Calibration time is in minutes, because start schedules the unmute task with
	 * TimeUnit.MINUTES.
	 */
	private static final int DEF_AD_FILTER_SOUNDER = 30;
	private static final int DEF_AD_FILTER_CALTIME = 30;
	private static final int DEF_AD_FILTER_LIGHT = 60;
	/**
	 * Default capacity handed to the adCache constructor; parseADFilterConf keeps it within
	 * 1024..8192.
	 */
	private static final int DEF_AD_CACHE_SIZE = 4096;
	private static final boolean DEF_AD_FILTER_FADE = true;
	private static final TimeUnit DEF_AD_REENABLE_TIME_UNIT = TimeUnit.HOURS;
	/**
	 * Pre-block window in minutes (the state logic multiplies it by 60).
	 */
	private static final int DEF_AD_PRE_BLOCK_TIME = 5;
	/**
	 * Global override of the persistence cron spec; instances may replace it with
	 * adFilterPersisterSpec.
	 */
	private static final String AD_FILTER_PERSISTER_SPEC = ConfigurationHelper.getGlobal().getStringX(
			"com.welmevio.readmode.ADFilter.PersistSpec",
			"com.welmevio.readmode.ADFilter.PersistSpec", "0,10,20,30,40,50 * * * *");
	/**
	 * Clamping bounds used by onInit, fromXMap and parseADFilterConf. Values outside them are
	 * pulled to the nearest bound, not rejected.
	 */
	private static final int MIN_AD_FILTER_SOUNDER = 5;
	private static final int MAX_AD_FILTER_SOUNDER = 3600;
	private static final int MAX_AD_FILTER_LIGHT = 3600;
	private static final int MIN_AD_FILTER_CALTIME = 0;
	private static final int MAX_AD_FILTER_CALTIME = 300;
	private static final int MIN_AD_FILTER_TIME = 1;
	private static final int MAX_AD_FILTER_TIME = 336;
	private static final int MIN_FADE_AWAY_MAX_VOLUME = 1;
	private static final int MAX_FADE_AWAY_MAX_VOLUME = 10;
	private static final int MIN_FADE_AWAY_MIN_VOLUME = 0;
	private static final float MIN_FADE_AWAY_FACTOR = 1.0F;
	private static final float MAX_FADE_AWAY_FACTOR = 200.0F;
	private static final float MIN_FADE_AWAY_POWER = 0.01F;
	private static final float MAX_FADE_AWAY_POWER = 10.0F;
	private static final int MAX_AD_PRE_BLOCK_TIME = 1200;
	private static final int MIN_AD_PRE_BLOCK_TIME = 1;
	private static final int MIN_AD_CACHE_SIZE = 1024;
	private static final int MAX_AD_CACHE_SIZE = 8192;

	/**
	 * Set in isCompatible from the device; start and stop use it.
	 */
	protected RFIDReader reader;
	protected boolean stop = false;


	/**
	 * Time-filter switch and caches, read by the concrete strategies. This class only creates them
	 * and reads their keys in updateTimeFilterList.
	 */
	protected boolean enableTimeFilter;
	
	// cache of tags to filter out duplicate tags within certain period of time.
	protected ObjectCache<String,Long> timeCache;
	
	// cache of tags to filter out duplicate tags within certain period of time.
	protected ObjectCache<String,String> timeCacheTID;

	//cache of filtered out tags, and time.
	protected ObjectCache<String,Long> timeReadCache;
	
	// list of tags to filter out.
	protected ObjectCache<String,Long> timeFilterListCache;
	
	// map of tags/antenna read. Saved for time out.
	protected Map<String,Integer> timeFilterRepeats = new HashMap<String,Integer>();

	/**
	 * Time-filter tuning read in onInit, with defaults 600, 2 and 30000, and round-tripped through
	 * toXMap/fromXMap.
	 */
	protected int timeFilterDuration;
	protected int timeFilterMinRepeats;
	protected int timeFilterMinTime;
	protected String timeFilterResetHourMinute;
	
	protected int timeFilterResetHour;
	protected int timeFilterResetMinute;
	/**
	 * Defaults to a five-minute spec in onInit.
	 */
	protected String timeFilterCronSpec;
	
	/**
	 * Both default to false and are stored for subclasses; they are also written by toXMap.
	 */
	protected boolean ignoreTagsWithoutTID;
	protected boolean forceProcessingIfTIDEnabled;
	
	/**
	 * Maps EPC bytes to a packed long (layout described above FIRST_READ_MASK). A value of 0 is
	 * read as "no entry": applyADFilter treats it as a new tag and printADFilterValue as expired.
	 */
	protected Z0ByteLongValueExpireCache adCache;
	
	/**
	 * Master switch for the AD filter. When false, applyADFilter always returns false and adCache
	 * may stay null.
	 */
	protected boolean enableADFilter;
	protected int adFilterSounderTime = DEF_AD_FILTER_SOUNDER;
	protected int adFilterLightTime = DEF_AD_FILTER_LIGHT;
	protected int adCalTime = DEF_AD_FILTER_CALTIME;
	/**
	 * When true, speaker volume fades with time via adVolumeCache. When false, the volume is
	 * either 1000 (full) or 0.
	 */
	protected boolean adFilterFade = true;
	
	/**
	 * When true, start loads adStateFile and registers the cron export, and stop deletes the file.
	 */
	private boolean adPersistState;
	/**
	 * Single callback instance, registered with CronManager as long as statePersistHandler is
	 * non-null.
	 */
	private StatePersist statePersist = new StatePersist();
	private String adFilterPersisterSpec;
	
	/**
	 * Built from adStateFileName after system-property substitution; its parent directory is
	 * created when configured.
	 */
	private File adStateFile;
	private String adStateFileName;
	/**
	 * Optional JSON map string, parsed by parseADFilterConf, for the fine-grained filter settings
	 * below.
	 */
	private String adFilterConf;

	// adCache parameters
	private int fadeAwayMaxVolume = DEF_FADE_AWAY_MAX_VOLUME;
	/**
	 * The fade-away and cache settings below can only be changed through adFilterConf; otherwise
	 * they keep their defaults.
	 */
	private int fadeAwayMinVolume = DEF_FADE_AWAY_MIN_VOLUME;
	private float fadeAwayFactor = DEF_FADE_AWAY_FACTOR;
	private float fadeAwayPower = DEF_FADE_AWAY_POWER;
	private int adCacheSize = DEF_AD_CACHE_SIZE;
	private int adPreBlockTimeMin = DEF_AD_PRE_BLOCK_TIME;
	
	// when set, a second alarm is handled as the final alarm
	private boolean adDisable2ndAlarm = false;

	// when set, AD filter state changes are not logged
	protected boolean adSilent = false;
	
	/**
	 * Unit for adReenableTime. It is used for the expiry check and for the adCache entry life in
	 * nanoseconds.
	 */
	private TimeUnit adReenableTimeUnit = DEF_AD_REENABLE_TIME_UNIT;
	/**
	 * Set from the JSON keys "debug" and "verbose"; both widen what applyADFilter logs.
	 */
	private boolean adFilterDebug = false;
	private boolean adFilterVerbose = false;
	/**
	 * Re-enable amount, clamped to 1..336 units.
	 */
	protected int adReenableTime = DEF_AD_FILTER_TIME;

	// cache of volume, for all the seconds in a time period
	private byte[] adVolumeCache = new byte[3600];
	
	/**
	 * Handle for the cron persistence job, null when none is registered; it is cleared whenever
	 * the filter or persistence is turned off.
	 */
	private CronHandler statePersistHandler;
	/**
	 * Pending calibration-end task; it is cancelled before a new one is scheduled, so at most one
	 * unmute is pending.
	 */
	private ScheduledFuture<?> unmuteTask;

	/**
	 * Written on every applyADFilter call: lastState is the stored state before the read, and
	 * state is the newly computed one.
	 */
	ADFilterState lastState;
	ADFilterState state;

	/**
	 * Only forwards the operation mode; configuration happens in onInit or fromXMap.
	 */
	public EPCAlarmReadModeSupport(RFIDOperationMode mode) {
		super(mode);
	}

	/**
	 * Pulls every setting from the configuration helper, then calls init so that caches still
	 * missing are created with the final enableADFilter value.
	 */
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		
		this.enableTimeFilter = ch.getBoolean("enableTimeFilter", false);
		// Caches are taken from configuration only when not already set, so a repeated onInit
		// keeps existing cache contents.
		if (timeCache == null) {
			timeCache = (ObjectCache) ch.getObject("timeCache");
		}
		if (timeFilterListCache == null) {
			timeFilterListCache = (ObjectCache) ch.getObject("timeFilterListCache");
		}
		if (this.timeCacheTID == null) {
			timeCacheTID = (ObjectCache) ch.getObject("timeCacheTID");
		}
		if (timeReadCache == null) {
			timeReadCache = (ObjectCache) ch.getObject("timeReadCache");
		}
		if (adCache == null) {
			adCache = (Z0ByteLongValueExpireCache) ch.getObject("adCache");
		}
		this.enableADFilter = ch.getBoolean("enableADFilter", false);
		if (this.enableADFilter) {
			this.adFilterFade  = ch.getBoolean("adFilterFade", true);
			this.adPersistState = ch.getBoolean("adPersistState", false);
			// Light time is clamped with the sounder time as its lower bound. For example, sounder
			// 30 and light 20 gives light 30.
			this.adFilterSounderTime = MathUtil.limit(ch.getInt("adFilterSounderTime", DEF_AD_FILTER_SOUNDER), MIN_AD_FILTER_SOUNDER, MAX_AD_FILTER_SOUNDER);
			this.adFilterLightTime = MathUtil.limit(ch.getInt("adFilterLightTime", DEF_AD_FILTER_LIGHT), adFilterSounderTime, MAX_AD_FILTER_LIGHT);
			this.adCalTime = MathUtil.limit(ch.getInt("adCalTime", DEF_AD_FILTER_CALTIME), MIN_AD_FILTER_CALTIME, MAX_AD_FILTER_CALTIME);
			this.adReenableTime = MathUtil.limit(ch.getInt("adReenableTime", DEF_AD_FILTER_TIME), MIN_AD_FILTER_TIME, MAX_AD_FILTER_TIME);
			this.adFilterConf = ch.getString("adFilterConf");
			
			// ${user.home} and similar system properties are substituted before the File is built.
			this.adStateFileName = StringUtil.replaceSystemProperties(ch.getString("adStateFileName","${user.home}/.advannet/state/adfilter.bin"));
			this.adStateFile = new File(adStateFileName);
			this.adFilterPersisterSpec = ch.getString("adFilterPersisterSpec",AD_FILTER_PERSISTER_SPEC);
			
			if (adStateFile != null) {
				// Creates the state directory up front so later exports can open the file without
				// failing on a missing path.
				FileUtil.makeSureDirectoryExists(adStateFile.getParentFile());
			}
			// Parse failures are logged and reported as a configuration-problem status, and onInit
			// continues with whatever values were already set.
			if (ObjectHelper.isNotVoid(adFilterConf)) {
				try {
					parseADFilterConf(adFilterConf);
				} catch (Exception e) {
					String msg = "Error parsing ADFilter JSON conf: "+adFilterConf;
					log.error("Device["+device.getID()+"] "+msg,e);
					if (log.isDebugEnabled()) {
						log.debug("",e);
					}
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, device, "Conf Error ("+msg+") in device: "+device.getID(), e),true,10000L);
				}
			}
		} else {
			// With the filter off, periodic persistence is unregistered so no export keeps
			// running.
			if (statePersistHandler != null) {
				CronManager.getGlobal().removeSpecification(statePersistHandler);
				statePersistHandler = null;
			}
		}
		this.ignoreTagsWithoutTID = ch.getBoolean("ignoreTagsWithoutTID",false);
		this.forceProcessingIfTIDEnabled = ch.getBoolean("forceProcessingIfTIDEnabled",false);
		
		this.timeFilterDuration = ch.getInt("timeFilterDuration",600);
		this.timeFilterMinRepeats = ch.getInt("timeFilterMinRepeats",2);
		this.timeFilterMinTime = ch.getInt("timeFilterMinTime",30000);
		this.timeFilterResetHourMinute = ch.getString("timeFilterResetHourMinute");
		this.timeFilterCronSpec = ch.getString("timeFilterCronSpec","0,5,10,15,20,25,30,35,40,45,50,55 * * * *");
		// the AD cache is built once enableADFilter is known
		init();
	}

	// throws InvalidFormatException if the conf is not a JSON map.
	private void parseADFilterConf(String jsonConf) {
		// A JSON null leaves every fine-grained setting as it was.
		Object o = JSONUtil.fromJSON(jsonConf);
		if (o == null) {
			return;
		}
		if (!(o instanceof Map)) {
			throw new InvalidFormatException("WRONG_TYPE"+" "+o.getClass().getName());
		}
		Map m = (Map)o;
		// The unit must be a TimeUnit constant name such as "MINUTES". An unknown name makes
		// valueOf throw, which leaves the remaining keys unparsed and lands in the caller's catch.
		if (m.containsKey("adReenableTimeUnit")) {
			String s = ObjectHelper.getString("adReenableTimeUnit", m, null);
			adReenableTimeUnit = TimeUnit.valueOf(s);
			if (adReenableTimeUnit == null) {
				adReenableTimeUnit = DEF_AD_REENABLE_TIME_UNIT;
			}
		}
		this.fadeAwayMaxVolume = MathUtil.limit(ObjectHelper.getInt("fadeAwayMaxVolume", m, DEF_FADE_AWAY_MAX_VOLUME),MIN_FADE_AWAY_MAX_VOLUME,MAX_FADE_AWAY_MAX_VOLUME);
		// Minimum volume is bounded above by the just-set maximum, so min never exceeds max.
		this.fadeAwayMinVolume = MathUtil.limit(ObjectHelper.getInt("fadeAwayMinVolume", m,DEF_FADE_AWAY_MIN_VOLUME),MIN_FADE_AWAY_MIN_VOLUME,fadeAwayMaxVolume);
		this.fadeAwayFactor =  (float) MathUtil.limit(ObjectHelper.getDouble("fadeAwayFactor", m, DEF_FADE_AWAY_FACTOR),MIN_FADE_AWAY_FACTOR,MAX_FADE_AWAY_FACTOR);
		this.fadeAwayPower =  (float) MathUtil.limit(ObjectHelper.getDouble("fadeAwayPower", m, DEF_FADE_AWAY_POWER),MIN_FADE_AWAY_POWER,MAX_FADE_AWAY_POWER);
		// Depends on adFilterLightTime, adReenableTime and the unit parsed above, so it must stay
		// after them. Lower bound is max(light*1.1/60, 1) and upper bound is min(re-enable minutes
		// - 1, 1200). With light 60 and 20 hours, that gives [1, 1199], so the default 5 stands.
		this.adPreBlockTimeMin =  MathUtil.limit(ObjectHelper.getInt("adPreBlockTimeMin", m, DEF_AD_PRE_BLOCK_TIME),Math.max((int)(this.adFilterLightTime*1.1 / 60),MIN_AD_PRE_BLOCK_TIME),Math.min((int)this.adReenableTimeUnit.toMinutes(this.adReenableTime)-1,MAX_AD_PRE_BLOCK_TIME));
		this.adDisable2ndAlarm =  ObjectHelper.getBoolean("adDisable2ndAlarm", m, false);
		this.adFilterDebug =  ObjectHelper.getBoolean("debug", m, false);
		this.adFilterVerbose =  ObjectHelper.getBoolean("verbose", m, false);
		this.adSilent =  ObjectHelper.getBoolean("silent", m, false);
		// Takes effect only when adCache is next built (init or fromXMap); an existing cache keeps
		// its size.
		this.adCacheSize =  MathUtil.limit(ObjectHelper.getInt("adCacheSize", m,DEF_AD_CACHE_SIZE),MIN_AD_CACHE_SIZE,MAX_AD_CACHE_SIZE);
	}
	
	/**
	 * Creates any missing time-filter caches under fixed names. The AD cache is built only when
	 * the filter is enabled, with entry life equal to the re-enable time in nanoseconds, so
	 * untouched entries expire after that time.
	 */
	protected void init() {
		super.init();
		
		if (timeCache == null) {
			timeCache = ObjectCacheManager.getNew("ALARM_TIMEFILTER", "ALARM_TIMEFILTER");
		}
		if (timeFilterListCache == null) {
			timeFilterListCache = ObjectCacheManager.getNew("TIMEFILTERLIST", "TIMEFILTERLIST");
		}
		if (this.timeCacheTID == null) {
			timeCacheTID = ObjectCacheManager.getNew("ALARM_TIMEFILTER_TID", "ALARM_TIMEFILTER_TID");
		}
		if (timeReadCache == null) {
			timeReadCache = ObjectCacheManager.getNew("ALARM_TIMEFILTER2", "ALARM_TIMEFILTER2");
		}
		if (this.enableADFilter && adCache == null) {
			adCache = new Z0ByteLongValueExpireCache(adCacheSize, adReenableTimeUnit.toNanos(adReenableTime), 0.5F,0L);
		}
	}

	/**
	 * Caches the device's reader; start relies on it being set before it runs.
	 */
	public void isCompatible() throws DeviceException {
		super.isCompatible();
		reader = device.getReader();
	}

	/**
	 * Order matters. It connects, resets caches, calibrates and sets up the AD filter, then
	 * configures and subscribes the reader. Only after reading has started successfully is this
	 * registered as a real-time consumer and marked running.
	 */
	public void start() throws DeviceException {

		printActionsAndEvents();

		try {
			// A connect IOException is only printed; startup still continues to the reader
			// configuration below.
			device.connect();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		cleanCache();
		
		applyStartUpCalibration();
		
		// The listener is fetched lazily once from the class factory under a fixed key.
		if (deviceEventListener == null) {
			deviceEventListener = (DeviceEventListener) ClassFactoryManager.getGlobal().getInstance("DEVICE_EVENT_LISTENER");
		}
		
		if (this.enableADFilter) {
			log.info("AD Filter enabled. adCalTime:"+this.adCalTime+" adReenableTime:"+this.adReenableTime+" adReenableTimeUnit:"+adReenableTimeUnit+
					" adPreBlockTime(m):"+adPreBlockTimeMin+" adFilterSounderTime:"+this.adFilterSounderTime+" adFilterLightTime:"+this.adFilterLightTime+" conf:"+adFilterConf);
			// initialize adVolumeCache
			if (adFilterFade) {
				for (int i=0;i<adFilterSounderTime;i++) {
					adVolumeCache[i] = (byte)getVolume(i, adFilterSounderTime);
				}
			}
			// Calibration window: queues a start-calibration event, mutes the JSON configurator,
			// and after adCalTime minutes unmutes it and queues a stop-calibration event. Without
			// a Scheduler service only the start event is sent.
			if (this.adCalTime>0) {
				DeviceEvent tEvent = (DeviceEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceEvent.class, DeviceEvent.EventType.DEVICE_READMODE_START_CAL);
				tEvent.setDeviceId(device.getID());
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(tEvent, RFIDReadModeSupport.readEventsSpecs);
				SchedulerService ss = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
				if (ss != null) {
					AdvanNetConfigurator c = AdvanNetManager.getGlobal().getConfigurator("JSON");
					if (c != null) {
						c.mute(true);
					}
					if (unmuteTask != null) {
						unmuteTask.cancel(true);
						unmuteTask = null;
					}
					this.unmuteTask = ss.scheduleTask(new SchedulerServiceCallback() {
						
						public String getName() {
							return "ADFilterMutter";
						}
						
						// Returning true reports the callback as handled to the scheduler.
						public boolean callback() {
							if (c != null) {
								c.mute(false);
							}
							DeviceEvent tEvent = (DeviceEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceEvent.class, DeviceEvent.EventType.DEVICE_READMODE_STOP_CAL);
							tEvent.setDeviceId(device.getID());
							AdvanNetManager.getGlobal().getEventManagement().queueEvent(tEvent, RFIDReadModeSupport.readEventsSpecs);
							return true;
						}
					}, adCalTime, TimeUnit.MINUTES);
				}
			}
			if (this.adPersistState) {
				// State is loaded before the cron job is registered, so the first export already
				// includes recovered entries. Load errors are printed and the filter starts empty.
				try {
					loadState(adCache,adStateFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Registered only once per handler lifetime, and only when a spec is configured.
				if (statePersistHandler == null && adFilterPersisterSpec != null) {
					statePersistHandler = CronManager.getGlobal().addSpecification(adFilterPersisterSpec, statePersist);
				}
			} else {
				if (statePersistHandler != null) {
					CronManager.getGlobal().removeSpecification(statePersistHandler);
					statePersistHandler = null;
				}
			}
		} else {
			// With the filter off, any pending calibration unmute is cancelled and the
			// configurator is unmuted at once, so an earlier calibration cannot leave it muted.
			if (unmuteTask != null) {
				unmuteTask.cancel(true);
				unmuteTask = null;
			}
			AdvanNetConfigurator c = AdvanNetManager.getGlobal().getConfigurator("JSON");
			if (c != null) {
				c.mute(false);
			}
		}
		
		
		try {
			verify(filterMaskBitLength, filterMaskHex, swFilterOnly);
			if ("0.0.0.0".equals(reader.getIP())) {
				reader.setIP(device.getIP());
			}
			// Read-context parameters are pushed first; the three explicit parameters set
			// afterwards override any overlapping keys.
			Map<ReaderParam, Object> params = getReadContext(device,0,0);
			if (params != null) {
				for (ReaderParam p : params.keySet()) {
					device.setParameter(p, params.get(p));
				}
			}
			device.setParameter(ReaderParam.INV_TM_USE_FAST_SEARCH, useFastSearch);
			device.setParameter(ReaderParam.RF_ASYNCH_ONTIME, onTime);
			device.setParameter(ReaderParam.RF_ASYNCH_OFFTIME, offTime);
			// With the Gen2 filter, the reader is initialised and then the filter is applied.
			// Without it, the filter is cleared before initialising, so no old mask survives.
			if (getApplyEPCGen2Filter()) {
				initReader(reader);
				applyEPCGen2Filter(reader);
			} else {
				reader.setParameter(ReaderParam.GEN2_FILTER, null);
				initReader(reader);
			}
			// Registers this object for the asynchronous reads. The device is reported as seen
			// only when startReading returns true.
			reader.subscribe(this);
			if (reader.startReading()) {
				DeviceManager.getGlobal().getMonitor().reportSeen(device);

				log.info("Device[" + device.getID() + "]" + " RF operation started with mode: " + toString());
			}
		} catch (IOException e) {
			String msg = e.getMessage()!=null ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + device.getID() + "]" + " error starting device: "+msg);
			if (log.isDebugEnabled()) {
				log.debug("",e);
			}
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM, device, "IO Error ("+msg+") accessing device: "+device.getID(), e),true,10000L);
			throw new DeviceException(17, e);
		} catch (Exception e) {
			String msg = e.getMessage()!=null ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + device.getID() + "]" + " error starting device: "+msg,e);
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, "Unknown error ("+msg+") at device: "+device.getID(), e),true,10000L);
			throw new DeviceException(17, e);
		}

		AdvanNetManager.getGlobal().getTagDataEngine().addRealTimeConsumer(this);
		this.startTimeNanos = System.nanoTime();
		running = true;
	}


	/**
	 * Resets the reader to no Gen2 filter and drops all AD filter state. It deletes the persisted
	 * file so the next start does not restore it, and leaves the configurator unmuted.
	 */
	public void stop() {
		super.stop();

		if (reader !=null) {
			try {
				reader.setParameter(ReaderParam.GEN2_FILTER, EpcGen2Configuration.EPCGen2_NO_FILTER);
			} catch (ParamException e) {
				String msg = e.getMessage()!=null ? e.getMessage() : e.getClass().getName();
				log.error("Device[" + device.getID() + "]" + " error resetting EPCGen2 filter: "+msg);
				if (log.isDebugEnabled()) {
					log.debug("",e);
				}
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device, "Unknown error ("+msg+") at device: "+device.getID(), e),true,0L);
			}
		}

		if (this.enableADFilter) {
			this.adCache.clear();
			if (this.adPersistState && this.adStateFile != null) {
				try {
					FileUtil.deleteFile(this.adStateFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (unmuteTask != null) {
			unmuteTask.cancel(true);
			unmuteTask = null;
		}
		AdvanNetConfigurator c = AdvanNetManager.getGlobal().getConfigurator("JSON");
		if (c != null) {
			c.mute(false);
		}
	}


	/**
	 * Always asynchronous: reads arrive through the RFIDDeviceCallback subscription made in start.
	 */
	public boolean isAsynch() {
		return true;
	}
	
	
	/**
	 * Combined key, e.g. EPC "E200" with TID "A1B2" gives "E200.A1B2".
	 */
	protected String getTIDKey(String epc, String tid) {
		return epc+"."+tid;
	}
	
	
	/****************  handling of adCache **********************/

	// layout of an adCache value: bits 0-31 first read (secs), bits 32-55 secs from first read to last read,
	// bits 60-63 state
	private static final long FIRST_READ_MASK = 0xffffffffL;
	/**
	 * Covers the bits outside the first-read field.
	 */
	private static final long FIRST_READ_MASK_INV = 0xffffffff00000000L;
	/**
	 * Bits 32-55 hold the seconds from the first read to the last read, so the last read's
	 * absolute time is firstRead + that offset.
	 */
	private static final long LAST_READ_MASK = 0xffffff00000000L;
	/**
	 * 24-bit limit on that offset, 16777215 seconds. applyADFilter removes BLOCKED entries that
	 * would exceed it.
	 */
	private static final long LAST_READ_BASE_MASK = 0xffffffL;
	private static final int LAST_READ_SHIFT = 32;
	/**
	 * The top four bits hold ADFilterState.getValue(); bits 56-59 belong to no field.
	 */
	private static final long STATE_MASK = 0xf000000000000000L;
	private static final int STATE_SHIFT = 60;
	
	/**
	 * Filter states stored in the top four bits. A fresh value has state bits 0, so a new entry
	 * decodes as ON_ALARM_AND_PRE_BLOCKED without an explicit write. ALARMED (-1) is never stored
	 * because updateState ignores negative values.
	 */
	enum ADFilterState {
		ALARMED(-1),
		ON_ALARM_AND_PRE_BLOCKED(0),
		PRE_BLOCKED(1),
		ON_ALARM_AND_BLOCKED(2),
		BLOCKED(3),
		RESET(4)
		
		;
		private int val;
		ADFilterState(int val) {
			this.val = val;
		}
		public int getValue() {
			return val;
		}
		
		
		/**
		 * State codes 5 to 15 all decode to ALARMED, which getADFilterState then treats as
		 * expired.
		 */
		public static ADFilterState getByValue(int value) {
			if (value == 0) return ON_ALARM_AND_PRE_BLOCKED;
			if (value == 1) return PRE_BLOCKED;
			if (value == 2) return ON_ALARM_AND_BLOCKED;
			if (value == 3) return BLOCKED;
			if (value == 4) return RESET;
			return ALARMED;
		}
	}
	
	/**
	 * Computes the next state from the stored one and the current time, all in seconds. With light
	 * 60 and pre-block 5 minutes, ON_ALARM_AND_PRE_BLOCKED stays for reads under 60 s after the
	 * first read. Between 60 and 299 s it becomes PRE_BLOCKED, and from 300 s it becomes
	 * ON_ALARM_AND_BLOCKED. Any state not handled below falls through to RESET.
	 */
	private ADFilterState getADFilterState(byte[] epc, long nowSecs, long value) {
		ADFilterState current = getState(value);
		long firstRead = getFirstRead(value);
		long lastRead = getLastRead(value);
		if (ADFilterState.ON_ALARM_AND_PRE_BLOCKED.equals(current)) {
			if (nowSecs - firstRead < adFilterLightTime) return ADFilterState.ON_ALARM_AND_PRE_BLOCKED;
			if (nowSecs - firstRead < adPreBlockTimeMin*60) return ADFilterState.PRE_BLOCKED;
			return ADFilterState.ON_ALARM_AND_BLOCKED;
		}
		if (ADFilterState.PRE_BLOCKED.equals(current)) {
			if (nowSecs - firstRead < adPreBlockTimeMin*60) return ADFilterState.PRE_BLOCKED;
			// Expiry is measured from the last read (firstRead + offset), not from the first one.
			if (nowSecs - (firstRead+lastRead) > adReenableTimeUnit.toSeconds(adReenableTime)) {
				long life = adCache.getLife(epc);
				log.info("["+HexStringX.printHex(epc)+"] Entry has expired1. (now: "+nowSecs+" life "+(life/1000000f)+" ms. firstRead: "+firstRead+" lastRead: "+lastRead+
						" (readTimeSecs-(firstRead+lastRead)): "+(nowSecs-(firstRead+lastRead))+",re-enable: "+adReenableTimeUnit.toSeconds(adReenableTime)+"). State: "+current);
				return ADFilterState.RESET;
			}
			return ADFilterState.ON_ALARM_AND_BLOCKED;
		}
		
		if (ADFilterState.ON_ALARM_AND_BLOCKED.equals(current)) {
			// The final alarm lasts the light time after the read that entered it; after that the
			// tag is BLOCKED until it goes unseen for the re-enable time.
			if (nowSecs - (firstRead+lastRead) < adFilterLightTime) return ADFilterState.ON_ALARM_AND_BLOCKED;
			if (nowSecs - (firstRead+lastRead) > adReenableTimeUnit.toSeconds(adReenableTime)) {
				long life = adCache.getLife(epc);
				log.info("["+HexStringX.printHex(epc)+"] Entry has expired2. (now: "+nowSecs+" life "+(life/1000000f)+" ms. firstRead: "+firstRead+" lastRead: "+lastRead+
						" (readTimeSecs-(firstRead+lastRead)): "+(nowSecs-(firstRead+lastRead))+",re-enable: "+adReenableTimeUnit.toSeconds(adReenableTime)+"). State: "+current);
				return ADFilterState.RESET;
			}
			return ADFilterState.BLOCKED;
		}
		
		if (ADFilterState.BLOCKED.equals(current)) {
			if (nowSecs - (firstRead+lastRead) > adReenableTimeUnit.toSeconds(adReenableTime)) {
				long life = adCache.getLife(epc);
				log.info("["+HexStringX.printHex(epc)+"] Entry has expired3. (now: "+nowSecs+" life "+(life/1000000f)+" ms. firstRead: "+firstRead+" lastRead: "+lastRead+
						" (readTimeSecs-(firstRead+lastRead)): "+(nowSecs-(firstRead+lastRead))+",re-enable: "+adReenableTimeUnit.toSeconds(adReenableTime)+"). State: "+current);
				return ADFilterState.RESET;
			}
			return ADFilterState.BLOCKED;
		}
		long life = adCache.getLife(epc);
		log.info("["+HexStringX.printHex(epc)+"] Entry has expired4. (now: "+nowSecs+" life "+(life/1000000f)+" ms. firstRead: "+firstRead+" lastRead: "+lastRead+
				" (readTimeSecs-(firstRead+lastRead)): "+(nowSecs-(firstRead+lastRead))+",re-enable: "+adReenableTimeUnit.toSeconds(adReenableTime)+"). State: "+current);
		
		return ADFilterState.RESET;
	}

	/**
	 * Keeps only the low 32 bits of the epoch seconds; the last-read offset and state start at 0.
	 */
	private static long initADValue(long t) {
		return t & FIRST_READ_MASK;
	}
	/**
	 * Stores now - firstRead as the offset. For example, first 1000 and now 1030 give 30 in bits
	 * 32-55, with state and first read kept; an offset over 24 bits is cut by the mask.
	 */
	private static long updateLastRead(long nowSecs,long value) {
		nowSecs =  nowSecs - (value&FIRST_READ_MASK);
		return (value&STATE_MASK) | (value&FIRST_READ_MASK) | ((nowSecs << LAST_READ_SHIFT)&LAST_READ_MASK);
	}

	/**
	 * Because & binds tighter than |, only the difference is masked. The first-read field becomes
	 * the age in seconds: first 1000 at now 1600 stores 600, so the file does not depend on the
	 * clock at load time.
	 */
	private static long updateToPersist(long nowSecs,long value) {
		return 
				(value&STATE_MASK)|(value&LAST_READ_MASK) |
				(nowSecs-(value&FIRST_READ_MASK)) & 0xffffffffl;
	}
	
	/**
	 * Reverses updateToPersist: age 600 loaded at now 5000 gives first read 4400, with state and
	 * offset unchanged.
	 */
	private static long updatefromPersist(long nowSecsx,long value) {
		return
				(value&STATE_MASK)|(value&LAST_READ_MASK) |
				(nowSecsx-(value&FIRST_READ_MASK));
	}

	
	/**
	 * Replaces only the state bits, e.g. BLOCKED (3) becomes 3 << 60. ALARMED is skipped and the
	 * value returned unchanged.
	 */
	private static long updateState(long value, ADFilterState state) {
		if (state.getValue() >= 0) {
			value = (((long)state.getValue())<<STATE_SHIFT & STATE_MASK) | (value&~STATE_MASK);
		}
		return value;
	}

	/**
	 * The arithmetic shift is harmless because only the four low bits survive the & 0xf.
	 */
	private static ADFilterState getState(long value) {
		return ADFilterState.getByValue((int)((value>>STATE_SHIFT)&0xf));
	}
	private static long getFirstRead(long value) {
		return value&FIRST_READ_MASK;
	}
	private static long getLastRead(long value) {
		return value>>LAST_READ_SHIFT&LAST_READ_BASE_MASK;
	}
	private static String printStatus(long value) {
		StringBuffer sb = new StringBuffer("[");
		sb.append("state: "+getState(value));
		sb.append(",first(s): "+getFirstRead(value));
		sb.append(",last(s): "+getLastRead(value));
		sb.append("]");
		return sb.toString();
	}
	
	
	/**
	 * Reused log-message buffer; applyADFilter clears it at the start of each call.
	 */
	private StringBuffer sb = new StringBuffer();
	
	/**
	 * EPC scratch buffer, reallocated only when the EPC length changes between reads.
	 */
	byte[] tmpEPC = new byte[0];
	/**
	 * Copies the EPC into the scratch buffer and passes the timestamp, in milliseconds, and RSSI
	 * to the byte-array overload.
	 */
	protected boolean applyADFilter(TagDataX data) throws ParamException {
		if (this.tmpEPC.length != data.getEPC().getLength()) {
			this.tmpEPC = new byte[data.getEPC().getLength()];
		}
		data.getEPC().toByteArray(this.tmpEPC);
		return applyADFilter(this.tmpEPC, data.getTimestamp(), data.getRssi());
	}
	
	
	
	/**
	 * Returns true when the read must be suppressed (PRE_BLOCKED or BLOCKED) and false when it
	 * should alarm, when the state is RESET, or when the filter is off. As a side effect it sets
	 * the device's one-shot speaker volume.
	 */
	protected boolean applyADFilter(byte[] epc, long ts, int rssi) throws ParamException {
		
		if (!this.enableADFilter) {
			return false;
		}
		
		// Above MAX_AD_CACHE_SIZE every entry is dropped and all tags alarm again as new.
		if (this.adCache.size()>MAX_AD_CACHE_SIZE) {
			log.warn("ADCache size is bigger than 8192. Resetting ad cache...");
			adCache.clear();
		}
		
		// A 0 here means no live entry, the same encoding loadState and printADFilterValue rely
		// on.
		long value = this.adCache.get(epc);
		long readTimeSecs = (ts/1000);
		
		sb.setLength(0);
		// A new tag always alarms. The volume is the fade maximum, or 1000 for full sound without
		// fading. With adDisable2ndAlarm the tag goes straight to the final-alarm state.
		if (value==0) {
			// new tag. Alarm and initialized
			int sound = adFilterFade ? this.fadeAwayMaxVolume : 1000;
			value = initADValue(readTimeSecs);
			if (adDisable2ndAlarm) {
				value = updateState(value, ADFilterState.ON_ALARM_AND_BLOCKED);
				sb.append("["+HexStringX.printHex(epc)+":"+rssi+"] New state: "+ADFilterState.ON_ALARM_AND_BLOCKED+". ALARM. Light ON, Sounder ON ("+sound+")"+" (adDisable2ndAlarm)");
			} else {
				sb.append("["+HexStringX.printHex(epc)+":"+rssi+"] New state: "+ADFilterState.ON_ALARM_AND_PRE_BLOCKED+". ALARM. Light ON, Sounder ON ("+sound+")");
			}
			this.adCache.put(epc, value);
			device.setParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME,sound);
			if (!adSilent)
				log.info(sb.toString());
			
			return false;
		}
		// current value
		long firstRead = (value&FIRST_READ_MASK);
		long lastRead = value>>LAST_READ_SHIFT & LAST_READ_BASE_MASK;
		
		// see if we should just re-alarm this thing
		if (readTimeSecs - (firstRead+lastRead) > adReenableTimeUnit.toSeconds(adReenableTime)) {
			long life = adCache.getLife(epc);
			long removed = adCache.remove(epc);
			lastState = getState(value);
			log.info("["+HexStringX.printHex(epc)+"] Entry has expired(removed:"+removed+"). (now: "+readTimeSecs+" life "+(life/1000000f)+" ms. firstRead: "+firstRead+" lastRead: "+lastRead+
					" (readTimeSecs-(firstRead+lastRead)): "+(readTimeSecs-(firstRead+lastRead))+",re-enable: "+adReenableTimeUnit.toSeconds(adReenableTime)+"). State: "+lastState);
			return applyADFilter(epc, ts,rssi);
		}
		lastState = getState(value);
		// A RESET stored by an earlier read restarts the tag as new, again via recursion on an
		// emptied entry.
		if (ADFilterState.RESET.equals(lastState)) {
			adCache.remove(epc);
			return applyADFilter(epc, ts, rssi);
		}
		
		state = getADFilterState(epc, readTimeSecs,value);
		if (adDisable2ndAlarm && ADFilterState.ON_ALARM_AND_PRE_BLOCKED.equals(state)) {
			// on 2nd alarm is same as on final alarm
			sb.append(". (adDisable2ndAlarm)");
			state = ADFilterState.ON_ALARM_AND_BLOCKED;
		}
		
		// The status line is only built for verbose or debug mode, for alarm states, or when the
		// state changed, which keeps routine blocked reads out of the log.
		if (this.adFilterVerbose || this.adFilterDebug || ADFilterState.ON_ALARM_AND_BLOCKED.equals(state) || ADFilterState.ON_ALARM_AND_PRE_BLOCKED.equals(state) || !state.equals(getState(value))) {
			sb.append("["+HexStringX.printHex(epc)+":"+rssi+"] State: "+state+"("+lastState+")");
		}
		// set state
		value = updateState(value, state);
		
		// The last read is not refreshed while the tag stays in the final alarm, so its light
		// window runs from the read that entered that state rather than being extended by every
		// read.
		if (!(ADFilterState.ON_ALARM_AND_BLOCKED.equals(lastState) && ADFilterState.ON_ALARM_AND_BLOCKED.equals(state))) {
			if (adFilterVerbose) {
				long t = readTimeSecs - value & 0xffffffffL;
				sb.append(". Now(s): "+readTimeSecs+" lastRead(s): "+t);
			}
			value = updateLastRead(readTimeSecs,value);
		}
		// store the updated value
		this.adCache.put(epc, value);
		
		
		if (ADFilterState.ON_ALARM_AND_PRE_BLOCKED.equals(state)) {
			if (adFilterFade) {
				// Volume fades with the seconds since the first read; e.g. 10 s with defaults
				// gives 70/10 = 7. A louder pending one-shot volume on the device is kept, unless
				// it is the 1000 full-sound marker.
				int volume = getVolumeCached((int)(readTimeSecs - firstRead), adFilterSounderTime);
				Integer i = (Integer) device.getParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME);
				if (i != null && volume <= i && i!= 1000) {
					sb.append(". ALARM. Light ON, Sounder "+(i==0 ? "OFF" : "ON") + " (previous sound at: ) "+i);
				} else {
					device.setParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME,volume);
					sb.append(". ALARM. Light ON, Sounder "+(volume==0 ? "OFF" : "ON") + " ("+volume+")");
				}
			} else {
				if (adFilterVerbose){};
				// Without fading, the sounder runs at 1000 for the first adFilterSounderTime
				// seconds. After that, 0 is set only if no volume is pending on the device.
				if (readTimeSecs - firstRead <= adFilterSounderTime) {
					sb.append(". ALARM. Light ON, Sounder ON (default)");
					device.setParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME,1000);
				} else {
					Integer i = (Integer) device.getParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME);
					if (i == null) {
						sb.append(". ALARM. Light ON, Sounder OFF");
						device.setParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME,0);
					} else {			
						sb.append(". ALARM. Light ON, Sounder OFF (alarm exists)");
					}
				}
			}
		} else if (ADFilterState.ON_ALARM_AND_BLOCKED.equals(state)) {
			// This is the offset just written above, so a read that enters the final alarm gets
			// the elapsed time 0 and the loudest cached volume. Later reads fade from that point.
			long tmp = getLastRead(value);
			if (adFilterFade) {
				int volume = getVolumeCached((int)(readTimeSecs - (firstRead+tmp)), adFilterSounderTime);
				Integer i = (Integer) device.getParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME);
				if (i != null && i >=volume && i!= 1000) {
					sb.append(". LAST ALARM. Light ON, Sounder "+(i==0 ? "OFF" : "ON") + " (previous sound at: ) "+i);
				} else {
					device.setParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME,volume);
					sb.append(". LAST ALARM. Light ON, Sounder "+(volume==0 ? "OFF" : "ON") + " ("+volume+")");
				}
			} else {
				if (adFilterVerbose){};
				if (readTimeSecs - (firstRead+tmp) <= adFilterSounderTime) {
					sb.append(". LAST ALARM. Light ON, Sounder ON (default)");
					device.setParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME,1000);
				} else {
					Integer i = (Integer) device.getParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME);
					if (i == null) {
						sb.append(". LAST ALARM. Light ON, Sounder OFF");
						device.setParameter(MCUParam.MCU_SPEAKER_ONE_SHOT_VOLUME,0);
					} else {
						sb.append(". LAST ALARM. Light ON, Sounder OFF (alarm exists)");
					}
				}
			}
		}
		
		// Each blocked read refreshes the last read, so the tag stays blocked while it keeps being
		// seen and expires only after a silence of the re-enable time. The entry is dropped once
		// the offset would overflow 24 bits.
		if (ADFilterState.BLOCKED.equals(state)) {
			if (readTimeSecs - firstRead > LAST_READ_BASE_MASK) {
				adCache.remove(epc);
				sb.append(". Reached maximum lastRead size. This shouldn't happen with the proper conf, please verify adCache re-enable time");
			} else {
				value = updateLastRead(readTimeSecs,value);
			}
			if (adFilterVerbose) {
				sb.append(". (BLOCKED)");
			}
			if (!adSilent && sb.length()>0) {
				log.info(sb.toString());
			}
			
			return true;
		}
		// Suppressed too; the last read was already refreshed above.
		if (ADFilterState.PRE_BLOCKED.equals(state)) {
			if (adFilterVerbose) {
				sb.append(". (PRE_BLOCKED)");
			}
			if (!adSilent && sb.length()>0) {
				log.info(sb.toString());
			}
			return true;
		}
		if (!adSilent && sb.length()>0) {
			log.info(sb.toString());
		}
		return false;
	}

	/**
	 * Returns an empty immutable set when the filter is off; otherwise one "HEX:description"
	 * string per cached EPC.
	 */
	public Set<String> getADFilterTags() {
		Set<String> s = Collections.EMPTY_SET;
		if (this.enableADFilter && this.adCache != null) {
			s = new HashSet<String>();
			for (byte[] epc :this.adCache.keySet()) {
				long value = this.adCache.get(epc);
				s.add(HexStringX.printHex(epc)+":"+printADFilterValue(epc,value));
			}
		}
		return s;
	}
	
	private String printADFilterValue(byte[] epc, long value) {
		// Times are shown relative to the current clock. A zero value, i.e. an entry that is gone,
		// prints as "expired".
		if (value == 0) {return "expired";}
		long now = System.currentTimeMillis()/1000;
		long first = getFirstRead(value);
		long last = getLastRead(value);
		return ("Last seen state: "+getState(value)+". FirstRead: "+DateUtil.formatRelativeTs((now - first)*1000, false)+" ago. lastRead: "+DateUtil.formatRelativeTs((now - (first+last))*1000, false)+" ago");
	}


	/**
	 * Returns 0 past maxTime; otherwise factor / t^power limited to the volume range. With factor
	 * 70 and power 1, t = 14 gives 5.
	 */
	private int getVolume(int relativeTime, int maxTime) {
		if (relativeTime > maxTime) return 0;
		return (int) MathUtil.limit(fadeAwayFactor/Math.pow(relativeTime,fadeAwayPower),fadeAwayMinVolume, fadeAwayMaxVolume);
	}
	
	/**
	 * Table lookup filled by start. Indexes from maxTime up to 3599 hold 0, so the sounder goes
	 * silent once the window ends.
	 */
	private int getVolumeCached(int relativeTime, int maxTime) {
		if (relativeTime > maxTime) return 0;
		return adVolumeCache[relativeTime];
	}
	
	/****************** end for handling adCache **************************************************************************/
	
	
	// collects the tags currently in timeFilterListCache and sends a DisabledTagsChanged event when forced
	// or when the number of tags changed since the last call
	private long lastUpdate = 0;
	/**
	 * -1 means no event has been sent yet, which forces the first call to send.
	 */
	private int lastimeFilterListSize = -1;
	/**
	 * Remembers whether the TID warning alarm was raised, so it is invalidated exactly once after
	 * TID is turned off.
	 */
	private boolean updateTimeFilterListError = false;
	private Set<byte[]> keys;
	/**
	 * Record size used by exportState's buffer check: 1 length byte + up to 72 EPC bytes + 8 value
	 * bytes + CR LF = 83.
	 */
	private static final int MAX_BYTES_PER_ENTRY = 83;
	protected void updateTimeFilterList(boolean force) {
		// The TID warning fires at most once per 12 hours (43200000 ms) for this class.
		if (enableTID && LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"TIDX",43200000L)) {
			AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.DEVICE_ERROR, null, "TID filtering is enabled. DisabledTagsChanged events may not reflect the real tags unprotected.");
			updateTimeFilterListError = true;
		}
		if (!enableTID && updateTimeFilterListError) {
			AlarmUtil.invalidateAlarm(AlarmManagement.AlarmCode.DEVICE_ERROR);
			updateTimeFilterListError = false;
		}
		boolean send = force;
		// now check if the list of tags in timeFilterList have changed from the last send time.
		Set<DisabledTag> tags = new HashSet<DisabledTag>();
		int size = 0;
		Set<String> keys = timeFilterListCache.keySet();
		Set<String> keys2 = timeFilterListCache.softKeySet();
		// Iterates over copies of the hard and soft key sets merged together, so cache changes
		// during the loop do not affect it. Keys whose get returns null are skipped and not
		// counted.
		Set<String> cloned = SetUtil.cloneSet(keys);
		Set<String> cloned2 = SetUtil.cloneSet(keys2);
		cloned.addAll(cloned2);
		for (String key : cloned) {
			Long l = null;
			if ((l = timeFilterListCache.get(key))!=null) {
				size++;
				tags.add(new DisabledTag(parseEPCAndZoneId(key)[0], l));
			}
		}
		// A change is detected by count only. Replacing one tag with another at the same total
		// sends nothing unless forced.
		if (lastimeFilterListSize == -1 || lastimeFilterListSize != size) {
			send = true;
		}
		lastimeFilterListSize = size;
		if (force || send) {
			DisabledTagsChangedEvent event = (DisabledTagsChangedEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(DisabledTagsChangedEvent.class, DeviceEvent.EventType.ALARM_INFO);
			event.setDisabledTags(tags);
			((EventBaseSetter) event).setTimeStamp(System.currentTimeMillis());
			event.setDeviceId(device.getDeviceID());
			event.setAlarmType(AlarmEvent.AlarmType.DISABLED_TAGS);
			AdvanNetManager.getGlobal().getEventManagement().queueEvent(event,RFIDReadModeSupport.alarmEventsSpecs);
		}
		
	}
	
	
	/**
	 * Does nothing when this device's disablePostProcessing entry evaluates to true. Otherwise it
	 * queues one TAG_ALARM event, or, per antenna, a multi-event holding that event plus the
	 * antenna-specific alarm event. Both share the same timestamp.
	 */
	protected void sendAlarmEvent(TagDataX tag, AlarmEvent.AlarmType type) throws Exception {
		
		if (!ObjectHelper.figureOutBoolean(this.disablePostProcessing.get(this.device.getID()),false,false)) {
			long now = System.currentTimeMillis();
			String epc = tag.getEPC().toHexString();
			if (GENERATE_ALARMS_PER_ANTENNA) {
				int antennaPort = tag.getAntenna();
				
				DeviceMultiEvent me =  (DeviceMultiEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceMultiEvent.class, DeviceMultiEvent.EventType.MULTI_EVENT);
				me.setDeviceId(this.device.getDeviceID());
				// The context id combines the multi-event type with the antenna port, keeping
				// per-antenna multi-events apart.
				me.setContextId(me.getType()+""+antennaPort);
				
				TagAlarmEvent tEvent =  (TagAlarmEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
				tEvent.setEPC(epc);
				((EventBaseSetter) tEvent).setTimeStamp(now);
				tEvent.setDeviceId(this.device.getDeviceID());
				tEvent.setAlarmType(type);
				tEvent.setAntennaPort(antennaPort);
				
				TagAlarmEvent t2Event =  (TagAlarmEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagAlarmEvent.class, getAlarmEvent(antennaPort));
				t2Event.setEPC(epc);
				((EventBaseSetter) t2Event).setTimeStamp(now);
				t2Event.setDeviceId(this.device.getDeviceID());
				t2Event.setAlarmType(type);
				t2Event.setAntennaPort(antennaPort);
				
				me.addEvent(tEvent);
				me.addEvent(t2Event);
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(me,RFIDReadModeSupport.alarmEventsSpecs);
				
			} else {
				int antennaPort = tag.getAntenna();
				TagAlarmEvent tEvent =  (TagAlarmEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
				tEvent.setEPC(epc);
				((EventBaseSetter) tEvent).setTimeStamp(now);
				tEvent.setDeviceId(this.device.getDeviceID());
				tEvent.setAlarmType(type);
				tEvent.setAntennaPort(antennaPort);
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(tEvent,RFIDReadModeSupport.alarmEventsSpecs);
			}
		}
	}
	
	/**
	 * Writes the settings fromXMap reads back. adStateFileName and adFilterPersisterSpec are not
	 * written, so a reload uses their defaults.
	 */
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setInt(m, "timeFilterDuration", this.timeFilterDuration);
		XMLMarshallableUtil.setInt(m, "timeFilterMinRepeats", this.timeFilterMinRepeats);
		XMLMarshallableUtil.setInt(m, "timeFilterMinTime", this.timeFilterMinTime);
		XMLMarshallableUtil.setBoolean(m, "enableTimeFilter", this.enableTimeFilter);
		XMLMarshallableUtil.setString(m, "timeFilterResetHourMinute", this.timeFilterResetHourMinute);
		XMLMarshallableUtil.setBoolean(m, "ignoreTagsWithoutTID", this.ignoreTagsWithoutTID);
		XMLMarshallableUtil.setBoolean(m, "forceProcessingIfTIDEnabled", this.forceProcessingIfTIDEnabled);
		XMLMarshallableUtil.setBoolean(m, "enableADFilter", this.enableADFilter);
		XMLMarshallableUtil.setBoolean(m, "adFilterFade", this.adFilterFade);
		XMLMarshallableUtil.setBoolean(m, "adPersistState", this.adPersistState);
		XMLMarshallableUtil.setInt(m, "adFilterSounderTime", this.adFilterSounderTime);
		XMLMarshallableUtil.setInt(m, "adFilterLightTime", this.adFilterLightTime);
		XMLMarshallableUtil.setInt(m, "adCalTime", this.adCalTime);
		XMLMarshallableUtil.setString(m, "adFilterConf", this.adFilterConf);
		XMLMarshallableUtil.setInt(m, "adReenableTime", this.adReenableTime);
		return m;
	}
	
	/**
	 * Missing keys fall back to defaults rather than to the current values; for example, a map
	 * without "adFilterFade" turns fading on.
	 */
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		this.timeFilterDuration = XMLMarshallableUtil.getInt(m, "timeFilterDuration", this.timeFilterDuration);
		this.timeFilterMinRepeats = XMLMarshallableUtil.getInt(m, "timeFilterMinRepeats", this.timeFilterMinRepeats);
		this.timeFilterMinTime = XMLMarshallableUtil.getInt(m, "timeFilterMinTime", this.timeFilterMinTime);
		this.enableTimeFilter = XMLMarshallableUtil.getBoolean(m,"enableTimeFilter",false);
		this.timeFilterResetHourMinute = XMLMarshallableUtil.getString(m,"timeFilterResetHourMinute");
		this.ignoreTagsWithoutTID = XMLMarshallableUtil.getBoolean(m, "ignoreTagsWithoutTID",false);
		this.forceProcessingIfTIDEnabled = XMLMarshallableUtil.getBoolean(m, "forceProcessingIfTIDEnabled",false);
		if (m.containsKey("enableADFilter")) {
			this.enableADFilter = XMLMarshallableUtil.getBoolean(m, "enableADFilter",false);
		} else { 
			this.enableADFilter = false;
		}
		if (m.containsKey("adFilterFade")) {
			this.adFilterFade = XMLMarshallableUtil.getBoolean(m, "adFilterFade",false);
		} else { 
			this.adFilterFade = true;
		}
		if (m.containsKey("adPersistState")) {
			this.adPersistState = XMLMarshallableUtil.getBoolean(m, "adPersistState",false);
		} else { 
			this.adPersistState = false;
		}
		this.adFilterSounderTime = MathUtil.limit(XMLMarshallableUtil.getInt(m, "adFilterSounderTime",DEF_AD_FILTER_SOUNDER),MIN_AD_FILTER_SOUNDER,MAX_AD_FILTER_SOUNDER);
		this.adFilterLightTime = MathUtil.limit(XMLMarshallableUtil.getInt(m, "adFilterLightTime", DEF_AD_FILTER_LIGHT),adFilterSounderTime, MAX_AD_FILTER_LIGHT);
		this.adCalTime = MathUtil.limit(XMLMarshallableUtil.getInt(m, "adCalTime", DEF_AD_FILTER_CALTIME), MIN_AD_FILTER_CALTIME, MAX_AD_FILTER_CALTIME);
		this.adReenableTime = MathUtil.limit(XMLMarshallableUtil.getInt(m, "adReenableTime", DEF_AD_FILTER_TIME),MIN_AD_FILTER_TIME,MAX_AD_FILTER_TIME );
		
		this.adStateFileName = StringUtil.replaceSystemProperties(XMLMarshallableUtil.getString(m, "adStateFileName","${user.home}/.advannet/state/adfilter.bin"));
		this.adStateFile = new File(adStateFileName);
		if (adStateFile != null) {
			FileUtil.makeSureDirectoryExists(adStateFile.getParentFile());
		}
		this.adFilterConf = XMLMarshallableUtil.getString(m, "adFilterConf");
		if (this.enableADFilter) {
			// The persister spec is taken from the map only while none is set yet.
			if (adFilterPersisterSpec == null) {
				adFilterPersisterSpec = XMLMarshallableUtil.getString(m, "adFilterPersisterSpec",AD_FILTER_PERSISTER_SPEC);
			}
			if (ObjectHelper.isNotVoid(adFilterConf)) {
				try {
					parseADFilterConf(adFilterConf);
				} catch (Exception e) {
					String msg = "Error parsing ADFilter JSON conf: "+adFilterConf;
					log.error("Device["+device.getID()+"] "+msg,e);
					if (log.isDebugEnabled()) {
						log.debug("",e);
					}
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, device, "Conf Error ("+msg+") in device: "+device.getID(), e),true,10000L);
				}
			}
			// The cache is rebuilt on every enabled load, after the JSON is parsed, so size and
			// expiry follow the new settings; the existing entries are discarded.
			adCache = new Z0ByteLongValueExpireCache(adCacheSize, adReenableTimeUnit.toNanos(adReenableTime), 0.5F,0L);
		} else {
			if (statePersistHandler != null) {
				CronManager.getGlobal().removeSpecification(statePersistHandler);
				statePersistHandler = null;
			}
		}
		
	}
	
	/**
	 * Starts at room for 100 records of 83 bytes.
	 */
	private byte[] exportBuff = new byte[8300];
	/**
	 * Writes one record per non-zero entry: length byte, EPC, 8-byte value with the first read
	 * turned into an age, then CR LF. It locks the cache while writing, and writes the file only
	 * when at least one record was produced.
	 */
	private void exportState(Z0ByteLongValueExpireCache cache, File file) throws IOException {
		if (cache != null && file != null) {
			synchronized (cache) {
				// resize if needed.
				while (cache.size()>=exportBuff.length/83) {
					exportBuff = new byte[exportBuff.length*2];
				}

				log.info("Persisting AD Filter state to: "+file.getAbsolutePath());
				int counter = 0;
				int index = 0;
				long nowSecs = System.currentTimeMillis()/(1000);
				
				keys = cache.keySet();
				for (byte[] epc :keys) {
					long value = cache.get(epc);
					if (value == 0) continue;
					
					// save this: length byte, epc, value, CR LF
					
					ByteUtil.setByte(exportBuff, (byte)epc.length,index);
					ByteUtil.setByteArray(exportBuff, epc, index+1);
					
					if ((nowSecs - value & FIRST_READ_MASK) <0) continue; 
						
					ByteUtil.setLong(exportBuff, updateToPersist(nowSecs,value), index+1+epc.length);
					ByteUtil.setByte(exportBuff, (byte)'\r',index+1+epc.length+8);
					ByteUtil.setByte(exportBuff, (byte)'\n',index+1+epc.length+8+1);

					// Advances by the record length, e.g. 1 + 12 + 8 + 2 = 23 for a 12-byte EPC.
					index+=1+epc.length+8+2;
					counter++;
					
					log.info("Stored epc "+HexStringX.printHex(epc)+" cacheValue: "+value+ " state: "+printStatus(value)+" ( diff:"+(nowSecs - (value&FIRST_READ_MASK))+" secs)");
					long l = updateToPersist(nowSecs,value);
					
					log.info("Stored epc "+HexStringX.printHex(epc)+" persisted: "+l+" state: "+printStatus(l));
				}
				if (index>0) {
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(exportBuff,0,index);
					}
				}
				if (adFilterDebug && counter>0) {
					log.info("Persisted "+counter+ " entries from current state");
				}
			}
		} 
	}
	
	/**
	 * Grows by doubling inside loadState whenever a read fills the remaining space.
	 */
	private byte[] importBuff = new byte[8300];
	/**
	 * Reads the whole file into importBuff, then decodes records until the bytes left cannot hold
	 * another one. 11 is the fixed part: 1 length byte + 8 value bytes + 2 for CR LF.
	 */
	private void loadState(Z0ByteLongValueExpireCache cache, File file) throws IOException {
		if (cache != null && file != null && file.exists() && file.canRead()) {
			synchronized (cache) {
				log.info("Loading persisted AD Filter state from: "+file.getAbsolutePath());
				
				long nowSecs = System.currentTimeMillis()/1000;
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				try {
					int counter = 0;
					int totalRead = 0;
					int index = 0;
					
					int offset = 0;
					while (true) {
						int read = bis.read(importBuff,offset,importBuff.length-offset);
						if (read < 0) break;
						totalRead +=read;
						if (read != importBuff.length-offset) break;
						byte[] importBuff2 = new byte[importBuff.length<<1];
						System.arraycopy(importBuff, 0, importBuff2, 0, importBuff.length);
						offset +=read;
						importBuff = importBuff2;
					}	
					
					while (true) { // re-read all
						int epcLength = ByteUtil.getByte(importBuff, index);
						if (totalRead < index+epcLength+11) {
							if (counter > 0) {
								log.info("Recovered "+counter+ " entries from last persisted state");
							}
							break;
						}
						
						byte[] epc = ByteUtil.getByteArray(importBuff, index+1, ByteUtil.getByte(importBuff, index));
						long value = ByteUtil.getLong(importBuff, index+1+epc.length,false);
						
						log.info("Recovered epc "+HexStringX.printHex(epc)+" persisted: "+value + " stats: "+printStatus(value));
						long cacheValue = updatefromPersist(nowSecs,value);
						
						log.info("Recovered epc "+HexStringX.printHex(epc)+" now secs: "+nowSecs+" cacheValue: "+cacheValue+ " stats: "+printStatus(cacheValue)+" ( diff:"+(nowSecs - (cacheValue&FIRST_READ_MASK))+" secs)");
						
						// In the persisted value, the first-read field is the age and the offset
						// is first-to-last, so their difference is the seconds since the last
						// read. With 72000 s life, age 600 and offset 500, about 71900 s remain.
						long tmp = cache.getDefaultLife() -((getFirstRead(value) -getLastRead(value))*1000000000L);
						// Entries with no life left are skipped but still counted in the recovered
						// total.
						if (tmp >0) {
							log.info("Recovered epc "+HexStringX.printHex(epc)+" cache time: "+cache.getDefaultLife()+" corrected value: "+tmp);
							cache.put(epc, updatefromPersist(nowSecs,value), tmp);
						} else {
							log.info("Expired epc "+HexStringX.printHex(epc)+" cache time: "+cache.getDefaultLife());
						}
						
						counter++;
						
						index +=1+epc.length+8+2;
					}
				} finally {
					if (bis != null) bis.close();
				}
			}
		}
	}
	/**
	 * Cron job that exports adCache to adStateFile while the filter is enabled. It prints IO
	 * errors and always returns true.
	 */
	private class StatePersist implements CronCallback {
		
		public boolean callback(CronHandler handler) {
			if (enableADFilter) {
				try {
					exportState(adCache, adStateFile);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			return true;
		}

	}
	
	/**
	 * Standalone check of the bit packing and the expiring cache. It builds an EPCAlarmReadMode
	 * with a stub device and prints values after each encoding step.
	 */
	public static void main(String[] args) {
		try {
		EPCAlarmReadMode mode = new EPCAlarmReadMode();
		mode.adFilterFade = true;
		mode.enableADFilter = true;
		mode.adSilent = true;
		mode.adCache = new Z0ByteLongValueExpireCache(1024, TimeUnit.HOURS.toNanos(40), 0.5F,0L);
		// Stub device: every setter does nothing and every getter returns null or 0, so volume
		// changes have no effect here.
		mode.device = new Device() {
			
			public void setParameterIfNotExists(Param param, long value) throws ParamException {
			}
			
			public void setParameterIfNotExists(Param param, int value) throws ParamException {
			}
			
			public void setParameterIfNotExists(Param param, Object value) throws ParamException {
			}
			
			public void setParameter(Param param, long value) throws ParamException {
			}
			
			public void setParameter(Param param, int value) throws ParamException {
			}
			
			public void setParameter(Param param, Object value) throws ParamException {
			}
			
			public Object[] getParameterOptions(Param param) {
				return null;
			}
			
			public Object getParameter(Param param) throws ParamException {
				return null;
			}
			
			public long getLongParameter(Param param) throws ParamException {
				return 0L;
			}
			
			public int getIntParameter(Param param) throws ParamException {
				return 0;
			}
			
			public int compareTo(Object o) {
				return 0;
			}
			
			public GenericVersion getVersion() {
				return null;
			}
			
			public String getNodeId() {
				return null;
			}
			
			public String getClassName() {
				return null;
			}
			
			public DeviceStatus validate() throws IOException, DeviceException {
				return null;
			}
			
			public void stop() throws IOException, DeviceException {
			}
			
			public RFIDOperationMode start(RFIDOperationMode mode) throws IOException, DeviceException {
				return null;
			}
			
			public void start() throws IOException, DeviceException {
			}
			
			public void shutdown(boolean force) throws IOException, DeviceException {
			}
			
			public void shutdown() throws IOException, DeviceException {
			}
			
			public void setID(String deviceID) {
			}
			
			public void removeListener(DeviceListener listener) {
			}
			
			public boolean isStarted() {
				return false;
			}
			
			public boolean isRunning() {
				return false;
			}
			
			public boolean isConnected() {
				return false;
			}
			
			public InventoryX inventoryCached(Set<DeviceController.ReadOptions> options) throws IOException, DeviceException {
				return null;
			}
			
			public Collection<Sensor> getSupportedSensors() {
				return null;
			}
			
			public Map<String, List<Method>> getSupportedOperations() {
				return null;
			}
			
			public DeviceSpec getSpec() {
				return null;
			}
			
			public String getSerial() {
				return null;
			}
			
			public NetworkDevice getReaderNetworkDevice() {
				return null;
			}
			
			public RFIDReader getReader() {
				return null;
			}
			
			public Collection<RFIDReadMode> getReadModes() {
				return null;
			}
			
			public RFIDReadMode getReadMode() {
				return null;
			}
			
			public String getRFReaderIP() {
				return null;
			}
			
			public NetworkDevice getNetworkDevice() {
				return null;
			}
			
			public byte[] getMac() {
				return null;
			}
			
			public MCU getMCU() {
				return null;
			}
			
			public Location getLocation() {
				return null;
			}
			
			public Collection<DeviceListener> getListeners() {
				return null;
			}
			
			public String getIP() {
				return null;
			}
			
			public String getID() {
				return null;
			}
			
			public ExternMCU getExternMCU(String id) {
				return null;
			}
			
			public RFIDReadMode getEffectiveReadMode() {
				return null;
			}
			
			public Collection<DeviceMode> getDeviceModes() {
				return null;
			}
			
			public DeviceMode getDeviceMode() {
				return null;
			}
			
			public GenericVersion getConfigVersion() {
				return null;
			}
			
			public Device.DeviceConfigMode getConfigMode() {
				return null;
			}
			
			public Collection<String> getCalibratorsIds() {
				return null;
			}
			
			public DeviceCalibrator getCalibrator(String calibratorId) {
				return null;
			}
			
			public List<Antenna> getAntennas() {
				return null;
			}
			
			public RFIDOperationMode getActiveReadMode() {
				return null;
			}
			
			public String getActiveDeviceMode() {
				return null;
			}
			
			public Object executeOp(Op op, Map<? extends Param, Object> params) throws DeviceException {
				return null;
			}
			
			public Object executeOp(Op op) throws DeviceException {
				return null;
			}
			
			public Device copy() throws Exception {
				return null;
			}
			
			public void connect() throws IOException, DeviceException {
			}
			
			public CalibrationResult calibrate(String calibratorId, CalibrationContext ctx) throws IOException, DeviceException {
				return null;
			}
			
			public void addListener(DeviceListener listener) {
			}
			
			public InventoryX inventoryX(Set<DeviceController.ReadOptions> options) throws IOException, DeviceException {
				return null;
			}
			
			public DeviceID getDeviceID() {
				return null;
			}
		};
      String time = "20161118.105058.997";
      long nowSecs = DateUtil.parse(time, "yyyyMMdd.HHmmss.SSS").getTime()/1000;
      
      
			
			System.out.println("Now secs "+nowSecs);
			
			long nowSecss = System.currentTimeMillis()/1000;
			
			
			System.out.println("Seconds epoch "+nowSecss);
			
			// Traces a value from initADValue through updateLastRead 30 s later, which gives an
			// offset of 30.
			long ls = initADValue(nowSecss);
			System.out.println("firstRead: "+(ls&FIRST_READ_MASK));
			System.out.println("lastRead: "+(ls>>LAST_READ_SHIFT&LAST_READ_BASE_MASK));
			ls = updateLastRead(nowSecss +30,ls);
			System.out.println("value "+ls);
			
			// Writes each stored state in turn and prints the decoded state to confirm the top-bit
			// encoding.
			ls = updateState(ls,ADFilterState.ON_ALARM_AND_PRE_BLOCKED);
			ls = updateLastRead(nowSecss +30,ls);
			System.out.println("value "+ls+" "+getState(ls));
			
			System.out.println("value "+ls);
			ls = updateLastRead(nowSecss +30,ls);
			
			ls = updateState(ls, ADFilterState.PRE_BLOCKED); 
			ls = updateLastRead(nowSecss +30,ls);
			System.out.println("value "+ls+" "+getState(ls));
			System.out.println("value "+ls);
			ls = updateLastRead(nowSecss +30,ls);
			
			ls = updateState(ls,ADFilterState.ON_ALARM_AND_BLOCKED);
			ls = updateLastRead(nowSecss +30,ls);
			System.out.println("value "+ls+" "+getState(ls));
			System.out.println("value "+ls);
			ls = updateLastRead(nowSecss +30,ls);
			
			ls = updateState(ls,ADFilterState.BLOCKED);
			ls = updateLastRead(nowSecss +30,ls);
			System.out.println("value "+ls+" "+getState(ls));
			
			System.out.println();
			
			// Prints epoch-second reference values and instants 2^31 seconds past two base points,
			// for comparison with the 32-bit first-read field.
			long y2000 = LocalDateTime.of(2000, 1, 1, 0, 0,0).toInstant(ZoneOffset.UTC).toEpochMilli()/1000;
			long y2010 = LocalDateTime.of(2010, 1, 1, 0, 0,0).toInstant(ZoneOffset.UTC).toEpochMilli()/1000;
			long y2050 = LocalDateTime.of(2050, 1, 1, 0, 0,0).toInstant(ZoneOffset.UTC).toEpochMilli()/1000;
			long y2100 = LocalDateTime.of(2100, 1, 1, 0, 0,0).toInstant(ZoneOffset.UTC).toEpochMilli()/1000;
			System.out.println("secs since 1 jan 2000: "+LocalDateTime.of(2000, 1, 1, 0, 0,0).toInstant(ZoneOffset.UTC).toEpochMilli()/1000);
			System.out.println("secs since 1 jan 2050: "+y2050);
			System.out.println("secs since 1 jan 2100: "+y2100);
			System.out.println("Date(4102444800): "+new Date(4102444800000L));
			System.out.println("Date(2^30): "+new Date((long)(Math.pow(2,30)*1000)));
			
			
			long l2 = (long) (y2000 + Math.pow(2,31));
			System.out.println(""+new Date(l2*1000));
			l2 = (long) (y2010 + Math.pow(2,31));
			System.out.println(""+new Date(l2*1000));
			byte[] epc = new byte[]{1,2,3,4,5,6,7,8,9,10};
			// Expiry test: an entry with 1 s life is re-put via putIfAbsent after 200 ms, then
			// read 850 ms later.
			ValueCache<byte[],Long> cache = (ValueCache) new Z0ByteLongValueExpireCache(16,TimeUnit.MILLISECONDS.toNanos(1000), 0.5F,0L);
			cache.put(epc, 12L);
			Thread.sleep(200);
			cache.putIfAbsent(epc, 12L);
			Thread.sleep(850);
			System.out.println("Exists: "+cache.get(epc));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
