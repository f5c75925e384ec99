/*
 * Base of the RFID read modes: it configures a mode from a ConfigurationHelper or an XMap, filters
 * tags and turns reads into events. Reads arrive in two ways. Under polling, readFromReader walks
 * each antenna. Asynchronously, onRead publishes each read to the tag data engine, which start
 * subscribes this mode to; process then drops stray tags, raises read events and calls the
 * subclass's handleRead. Filters combine an EPC Gen2 hardware mask, software bit masks and regexes
 * from "@json=" text. Static caches and weight grids are shared by all instances, and stop must
 * precede shutdown and the antenna-loss scans.
 */
package com.welmevio.device.impl;

import com.welmevio.device.impl.calibrator.StrayTagsCalibrator;
import com.welmevio.device.impl.event.DeviceEventListener;
import com.welmevio.device.impl.trigger.ADRD_M4_100_GPITrigger;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBaseSetter;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.gpio.LinuxGPIONativeLib;
import com.welmevio.impl.model.DefaultAntenna;
import com.welmevio.product.ADRD_M4_100;
import com.welmevio.product.adpy.ADPYService;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.RFIDDevice;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.calibrator.CalibrationResult;
import com.welmevio.spec.device.calibrator.CalibratorContextExecute;
import com.welmevio.spec.device.calibrator.CalibratorContextUtil;
import com.welmevio.spec.device.calibrator.DeviceCalibrator;
import com.welmevio.spec.device.scheduler.DeviceAction;
import com.welmevio.spec.device.scheduler.DeviceScheduler;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceInfoEvent;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.filter.TagXFilter;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.LocationDataContainer;
import com.welmevio.spec.model.LocationStorage;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.spec.model.TagDataXProcessor;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.ReadDataOp;
import com.welmevio.spec.zone.VirtualZone;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.CyclicArray;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.RFIDObjectHelper;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.Spec;
import com.welmevio.util.Specifiable;
import com.welmevio.util.SpecifiableUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.cache.SelfCleaningObjectCache;
import com.welmevio.util.collections.ByteLong2ObjectHashMap;
import com.welmevio.util.collections.TagDataX2ObjectHashMap;
import com.welmevio.util.collections.TagDataXHashSet;
import com.welmevio.util.collections.Z0ByteByteValueExpireCache;
import com.welmevio.util.collections.Z0TagDataXValueLessExpireCache;
import com.welmevio.util.math.Counter;
import com.welmevio.util.math.MeasureStats;
import com.welmevio.util.time.DayIntervals;
import com.welmevio.util.tree.TreeNode;
import com.thingmagic.Reader;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.mutil.EnumUtil;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.cron.util.CronUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.agrona.collections.IntHashSet;

/**
 * Implements the reader callback (onRead), the cron callback that refreshes calibrators (callback)
 * and the TagDataXProcessor entry (process); subclasses supply init and handleRead.
 */
public abstract class RFIDReadModeSupport extends InitializableBase implements RFIDDeviceCallback,
                                                                               RFIDReadMode, CronCallback, TagDataXProcessor, Specifiable {

    /**
     * Global switch read once at class load from the named key; false when the key is absent.
     */
    protected static final boolean GENERATE_READS_PER_ANTENNA = ConfigurationHelper
            .getGlobal().getBooleanX("com.welmevio.global.GenerateReadEventsPerAntenna",
                                     "com.welmevio.global.GenerateReadEventsPerAntenna",
                                     false);

    /**
     * When true, sendEASAlarmEvent wraps a generic TAG_ALARM and a port-specific alarm in one
     * multi-event for any tag with a non-zero antenna; false by default.
     */
    protected static final boolean GENERATE_ALARMS_PER_ANTENNA = ConfigurationHelper
            .getGlobal().getBooleanX("com.welmevio.global.GenerateAlarmEventsPerAntenna",
                                     "com.welmevio.global.GenerateAlarmEventsPerAntenna",
                                     false);
    protected static ClassLog log = ClassLogFactory.getLog("[READ_MODE]");
    /**
     * How long, in ms, reads are meant to be kept; together with MAX_TAG_THROUGHPUT it sizes
     * allTagCacheCyclic in the static block.
     */
    private static final long KEEP_ALL_READS_CACHE_TIME = ConfigurationHelper
            .getGlobal().getLongX("com.welmevio.process.KeepAllReadsTime",
                                  "com.welmevio.process.KeepAllReadsTime", 120000L);
    /**
     * Expected reads per second; with the defaults, 400 × 120000 ms / 1000 gives 48000 slots
     * before the cap below is applied.
     */
    private static final long MAX_TAG_THROUGHPUT = ConfigurationHelper
            .getGlobal().getLongX("com.welmevio.process.MaxTagThroughput",
                                  "com.welmevio.process.MaxTagThroughput", 400L);

    /**
     * Upper cap on the cyclic read cache: half of AdvanNetUtil.READ_BUFFER, obtained by a right
     * shift by one bit.
     */
    private static final long MAX_ALLTAG_CACHE_SIZE = AdvanNetUtil.READ_BUFFER >> 1;
    /**
     * Optional regexes read from global configuration; the static block compiles them only when
     * the value is non-empty and otherwise leaves the pattern null.
     */
    private static final String TAG_BLACKLIST_FILTER_REGEX = ConfigurationHelper
            .getGlobal().getStringX("com.welmevio.process.TagReadBlackListRegEx", null);
    private static final String TAG_WHITELIST_FILTER_REGEX = ConfigurationHelper
            .getGlobal().getStringX("com.welmevio.process.TagReadWhiteListRegEx", null);
    /**
     * TTL in ms for the alarm-event dedupe cache tagEventCacheX, and the fallback for
     * cacheEventTTL when neither the instance nor the global key sets it.
     */
    protected static final int DEF_CACHE_EVENT_TTL = ConfigurationHelper.getGlobal()
            .getIntX("com.welmevio.process.EventCacheTTLMillis",
                     "com.welmevio.process.EventCacheTTLMillis", 1000);
    protected static final int DEF_CACHE_TAG_TTL = ConfigurationHelper.getGlobal()
            .getIntX("com.welmevio.process.TagCacheTTLMillis",
                     "com.welmevio.process.TagCacheTTLMillis", 1000);
    /**
     * Length of one tag-statistics period in ms; only a positive value makes onInit allocate the
     * counters and stats that doTagStats relies on.
     */
    protected static final int TAG_STATS_MILLIS = ConfigurationHelper.getGlobal()
            .getIntX("com.welmevio.process.TagStatsMillis",
                     "com.welmevio.process.TagStatsMillis", -1);
    /**
     * Exponents of the location score in addLocation: readCount^READ_WEIGHT × 10^(POWER_WEIGHT ×
     * RSSI / 10); both default to 1.
     */
    protected static final double READ_WEIGHT = ConfigurationHelper.getGlobal()
            .getDoubleX("com.welmevio.process.location.ReadWeight",
                        "com.welmevio.process.location.ReadWeight", 1.0);
    protected static final double POWER_WEIGHT = ConfigurationHelper.getGlobal()
            .getDoubleX("com.welmevio.process.location.PowerWeight",
                        "com.welmevio.process.location.PowerWeight", 1.0);
    /**
     * GPO line that start switches on for every start; 0 or less, the default -1, leaves the GPO
     * lines untouched.
     */
    private static final int GPO_ALWAYS_ON = ConfigurationHelper.getGlobal()
            .getIntX("com.welmevio.rfid.GPOAlwaysOn", "com.welmevio.rfid.GPOAlwaysOn", -1);
    private static Pattern tagBlackFilterPattern;
    private static Pattern tagWhiteFilterPattern;
    /**
     * Capacity of allTagCacheCyclic, fixed once in the static block for all instances.
     */
    private static final int alltagCacheSize;

    /**
     * Prefix marking filterMaskHex as a JSON multi-mask definition; verify and fromXMap strip it
     * and hand the rest to parseJSONMask.
     */
    protected static final String JSON_FILTER_HEADER = "@json=";

    /**
     * String-keyed tag cache, wrapped in a SelfCleaningObjectCache; shared by all read modes and
     * emptied together with allTagCacheCyclic under its own lock in cleanCache.
     */
    private static ObjectCache<String, String> tagCache;
    private static CyclicArray<Object[]> allTagCacheCyclic;
    private static ObjectCache<String, Long> eventCache;
    /**
     * Per-tag expiry set of recently processed reads: generateReadEvents skips tags still in it,
     * and updateCache adds them with a TTL of cacheEventTTL.
     */
    private static Z0TagDataXValueLessExpireCache tagCacheX;
    /**
     * Byte-keyed dedupe set for alarm events; keys come from getEventKey and entries expire after
     * DEF_CACHE_EVENT_TTL.
     */
    private static Z0ByteByteValueExpireCache tagEventCacheX;

    /**
     * Per-device-ID flag set to true while startup calibration runs; static, so every read mode
     * sees the same map.
     */
    protected static Map<String, Boolean> disablePostProcessing;
    /**
     * Queue specs passed to queueEvent for read and alarm events; each holds only
     * RT_ASYNCH_QUEUE_SIZE, filled in the static block.
     */
    protected static HashMap readEventsSpecs;
    protected static HashMap alarmEventsSpecs;

    private static int[][] ADTR_WEIGHTS_1_1;
    private static int[][] ADTR_WEIGHTS_1_2;
    private static int[][] ADTR_WEIGHTS_1_3;
    private static int[][] ADTR_WEIGHTS_1_4;
    private static int[][] ADTR_WEIGHTS_2_1;
    private static int[][] ADTR_WEIGHTS_2_2;
    private static int[][] ADTR_WEIGHTS_2_3;
    private static int[][] ADTR_WEIGHTS_2_4;
    private static int[][] ADTR_WEIGHTS_3_1;
    private static int[][] ADTR_WEIGHTS_3_2;
    private static int[][] ADTR_WEIGHTS_3_3;
    private static int[][] ADTR_WEIGHTS_3_4;
    private static int[][] ADTR_WEIGHTS_4_1;
    private static int[][] ADTR_WEIGHTS_4_2;
    private static int[][] ADTR_WEIGHTS_4_3;
    private static int[][] ADTR_WEIGHTS_4_4;

    /**
     * Weight grids indexed [mux1-1][mux2-1][row][column], each a 4×4 int grid;
     * addLocationAdvanTrack200 and main read them.
     */
    public static int[][][][] ADTR_WEIGHTS;

    static {
        // Both patterns are compiled once per class load, so a malformed regex in configuration
        // fails class initialisation instead of a later read.
        if (ObjectHelper.isNotVoid(TAG_BLACKLIST_FILTER_REGEX)) {
            tagBlackFilterPattern = Pattern.compile(TAG_BLACKLIST_FILTER_REGEX);
        }
        if (ObjectHelper.isNotVoid(TAG_WHITELIST_FILTER_REGEX)) {
            tagWhiteFilterPattern = Pattern.compile(TAG_WHITELIST_FILTER_REGEX);
        }
        // Slots = throughput × keep time in seconds, clamped to [0, MAX_ALLTAG_CACHE_SIZE]; with
        // the defaults, 400 × 120000 / 1000 = 48000, unless half of READ_BUFFER is smaller.
        alltagCacheSize = (int)MathUtil
                .limit(MAX_TAG_THROUGHPUT * KEEP_ALL_READS_CACHE_TIME / 1000, 0,
                       MAX_ALLTAG_CACHE_SIZE);
        log.info("ALLTAG_CACHE_SIZE: " + alltagCacheSize);
        allTagCacheCyclic = new CyclicArray(alltagCacheSize);

        // Cleaning interval in ms handed to both SelfCleaningObjectCache wrappers; it is a local,
        // separate from the cacheSelfCleaning field that toXMap writes.
        long cacheSelfCleaning = 2000L;

        tagCache = ObjectCacheManager.getNew("READ_MODE_TAG_CACHE",
                                             "READ_MODE_TAG_CACHE");
        // The raw cache from ObjectCacheManager is replaced by a self-cleaning wrapper around it,
        // so all later calls go through the wrapper; eventCache below gets the same treatment.
        tagCache = new SelfCleaningObjectCache(tagCache, cacheSelfCleaning);

        eventCache = ObjectCacheManager.getNew("READ_MODE_EVENT_CACHE",
                                               "READ_MODE_EVENT_CACHE");
        eventCache = new SelfCleaningObjectCache(eventCache, cacheSelfCleaning);

        // Builder TTL of 10000 ms expressed in nanoseconds; updateCache passes its own per-entry
        // TTL when adding a tag.
        tagCacheX = new Z0TagDataXValueLessExpireCache.Builder()
                .withInitialCapacity(256)
                .withTTLNS(TimeUnit.MILLISECONDS.toNanos(10000L)).build();

        tagEventCacheX = new Z0ByteByteValueExpireCache.Builder()
                .withInitialCapacity(256).doReuseKeys(true)
                .withTTLNS(TimeUnit.MILLISECONDS.toNanos(DEF_CACHE_EVENT_TTL)).build();

        disablePostProcessing = new HashMap<>();

        readEventsSpecs = new HashMap<>();
        alarmEventsSpecs = new HashMap<>();

        // Queue sizes default to 500 each and end up in readEventsSpecs and alarmEventsSpecs,
        // which queueEvent receives for every read or alarm event.
        int ALARM_QUEUE_SIZE = ConfigurationHelper.getGlobal()
                .getInt("com.welmevio.advannet.readmode.AlarmQueueSize", 500);
        int READ_QUEUE_SIZE = ConfigurationHelper.getGlobal()
                .getInt("com.welmevio.advannet.readmode.ReadQueueSize", 500);

        readEventsSpecs.put("RT_ASYNCH_QUEUE_SIZE", READ_QUEUE_SIZE);
        alarmEventsSpecs.put("RT_ASYNCH_QUEUE_SIZE", ALARM_QUEUE_SIZE);

        // Sixteen fixed 4×4 grids; in addLocationAdvanTrack200 only entries above zero contribute
        // to a cell's score.
        ADTR_WEIGHTS_1_1 = new int[][] { { 35, 30, 25, 26 }, { 0, 0, 0, 0 },
                                         { 0, 0, 0, 0 }, { 23, 0, 0, 0 } };
        ADTR_WEIGHTS_1_2 = new int[][] { { 32, 35, 30, 0 }, { 0, 27, 23, 0 },
                                         { 0, 0, 0, 0 }, { 0, 24, 0, 0 } };
        ADTR_WEIGHTS_1_3 = new int[][] { { 24, 27, 32, 30 }, { 0, 25, 25, 0 },
                                         { 0, 0, 0, 23 }, { 0, 0, 0, 0 } };
        ADTR_WEIGHTS_1_4 = new int[][] { { 27, 22, 24, 33 }, { 0, 0, 0, 0 },
                                         { 0, 0, 0, 0 }, { 0, 0, 0, 24 } };
        ADTR_WEIGHTS_2_1 = new int[][] { { 31, 25, 0, 24 }, { 30, 26, 0, 28 },
                                         { 23, 0, 0, 23 }, { 0, 0, 0, 0 } };
        ADTR_WEIGHTS_2_2 = new int[][] { { 32, 29, 26, 0 }, { 30, 31, 30, 0 },
                                         { 24, 25, 24, 0 }, { 0, 0, 0, 0 } };
        ADTR_WEIGHTS_2_3 = new int[][] { { 25, 26, 30, 31 }, { 0, 30, 31, 26 },
                                         { 0, 0, 26, 23 }, { 0, 0, 0, 0 } };
        ADTR_WEIGHTS_2_4 = new int[][] { { 26, 0, 0, 31 }, { 24, 0, 25, 30 },
                                         { 0, 0, 0, 23 }, { 0, 0, 0, 0 } };
        ADTR_WEIGHTS_3_1 = new int[][] { { 23, 0, 0, 0 }, { 30, 0, 0, 25 },
                                         { 31, 0, 0, 23 }, { 24, 23, 0, 23 } };
        ADTR_WEIGHTS_3_2 = new int[][] { { 0, 0, 0, 0 }, { 27, 29, 26, 0 },
                                         { 23, 30, 23, 0 }, { 22, 26, 23, 0 } };
        ADTR_WEIGHTS_3_3 = new int[][] { { 0, 0, 0, 23 }, { 0, 0, 28, 25 },
                                         { 0, 28, 30, 25 }, { 0, 0, 22, 24 } };
        ADTR_WEIGHTS_3_4 = new int[][] { { 0, 0, 0, 23 }, { 24, 0, 23, 25 },
                                         { 22, 0, 24, 28 }, { 0, 0, 26, 24 } };
        ADTR_WEIGHTS_4_1 = new int[][] { { 26, 25, 0, 0 }, { 23, 0, 0, 0 },
                                         { 26, 0, 0, 0 }, { 27, 22, 0, 22 } };
        ADTR_WEIGHTS_4_2 = new int[][] { { 27, 28, 28, 0 }, { 0, 0, 0, 0 },
                                         { 25, 27, 0, 0 }, { 26, 29, 23, 0 } };
        ADTR_WEIGHTS_4_3 = new int[][] { { 0, 24, 22, 0 }, { 0, 0, 0, 0 },
                                         { 0, 24, 0, 0 }, { 0, 25, 26, 23 } };
        ADTR_WEIGHTS_4_4 = new int[][] { { 23, 0, 0, 25 }, { 0, 0, 0, 0 },
                                         { 0, 0, 0, 22 }, { 23, 0, 27, 29 } };

        // The nesting makes ADTR_WEIGHTS[i][j] the grid for mux1 = i+1 and mux2 = j+1, so both mux
        // ports must lie in 1..4 when indexing.
        ADTR_WEIGHTS = new int[][][][] {
                                         {
                                                  ADTR_WEIGHTS_1_1,
                                                  ADTR_WEIGHTS_1_2,
                                                  ADTR_WEIGHTS_1_3,
                                                  ADTR_WEIGHTS_1_4 },
                                         {
                                                  ADTR_WEIGHTS_2_1,
                                                  ADTR_WEIGHTS_2_2,
                                                  ADTR_WEIGHTS_2_3,
                                                  ADTR_WEIGHTS_2_4 },
                                         {
                                                  ADTR_WEIGHTS_3_1,
                                                  ADTR_WEIGHTS_3_2,
                                                  ADTR_WEIGHTS_3_3,
                                                  ADTR_WEIGHTS_3_4 },
                                         {
                                                  ADTR_WEIGHTS_4_1,
                                                  ADTR_WEIGHTS_4_2,
                                                  ADTR_WEIGHTS_4_3,
                                                  ADTR_WEIGHTS_4_4 } };
    }

    /**
     * Cleared by stop; readFromReader leaves its antenna loop as soon as it is false, and
     * shutdown, connect and the antenna-loss scans check it before acting.
     */
    protected boolean running;
    protected long waitPeriodOnError;
    protected boolean debug;
    protected boolean disableLogs;
    protected boolean verbose;
    protected int cycleCounter = 1;
    /**
     * While true, stop waits up to 4 s on this object's monitor before stopping the reader.
     */
    protected boolean inProgress;
    protected Device device;
    /**
     * Device ID as US-ASCII bytes, set in setDevice and stamped on every asynchronous read in
     * onRead.
     */
    protected byte[] deviceByteArray;
    protected Map<String, Object> parameters = new HashMap<String, Object>();
    /**
     * When true, getApplyEPCGen2Filter returns false in single-mask mode, so the mask is applied
     * only in software by acceptsTag; isSWFilterEnabled reports this flag.
     */
    protected boolean swFilterOnly;
    protected boolean swFilterBlock;
    /**
     * Bit pointer into the EPC memory bank for the hardware filter; software checks use
     * filterMaskOffset - 32, so the default 32 means offset 0 within the EPC itself.
     */
    protected int filterMaskOffset;
    protected int filterMaskBitLength;
    protected String filterMaskHex;
    protected boolean allowExtendedEPCFilter;
    /**
     * Last hex mask converted by getFilterMask and its bytes; whenever filterMaskHex differs from
     * currentFilterMask, the bytes are converted again.
     */
    protected String currentFilterMask;
    protected byte[] currentFilterMaskByte;

    protected boolean enableTID;
    protected int TIDLength;
    protected int TIDOffset;
    /**
     * When set, loadEmbeddedOp installs a ReadDataOp on this bank instead of TID reading;
     * tagOpOffset and tagOpLength are given in bits.
     */
    protected EpcGen2.BANK tagOpBank = null;
    protected int tagOpOffset;
    protected int tagOpLength;
    protected String tagOpPassHex;

    protected Map<ReaderParam, Object> readerParams = new HashMap<ReaderParam, Object>();
    protected RFIDOperationMode mode;
    protected boolean useFastSearch;
    /**
     * Per-tag event suppression time in ms; onInit and fromXMap overwrite this initial value.
     */
    protected int cacheEventTTL = ConfigurationHelper.getGlobal()
            .getIntX("com.welmevio.readmode.cacheEventTTL",
                     "com.welmevio.readmode.CacheEventTTL", DEF_CACHE_EVENT_TTL);
    protected boolean useFastID;
    protected int epcLength;
    protected boolean useTagDirection;

    /**
     * Daily off periods parsed from offIntervalsJSON; OffPeriodCallback compares the current time
     * with them once a minute.
     */
    protected DayIntervals offIntervals;
    private String offIntervalsJSON;

    /**
     * alwaysStart lets OffPeriodCallback start a stopped device after an off period; onlyMute
     * makes it mute instead of stopping; shouldRestart records that the callback itself stopped
     * the device.
     */
    private boolean alwaysStart;
    private boolean onlyMute;
    private boolean shouldRestart;
    private OffPeriodCallback offPeriodCallback;
    private CronHandler offCronSpec = null;

    /**
     * Stray-tag calibrator, set by applyStartUpCalibration only when a refresh period is active;
     * tags it contains are dropped from polls, cache reads and process.
     */
    protected StrayTagsCalibrator cal;
    protected long eventWindow;
    protected ReadTrigger trigger;
    protected boolean triggerDisabled;
    /**
     * Read in setDevice from DEVICE_RUNTIME_TRIGGER_DISABLEONFAIL, with true as the fallback
     * passed to figureOutBoolean.
     */
    protected boolean disableTrigger;
    protected boolean disableByError;
    private String startUpCalibrators;
    /**
     * Set in setDevice from CodeUtil.isTechSeriesWithPlatform applied to the device spec.
     */
    protected boolean isSeries150orHigher;
    protected long lastReadTime = 0;
    protected long lastNewReadTime = 0;
    private int calibratorsRefreshPeriod;

    /**
     * Cron entry that calls callback every calibratorsRefreshPeriod minutes;
     * applyStartUpCalibration removes and replaces it on every startup calibration.
     */
    private CronHandler cronHandler;
    /**
     * Virtual zones parsed from the zones JSON in onInit; getEPCAndZoneId appends the ID of the
     * single zone that holds a read's antenna.
     */
    protected Collection<VirtualZone> zones = new ArrayList<VirtualZone>();

    /**
     * Delay in ms before a device shut down for high return loss is started again; the default
     * 300000 is five minutes.
     */
    private int returnLossWaitPeriod;

    private long lastCleanCacheTime = 0;
    private CronHandler resetterHandler = null;
    private long cacheSelfCleaning;
    /**
     * Pending restart scheduled by handleErrorEvents; a new one is scheduled only when this one is
     * done or cancelled.
     */
    private ScheduledFuture<?> restartTask;
    /**
     * Per-mux1 counters for doTagStats, allocated in onInit only when TAG_STATS_MILLIS is
     * positive.
     */
    private int[] statsUniqueTags;
    private int[] statsTotalTags;
    private long statsLastReport = 0;
    private MeasureStats statsATotalPerPeriod;
    private MeasureStats statsAUniquePerPeriod;
    private MeasureStats[] statsTotalPerPeriod;
    private MeasureStats[] statsUniquePerPeriod;
    private TagDataXHashSet statsSet;
    private IntHashSet statsAntennaSet;
    protected boolean generateReadEvents;
    protected boolean useLocation;

    protected boolean useAdvanTrack200Location;
    /**
     * Time in ns from entering process until the tag has been handled and cached.
     */
    private MeasureStats tagProcessTime = MeasureStats.getStats();
    protected String reporterSpec;

    protected DeviceEventListener deviceEventListener;

    protected long startTimeNanos;

    /**
     * USB HID service looked up on each start; generateReadEvents forwards a TAG_READ event to it
     * when it is present and not disabled.
     */
    private ADPYService hidService;

    public RFIDReadModeSupport(RFIDOperationMode mode) {
        this.mode = mode;
    }

    protected abstract void init();

    /**
     * Reads the mode's settings from its ConfigurationHelper, falling back to the global keys
     * where a getXxxX call names one. All filter fields are read before verify checks them, so a
     * mask shorter than its bit length throws here; a bad zones or offIntervals value is only
     * logged.
     */
    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();

        waitPeriodOnError = ch.getLong("waitPeriodOnError", 20000);
        debug = ch.getBooleanX("debug", "com.welmevio.process.Debug", false);
        disableLogs = ch.getBooleanX("disableLogs", "com.welmevio.process.DisableLogs",
                                     false);
        verbose = ch.getBoolean("verbose", false);
        useFastSearch = ch.getBoolean("useFastSearch", false);
        eventWindow = ch.getLong("eventWindow", 3000);

        returnLossWaitPeriod = ch
                .getIntX("returnLossWaitPeriod",
                         "com.welmevio.device.ReturnLossWaitPeriod", 300000);

        // 32 bit offset is to skip CRC-16 and PC word from EPC Gen2
        filterMaskOffset = ch.getInt("filterMaskOffset", 32);
        try {
            filterMaskHex = ch.getString("filterMaskHex", "");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // A byte length takes precedence over a bit length when both are configured: 4 bytes
        // becomes 32 bits.
        if (ch.existsKey("filterMaskByteLength")) {
            filterMaskBitLength = ch.getInt("filterMaskByteLength", 0) * 8;
        }
        else {
            filterMaskBitLength = ch.getInt("filterMaskBitLength", 0);
        }
        swFilterOnly = ch.getBoolean("swFilterOnly", false);
        swFilterBlock = ch.getBoolean("swFilterBlock", false);
        verify(filterMaskBitLength, filterMaskHex, swFilterOnly);

        // The mode name is published through the properties map under "name".
        properties.put("name", mode.toString());
        trigger = (ReadTrigger) ch.getObject("trigger");

        readerParams = ReaderUtil.readReaderParams(ch.getMap("readerParams"));

        startUpCalibrators = ch.getString("startUpCalibrators");
        calibratorsRefreshPeriod = ch.getInt("calibratorsRefreshPeriod", 60);

        // zones may be a JSON list of VirtualZone objects or a single one; entries of any other
        // type are logged and skipped, the rest are kept.
        String tmp = ch.getString("zones");
        if (!ObjectHelper.isVoid(tmp)) {
            Object obj = JSONUtil.fromJSON(tmp);
            if (obj instanceof Collection) {
                Collection col = (Collection) obj;
                for (Object o1 : col) {
                    if (o1 instanceof VirtualZone) {
                        zones.add((VirtualZone) o1);
                    }
                    else {
                        log.error("Wrong definition of the zones: " + tmp);
                    }
                }
            }
            else if (obj instanceof VirtualZone) {
                zones.add((VirtualZone) obj);
            }
            else {
                log.error("Wrong definition of the zones: " + tmp);
            }
        }

        enableTID = ch.getBoolean("enableTID", false);
        TIDLength = ch.getInt("TIDLength", 64);
        TIDOffset = ch.getInt("TIDOffset", 0);
        // An unknown bank name leaves tagOpBank null, and then the op offset, length and password
        // are not read at all.
        tmp = ch.getString("tagOpBank");
        if (ObjectHelper.isNotVoid(tmp)) {
            tagOpBank = EnumUtil.getEnumForString(EpcGen2.BANK.class, tmp);
            if (tagOpBank != null) {
                tagOpOffset = ch.getInt("tagOpOffset", 0);
                tagOpLength = ch.getInt("tagOpLength", 48);
                tagOpPassHex = ch.getString("tagOpPassHex", "");
            }
        }
        useFastID = ch.getBoolean("useFastID", false);
        epcLength = ch.getInt("epcLength", 96);
        useTagDirection = ch.getBoolean("useTagDirection", false);
        alwaysStart = ch.getBoolean("alwaysStart", false);
        generateReadEvents = ch.getBoolean("generateReadEvents", false);
        onlyMute = ch.getBoolean("onlyMute", true);

        // A non-empty offIntervals installs one per-minute cron entry running OffPeriodCallback,
        // created only if none exists; an empty value removes it. Parse errors are logged and
        // leave offIntervals as it was.
        try {
            offIntervalsJSON = ch.getString("offIntervals");
            if (ObjectHelper.isNotVoid(offIntervalsJSON)) {
                offIntervals = DayIntervals.fromJSON(offIntervalsJSON
                        .toCharArray());
                if (offPeriodCallback == null) {
                    offPeriodCallback = new OffPeriodCallback();
                }
                if (offCronSpec == null) {
                    offCronSpec = CronManager.getGlobal()
                            .addSpecification("* * * * *", offPeriodCallback);
                }
            }
            else {
                offIntervals = null;
                if (offCronSpec != null) {
                    CronManager.getGlobal().removeSpecification(offCronSpec);
                    offCronSpec = null;
                }
            }
        }
        catch (Exception e) {
            log.error("Error parsing off intervals: "
                              + ch.getString("offIntervals"), e);
        }

        // Re-read here after the field initializer so the instance configuration wins over the
        // global key.
        cacheEventTTL = ch.getIntX("cacheEventTTL",
                                   "com.welmevio.readmode.CacheEventTTL",
                                   DEF_CACHE_EVENT_TTL);

        // Statistics structures exist only for a positive TAG_STATS_MILLIS, with one slot per mux1
        // value 1..4.
        if (TAG_STATS_MILLIS > 0) {
            statsUniqueTags = new int[4];
            statsTotalTags = new int[statsUniqueTags.length];
            statsSet = new TagDataXHashSet.Builder().withInitialCapacity(128)
                    .doUseAntenna(true).build();
            statsAntennaSet = new IntHashSet(32);
            statsATotalPerPeriod = MeasureStats.getStats();
            statsAUniquePerPeriod = MeasureStats.getStats();
            statsTotalPerPeriod = new MeasureStats[statsUniqueTags.length];
            statsUniquePerPeriod = new MeasureStats[statsUniqueTags.length];
            for (int i = 0; i < statsUniqueTags.length; i++) {
                statsTotalPerPeriod[i] = MeasureStats.getStats();
                statsUniquePerPeriod[i] = MeasureStats.getStats();
            }
        }

        // Cron spec defaulting to minutes 0, 10, 20, 30, 40 and 50 of every hour.
        reporterSpec = ch.getStringX("reporterSpec",
                                     "com.welmevio.stats.CronSpec",
                                     "0,10,20,30,40,50 * * * *");
    }

    public void resetStatus() {
    }

    protected void notifyEvent(RFIDDeviceCallback.Event event) {
    }

    /**
     * Event cache helpers: addInCache stores a timestamp under the key for cacheEventTTL ms unless
     * a TTL is given, and isInCache only tests presence.
     */
    protected boolean isInCache(String key) {
        return eventCache.get(key) != null;
    }

    protected void addInCache(String key, long ts) {
        addInCache(key, ts, cacheEventTTL);
    }

    protected void addInCache(String key, long ts, long ttl) {
        eventCache.put(key, ts, ttl);
    }

    protected void cleanEventCache() {
        eventCache.clear();
    }

    /**
     * Not implemented; always throws.
     */
    protected boolean sendTagWriteEvent(TagDataX tag, String newhexepc,
                                        long now) {
        throw new RuntimeException("TO_BE_IMPLEMENTED");
    }

    /**
     * Maps ports 1..4 to the per-antenna read event types; any other port logs two warnings and
     * falls back to port 1.
     */
    protected EventBaseType getEvent(int antennaPort) {
        if (antennaPort == 1) {
            return DeviceEvent.EventType.TAG_READ_ANTENNA_1;
        }
        if (antennaPort == 2) {
            return DeviceEvent.EventType.TAG_READ_ANTENNA_2;
        }
        if (antennaPort == 3) {
            return DeviceEvent.EventType.TAG_READ_ANTENNA_3;
        }
        if (antennaPort == 4) {
            return DeviceEvent.EventType.TAG_READ_ANTENNA_4;
        }
        else {
            log.warn("Device[" + device.getID() + "] Invalid antenna port "
                             + antennaPort);
            log.warn("Device[" + device.getID() + "] Using antenna port 1");
            return DeviceEvent.EventType.TAG_READ_ANTENNA_1;
        }
    }

    /**
     * The same mapping for alarm event types, used by sendEASAlarmEvent for the port-specific
     * alarm.
     */
    protected EventBaseType getAlarmEvent(int antennaPort) {
        if (antennaPort == 1) {
            return DeviceEvent.EventType.TAG_ALARM_ANTENNA_1;
        }
        if (antennaPort == 2) {
            return DeviceEvent.EventType.TAG_ALARM_ANTENNA_2;
        }
        if (antennaPort == 3) {
            return DeviceEvent.EventType.TAG_ALARM_ANTENNA_3;
        }
        if (antennaPort == 4) {
            return DeviceEvent.EventType.TAG_ALARM_ANTENNA_4;
        }
        else {
            log.warn("Device[" + device.getID() + "] Invalid antenna port "
                             + antennaPort);
            log.warn("Device[" + device.getID() + "] Using antenna port 1");
            return DeviceEvent.EventType.TAG_ALARM_ANTENNA_1;
        }
    }

    /**
     * Returns true when the event was a comm loss or a reader error and has been handled here,
     * false so the caller can deal with any other event type. Comm loss reports the device to the
     * monitor and shuts it down; a reader error is posted to status and then either recovers from
     * high return loss or schedules a full restart.
     */
    @SuppressWarnings("unchecked")
    protected boolean handleErrorEvents(RFIDDeviceCallback.Event event) {

        if (RFIDDeviceCallback.Event.EventType.READER_COMM_LOST.equals(event.getType())) {
            DeviceManager.getGlobal().getMonitor().notifyComError(device);
            try {
                device.shutdown(true);
            }
            catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : e
                        .getClass().getName();
                log.error("Device[" + device.getID()
                                  + "] error stopping device. Error message: "
                                  + msg);
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil
                        .createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device,
                                       "Unknown error (" + msg
                                               + ") at device: "
                                               + device.getID(), e), 0);
            }
            return true;
        }
        else if (RFIDDeviceCallback.Event.EventType.READER_ERROR.equals(event.getType())) {
            // The event context must hold an Integer under RF_MODULE_ERROR_CODE; a missing value
            // fails when it is unboxed.
            int code = (Integer) event.getContext().get("RF_MODULE_ERROR_CODE");
            String msg = "Device[" + device.getID() + "] received error: "
                    + code;
            log.error(msg);
            AdvanNetUtil.getStatus().addMessage(AdvanNetUtil
                    .createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, msg, null),
                                                true, -1);

            // 0x505 is the code handled as high return loss, as the log line states: the device is
            // shut down and reconnected at once, and if it was running a START action is scheduled
            // returnLossWaitPeriod ms later.
            if (code == 0x505) {
                // Captured before shutdown so the restart decision uses the state from before the
                // error.
                boolean running = device.isRunning();
                log.warn("Device["
                                 + device.getID()
                                 + "] High return loss detected. Perhaps the antenna configuration is wrong or the RF cables are not tighten properly");
                try {
                    device.shutdown(true);
                    device.connect();
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
                catch (DeviceException e1) {
                    e1.printStackTrace();
                }
                if (running) {
                    DeviceScheduler ds = DeviceManager.getGlobal()
                            .getDeviceScheduler();
                    // Adding the wait to the millisecond field relies on Calendar's default
                    // lenient mode to carry it into higher fields: 300000 ms added at 10:00:00.250
                    // gives 10:05:00.250.
                    Calendar now = Calendar.getInstance();
                    now.setTime(new Date());
                    now.set(Calendar.MILLISECOND,
                            now.get(Calendar.MILLISECOND) + returnLossWaitPeriod);
                    // When it fires, the action looks the device up again by ID and starts it; an
                    // IOException becomes DeviceException code 17, and an unknown ID does nothing.
                    ds.scheduleAction(device.getID(), new DeviceAction() {

                        @Override
                        public String toString() {
                            return "START";
                        }

                        @Override
                        public void execute(String deviceId)
                                throws DeviceException {
                            Device d = DeviceUtil.getDeviceByID(deviceId);
                            if (d != null) {
                                try {
                                    log.info("Resuming device operation after temporal shut down...");
                                    d.start();
                                }
                                catch (IOException e) {
                                    throw new DeviceException(17,
                                                              e);
                                }
                            }
                        }

                    }, now);
                }
            }
            else {
                // Any other error code restarts through the Scheduler service with a 3000 ms
                // pause; without that service no restart happens.
                SchedulerService service = (SchedulerService) ServiceManager
                        .getGlobal().getService("Scheduler");
                if (service != null) {
                    // Skips scheduling while an earlier restart task is neither done nor
                    // cancelled, so a burst of errors yields a single restart.
                    if (restartTask != null && !restartTask.isDone()
                            && !restartTask.isCancelled()) {
                        log.info("A restart task is already running.");
                    }
                    else {
                        restartTask = service.scheduleTask(new SchedulerServiceCallback() {

                            @Override
                            public String getName() {
                                return "Device.Restart.Task";
                            }

                            @Override
                            public boolean callback() {
                                restart(3000);
                                return true;
                            }

                        }, 0, TimeUnit.MILLISECONDS);
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Shuts the device down, sleeps wait ms and starts it again; failures in either step are
     * posted to status and reported to the monitor. An interrupt during the sleep abandons the
     * restart without starting.
     */
    private void restart(long wait) {
        try {
            log.error("Device["
                              + device.getID()
                              + "] error detected in asynch mode. Resetting operation mode...");
            device.shutdown(true);
        }
        catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e
                    .getClass().getName();
            log.error("Device[" + device.getID()
                              + "] error shutting down device. Error message: "
                              + msg);
            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
            AdvanNetUtil.getStatus().addMessage(AdvanNetUtil
                    .createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device,
                                   "Unknown error (" + msg
                                           + ") at device: "
                                           + device.getID(), e), 0);
            DeviceManager.getGlobal().getMonitor().notifyComError(device);
        }

        try {
            log.error("Device["
                              + device.getID()
                              + "] waiting for " + wait + " ms before restart device.");
            Thread.sleep(wait);
            device.start();
        }
        catch (InterruptedException e) {
            log.warn("InterruptedException caught. Ignoring device restart.", e);
        }
        catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e
                    .getClass().getName();
            log.error("Device["
                              + device.getID()
                              + "] error starting again device. Error message: "
                              + msg);
            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
            AdvanNetUtil.getStatus().addMessage(AdvanNetUtil
                    .createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device,
                                   "Unknown error (" + msg
                                           + ") at device: "
                                           + device.getID(), e), 0);
            DeviceManager.getGlobal().getMonitor().notifyComError(device);
        }
    }

    /**
     * Key format is uniqueId.antenna, so antenna 2 gives "<uniqueId>.2"; getCacheKey builds the
     * same form from a hex EPC string.
     */
    protected String getTagIdCacheKey(TagDataX tag) {
        return TagUtil.getUniqueId(tag.getEPC().toHexString()) + "."
                + tag.getAntenna();
    }

    protected String getCacheKey(String epc, int antenna) {
        return TagUtil.getUniqueId(epc) + "." + antenna;
    }

    public DeviceCalibrator getCalibratorById(String id) {
        return device.getCalibrator(id);
    }

    @Override
    public Object getParameter(String key) {
        return parameters.get(key);
    }

    public void setParameter(String key, Object obj) {
        parameters.put(key, obj);
    }

    /**
     * Brings the mode online in a fixed order: connect, calibration, embedded tag op, reader IP
     * fix, mode-change event, then registration as a real-time consumer of the tag data engine and
     * startTimeNanos. Connection, parameter and GPO errors are printed or logged and do not stop
     * the start.
     */
    @Override
    public void start() throws DeviceException {
        printActionsAndEvents();
        try {
            device.connect();
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            log.info("Device[" + device.getID() + "] RF operation starting "
                             + "with mode: " + toString() + " EPCgen2 Session: "
                             + device.getParameter(ReaderParam.GEN2_SESSION)
                             + ", target: "
                             + device.getParameter(ReaderParam.GEN2_TARGET));
        }
        catch (ParamException e1) {
            e1.printStackTrace();
        }

        hidService = (ADPYService) ServiceManager.getGlobal()
                .getService("USBHIDService");

        // The listener is created once from the DEVICE_EVENT_LISTENER factory alias and kept
        // across restarts.
        if (deviceEventListener == null) {
            deviceEventListener = (DeviceEventListener) ClassFactoryManager
                    .getGlobal().getInstance("DEVICE_EVENT_LISTENER");
        }

        if (GPO_ALWAYS_ON > 0) {
            try {
                device.getMCU().getGPIOManagement()
                        .setGPO(GPO_ALWAYS_ON, true);
                log.info("Device[" + device.getID()
                                 + "] enabling GPO line: "
                                 + GPO_ALWAYS_ON);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Calibration runs before the embedded op is loaded and before this mode is registered for
        // reads.
        applyStartUpCalibration();
        loadEmbeddedOp();

        try {
            if ("0.0.0.0".equals(device.getReader().getIP())) {
                device.getReader().setIP(device.getRFReaderIP());
            }
        }
        catch (Exception e) {
            log.error("Device["
                              + device.getID()
                              + "] Error starting reader: " + device.getReader().getIP());
        }

        // Announces the new read mode with no previous mode; the event is queued asynchronously
        // with EventUtil.RUNTIME_ASYNCH_MAX_5.
        DeviceInfoEvent die = AdvanNetManager.getGlobal().getEventManagement()
                .createEvent(DeviceInfoEvent.class,
                             DeviceEvent.EventType.DEVICE_READMODE_CHANGE);
        die.setDeviceId(device.getID());
        die.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus()
                                  .getID());
        die.setOldReadMode(null);
        die.setNewReadMode(getMode());
        AdvanNetManager.getGlobal().getEventManagement().queueEvent(die,
                                                                    EventUtil.RUNTIME_ASYNCH_MAX_5);

        // From here on, reads that onRead publishes to the engine can be handed to process.
        AdvanNetManager.getGlobal().getTagDataEngine()
                .addRealTimeConsumer(this);

        loadEmbeddedOp();

        startTimeNanos = System.nanoTime();
    }

    /**
     * Configures what extra memory the reader returns with each tag: a ReadDataOp on tagOpBank, or
     * else the TID settings. Bit values become 16-bit words by integer division, so tagOpOffset 32
     * and tagOpLength 48 give word offset 2 and 3 words.
     */
    protected void loadEmbeddedOp() {
        RFIDReader reader = device.getReader();
        // rp tracks which parameter is being set, so the error message names the one that failed.
        ReaderParam rp = null;
        try {
            if (tagOpBank != null) {
                ReadDataOp op = new ReadDataOp(tagOpBank,
                                               tagOpOffset / 16,
                                               tagOpLength / 16,
                                               TagUtil.getIntFromPassword(tagOpPassHex));
                rp = ReaderParam.TAG_OP;
                reader.setParameter(rp, op);
                rp = ReaderParam.TAG_ID;
                reader.setParameter(rp, false);
            }
            else {
                rp = ReaderParam.TAG_OP;
                reader.setParameter(rp, null);
                rp = ReaderParam.TAG_ID_OFFSET;
                reader.setParameter(ReaderParam.TAG_ID_OFFSET, TIDOffset);
                rp = ReaderParam.TAG_ID_LENGTH;
                reader.setParameter(ReaderParam.TAG_ID_LENGTH, TIDLength);
                rp = ReaderParam.TAG_ID;
                reader.setParameter(ReaderParam.TAG_ID, enableTID);
            }
        }
        catch (Exception e) {
            // Failures are reported at most once per 600000 ms (ten minutes) for this class, and
            // the start continues.
            if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName()
                    + "_TID_ERROR", 600000)) {
                String msg = "Device[" + device.getID() + "] error setting "
                        + rp + " parameter: " + e.getMessage();
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil
                        .createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR, device,
                                       msg, e), true, 10000);
            }
        }
    }

    /**
     * True only when startUpCalibrators names a calibrator the device knows; callback uses this to
     * skip refreshes.
     */
    protected boolean haveCalibrators() {
        if (!ObjectHelper.isVoid(startUpCalibrators)) {
            DeviceCalibrator cal = device
                    .getCalibrator(startUpCalibrators);
            if (cal != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets every device calibrator, then runs the configured startup calibrator unless a
     * calibration context is already active for the device. disablePostProcessing is true for this
     * device ID from before CalibratorContextExecute.start until that call returns. If it ran and
     * calibratorsRefreshPeriod is positive, the calibrator becomes cal and a cron entry repeats
     * the refresh; otherwise cal is cleared and the entry removed.
     */
    protected void applyStartUpCalibration() {
        boolean calibratorsApplied = false;
        for (String id : device.getCalibratorsIds()) {
            DeviceCalibrator dc = device.getCalibrator(id);
            if (dc != null) {
                dc.reset();
            }
        }
        if (!ObjectHelper.isVoid(startUpCalibrators)) {
            if (CalibratorContextUtil.hasContext(device)) {
                log.info("Device[" + device.getID()
                                 + "] calibration already running...");
            }
            else {
                try {
                    disablePostProcessing.put(device.getID(), true);
                    new CalibratorContextExecute(device) {

                        @SuppressWarnings("unchecked")
                        @Override
                        protected Object run(Object param) {
                            DeviceCalibrator cal = device
                                    .getCalibrator(startUpCalibrators);

                            if (cal == null) {
                                log.warn("Device["
                                                 + device.getID()
                                                 + "] unknown calibrator: " + startUpCalibrators);
                                return null;
                            }

                            try {
                                cal.reset();
                                CalibrationResult ret = cal
                                        .calibrate(device, null);
                                log.info("Device["
                                                 + device.getID()
                                                 + "] calibrator[" + startUpCalibrators + "]"
                                                 + " applied successfuly: "
                                                 + ret);

                                // For the StrayTagsRemover calibrator, the size of its EPC_LIST
                                // result is logged when the list is non-empty.
                                if ("StrayTagsRemover"
                                        .equals(startUpCalibrators)) {
                                    Collection<String> c = (Collection<String>) ret
                                            .get("EPC_LIST");
                                    if (c != null && c.size() > 0) {
                                        log.info(new StringBuilder("Device[")
                                                         .append(device.getID())
                                                         .append("] calibrator[")
                                                         .append("StrayTagsRemover")
                                                         .append("] ")
                                                         .append(c.size())
                                                         .append(" EPC detected.")
                                                         .toString());
                                    }
                                }
                            }
                            catch (Exception e) {
                                log.error("Device["
                                                  + device.getID()
                                                  + "] error calibrating["
                                                  + startUpCalibrators + "]: "
                                                  + e.getMessage());
                                if (log.isDebugEnabled()) {
                                    log.error("", e);
                                }
                            }

                            return null;
                        }

                    }.start();
                }
                finally {
                    disablePostProcessing.put(device.getID(), false);
                }
                calibratorsApplied = true;
            }
        }
        if (calibratorsApplied && calibratorsRefreshPeriod > 0) {
            // The cast requires the startup calibrator to be a StrayTagsCalibrator;
            // CronUtil.minutesToSpec turns the period in minutes into a cron spec whose target is
            // this mode's callback.
            cal = (StrayTagsCalibrator) device
                    .getCalibrator(startUpCalibrators);
            if (cronHandler != null) {
                CronManager.getGlobal().removeSpecification(cronHandler);
            }
            cronHandler = CronManager.getGlobal().addSpecification(CronUtil
                    .minutesToSpec(calibratorsRefreshPeriod), this);
        }
        else {
            cal = null;
            if (cronHandler != null) {
                CronManager.getGlobal().removeSpecification(cronHandler);
            }
        }
    }

    /**
     * Resets the device's running cron first, even when the mode is not running. A running mode
     * clears running, which ends readFromReader's antenna loop, resets the event listener, waits
     * up to 4000 ms if an operation is in progress, stops the reader and unregisters from the tag
     * data engine.
     */
    @Override
    public synchronized void stop() {
        ControllerManager.getDeviceInstance().resetRunningCron(device, false);

        if (!running) {
            if (log.isDebugEnabled()) {
                log.debug("stop() Controller not running...");
            }
            running = false;
            return;
        }

        running = false;
        if (deviceEventListener != null) {
            deviceEventListener.reset();
        }

        if (inProgress) {
            log.info("Device["
                             + device.getID()
                             + "] Stopping RF operations. Waiting for operations in progress...");
            // wait releases this monitor while it waits, so another thread can enter and notify
            // before the 4 s are up.
            synchronized (this) {
                try {
                    this.wait(4000);
                }
                catch (InterruptedException e) {
                    log.warn("stop() Interrupted exception. Shutting down readers...");
                }
            }
        }

        log.info("Device["
                         + device.getID()
                         + "] Stopping reader...");
        if (device.getReader() != null) {
            try {
                stopReader(device.getReader());
            }
            catch (Exception e) {
                log.error("stop() Error cleaning up reader "
                                  + device.getReader().getIP() + "::"
                                  + device.getReader().getModel());
                if (log.isDebugEnabled()) {
                    log.error("", e);
                }
            }
        }

        AdvanNetManager.getGlobal().getTagDataEngine()
                .removeRealTimeConsumer(this);
        log.info("Device["
                         + device.getID()
                         + "] RF operation stopped.");
    }

    /**
     * Shuts down the trigger and the reader. Refused while RF operation is
     * running.
     * 
     * @return false if RF operation is still running
     */
    @Override
    public synchronized boolean shutdown() {
        if (running) {
            log.info("Device["
                             + device.getID()
                             + "] before shutting down, stop RF operations.");
            return false;
        }

        if (getTrigger() != null) {
            log.info("Device["
                             + device.getID()
                             + "] Shutting down triggers...");
            getTrigger().shutdown();
        }

        log.info("Device["
                         + device.getID()
                         + "] Shutting down reader...");
        // Reader errors are logged with their cause, and shutdown still returns true.
        if (device.getReader() != null) {
            try {
                shutdownReader(device.getReader());
            }
            catch (Exception e) {
                log.error("Device["
                                  + device.getID()
                                  + "] Error shutting down reader "
                                  + device.getReader().getIP() + "::"
                                  + device.getReader().getModel(), e);
            }
        }
        return true;
    }

    /**
     * Initialises the reader unless the mode is running; an init failure is logged and rethrown to
     * the caller.
     */
    @Override
    public synchronized void connect() throws Exception {
        if (running) {
            return;
        }

        log.info("Device["
                         + device.getID()
                         + "] Connecting to reader...");

        if (device.getReader() != null) {
            try {
                device.getReader().init();
            }
            catch (Exception e) {
                log.error("Device["
                                  + device.getID()
                                  + "] Error connecting to reader "
                                  + device.getReader().getIP() + "::"
                                  + device.getReader().getModel()
                                  + " Error: " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.error("", e);
                }
                throw e;
            }
        }
    }

    /**
     * Closing the reader is the whole shutdown step here; subclasses can override it.
     */
    public void shutdownReader(RFIDReader reader) throws Exception {
        reader.close();
    }

    /**
     * Applies the given params and the antenna's own read time and power, polls once into the
     * shared readToListList, then appends copies of the tags acceptsTag passes, with
     * filterMaskOffset - 32 as EPC offset. Returns how many were appended: 5 polled and 3 accepted
     * returns 3 even when list already held 10.
     */
    protected int readToList(RFIDReader reader,
                             Map<ReaderParam, Object> params, Antenna am,
                             List<TagDataX> list) throws Exception {
        if (params != null) {
            for (ReaderParam p : params.keySet()) {
                reader.setParameter(p, params.get(p));
            }
        }

        // A read time of -1 or a missing conf keeps the reader's current read time; a null power
        // likewise keeps the current power.
        if (am.getConf() != null && am.getConf().getReadTime() != -1) {
            reader.setParameter(ReaderParam.INV_READ_TIME,
                                am.getConf().getReadTime());
        }
        if (am.getConf() != null && am.getConf().getPower() != null) {
            reader.setParameter(ReaderParam.RF_READ_POWER,
                                am.getConf().getPower());
        }
        readToListList.clear();
        reader.poll(readToListList);

        int before = list.size();
        int n = readToListList.size();
        for (int i = 0; i < n; i++) {
            if (acceptsTag(readToListList.get(i), filterMaskOffset - 32)) {
                // Copies are stored because readToListList is cleared and refilled on the next
                // call.
                list.add(readToListList.get(i).copy());
            }
        }

        return list.size() - before;
    }

    /**
     * Scratch list reused by readToList on every poll; its contents are only valid until the next
     * poll.
     */
    protected List<TagDataX> readToListList = new ArrayList<TagDataX>();

    protected void readFromReader(RFIDReader reader, List<TagDataX> list)
            throws Exception {
        readFromReader(reader, list, null);
    }

    /**
     * Polls each configured antenna in turn, holding the reader's lock for each poll and restoring
     * the power read before the loop, since readToList may set a per-antenna power. Each antenna's
     * new tags are filtered against the stray-tag calibrator and the optional filter, with read
     * events raised for those kept. Afterwards locations are resolved when useLocation is on and
     * processAfterPoll runs; an IOException closes the reader and is rethrown.
     */
    protected void readFromReader(RFIDReader reader, List<TagDataX> list,
                                  TagXFilter filter) throws Exception {
        int reads = 0;
        try {
            List<Antenna> confs = device.getAntennas();
            BigDecimal power = (BigDecimal) reader
                    .getParameter(ReaderParam.RF_READ_POWER);
            for (Antenna ac : confs) {
                if (!running) {
                    break;
                }

                Map<ReaderParam, Object> params = getParamsForAntennaConfig(ac,
                                                                            reader);

                int n;
                synchronized (reader) {
                    n = readToList(reader, params, ac, list);
                }
                reader.setParameter(ReaderParam.RF_READ_POWER, power);

                // Only the slice this antenna added is scanned: with 10 tags before and n = 3,
                // indices 10..12 are checked. A removal shifts the next tag into index i, so i
                // stays put and endIndex shrinks by one.
                int startIndex = list.size() - n;
                int endIndex = list.size();
                for (int i = startIndex; i < endIndex;) {
                    TagDataX tag = list.get(i);
                    if ((cal != null && cal.containsTag(tag))
                            || (filter != null && !filter.accepts(tag))) {
                        list.remove(i);
                        n--;
                        endIndex--;
                    }
                    else {
                        generateReadEvents(tag);
                        i++;
                    }
                }

                reads += n;
                // The debug count covers unique EPCs in the whole list so far, not only this
                // antenna's reads.
                if (debug) {
                    Set<String> s = new HashSet<String>();
                    for (TagDataX tag : list) {
                        s.add(tag.getEPC().toHexString());
                    }
                    log.info("Incremental raw reads: antenna["
                                     + ac.getReaderPort() + ","
                                     + ac.getMuxPort() + ","
                                     + ac.getMuxPort2() + "]: " + n
                                     + " non unique tags read. Unique tags: "
                                     + s.size());
                    if (verbose) {
                        log.info("Incremental raw reads: " + s);
                    }
                }
            }
            if (debug) {
                log.info("Raw reads: all antennas (non aggregated and non unique):" + reads);
            }
            if (useLocation) {
                if (useAdvanTrack200Location) {
                    addLocationAdvanTrack200(list);
                }
                else {
                    addLocation(list);
                }
            }
            processAfterPoll(list);
        }
        catch (IOException e) {
            reader.close();
            throw e;
        }
    }

    /**
     * Hook run on the filtered list after each poll; empty here.
     */
    protected void processAfterPoll(List<TagDataX> list) {

    }

    /**
     * Groups the poll's reads by EPC, ignoring antenna, and for each tag picks the read with the
     * highest readCount^READ_WEIGHT × 10^(POWER_WEIGHT × RSSI / 10). With both weights 1, count 4
     * at -60 scores 4 × 10^-6 and count 1 at -50 scores 10^-5, so the second wins. The winning
     * antenna's location, if it has one, goes into the global LocationStorage, which is cleared
     * first, so only this poll's results remain.
     */
    @SuppressWarnings("unchecked")
    private void addLocation(List<TagDataX> list) {
        // map is a field reused across polls; clearing it drops the previous poll's groups.
        map.clear();
        for (TagDataX tag : list) {
            List<TagDataX> l = map.get(tag);
            if (l == null) {
                l = new ArrayList<TagDataX>();
                map.put(tag, l);
            }
            l.add(tag);
        }
        if (verbose) {
            log.info("addLocation() Map (unique) size: "
                             + map.size());
            final StringBuilder sb = new StringBuilder();
            map.forEach((ByteLong2ObjectHashMap.EntryConsumer<List<TagDataX>>) (a,
                    b, v) -> {
                sb.append(HexStringX.printHex(a)).append(',');
            });
            log.info("addLocation() Map tags: " + sb);
        }

        LocationStorage storage = AdvanNetManager.getGlobal()
                .getLocStorage();
        storage.clear();
        map.forEach((Consumer<List<TagDataX>>) tags -> {
            // The shared sb collects the verbose per-read trace for one tag group at a time.
            sb.setLength(0);
            int candidate = -1;
            double meanPower = Double.NEGATIVE_INFINITY;
            BasicExtendedLocation bel = null;
            // Extended location records every read's score, with log normalization enabled.
            if (useExtendedLocation) {
                bel = new BasicExtendedLocation(tags.get(0).getEPC()
                        .createByteArray(), true);
            }
            // Compute value according to the formula RC^(READ_WEIGHT) *
            // 10^(POWER_WEIGHT*RSSI / 10)
            for (int i = 0; i < tags.size(); i++) {
                TagDataX tag = tags.get(i);
                int readCount = tag.getReadCount();
                int rssi = tag.getRssi();
                double tmp = Math.pow(readCount, READ_WEIGHT)
                        * Math
                                .pow(10, rssi * POWER_WEIGHT
                                             / 10);
                // The strict comparison keeps the first read when two scores tie.
                if (tmp > meanPower) {
                    candidate = i;
                    meanPower = tmp;
                }
                if (useExtendedLocation) {
                    bel.setValue(tag, (float)tmp);
                }
                if (verbose) {
                    sb.append("(antenna:"
                                      + tag.getAntenna() + ","
                                      + tag.getMux1() + ","
                                      + tag.getMux2() + ". rssi: "
                                      + tag.getRssi() + ",rc:"
                                      + tag.getReadCount()).append(':')
                            .append(tmp).append(')').append(',');
                }
            }

            // No read beats negative infinity only when every score is NaN; the first read is then
            // used.
            if (candidate == -1) {
                candidate = 0;
            }

            if (verbose) {
                log.info("["
                                 + tags.get(candidate).getEPC()
                                         .toHexString() + "] "
                                 + sb.toString() + " Location antenna: "
                                 + tags.get(candidate).getAntenna() + ","
                                 + tags.get(candidate).getMux1() + ","
                                 + tags.get(candidate).getMux2());
            }

            TagDataX resolved = tags.get(candidate);
            Antenna a = AntennaUtil.getAntenna(device,
                                               resolved.getAntenna(),
                                               resolved.getMux1(),
                                               resolved.getMux2());
            if (a != null) {
                if (a.getLocation() != null) {
                    Location loc = a.getLocation();
                    storage.addLocation(resolved, loc);
                }
            }
            if (useExtendedLocation) {
                bel.locationIndex = bel
                        .getAntennaIndex(
                                         tags.get(candidate).getAntenna(),
                                         tags.get(candidate).getMux1(),
                                         tags.get(candidate).getMux2());
                storage.addExtendedLocation(resolved, bel);
            }
        });
    }

    /**
     * Resolves each EPC's location from the weight grids instead of a single best read. Each read
     * adds to a 4×4 grid for its reader port: value = rssi + 100 + 3 × (readCount - 1), and every
     * cell whose weight in ADTR_WEIGHTS[mux1-1][mux2-1] is positive gains value + weight. The
     * highest cell across all four ports gives the port, mux1 and mux2 of the resolved antenna.
     */
    @SuppressWarnings("unchecked")
    private void addLocationAdvanTrack200(List<TagDataX> list) {
        map.clear();
        for (TagDataX tag : list) {
            List<TagDataX> l = map.get(tag);
            if (l == null) {
                l = new ArrayList<TagDataX>();
                map.put(tag, l);
            }
            l.add(tag);
        }
        if (verbose) {
            log.info("addLocation() Map (unique) size: "
                             + map.size());
            final StringBuilder sb = new StringBuilder();
            map.forEach((ByteLong2ObjectHashMap.EntryConsumer<List<TagDataX>>) (a,
                    b, v) -> {
                sb.append(HexStringX.printHex(a)).append(',');
            });
            log.info("addLocation() Map tags: " + sb);
        }

        LocationStorage storage = AdvanNetManager.getGlobal()
                .getLocStorage();
        storage.clear();

        int[][] sum = new int[4][4];

        for (int i = 0; i < ADTR_WEIGHTS.length; i++) {
            for (int j = 0; j < ADTR_WEIGHTS[0].length; j++) {
                int[][] weights = ADTR_WEIGHTS[i][j];
                for (int k = 0; k < weights.length; k++) {
                    for (int l = 0; l < weights[0].length; l++) {
                        sum[k][l] += weights[k][l];
                    }
                }
            }
        }

        System.out.println("SUM");
        for (int k = 0; k < sum.length; k++) {
            for (int l = 0; l < sum[0].length; l++) {
                System.out.print(sum[k][l] + ",");
            }
            System.out.println();
        }

        // Allocated once per call and zeroed again for each tag group below.
        int[][][] cells = new int[4][4][4];
        map.forEach((Consumer<List<TagDataX>>) tags -> {
            sb.setLength(0);
            BasicExtendedLocation bel = null;
            if (useExtendedLocation) {
                bel = new BasicExtendedLocation(tags.get(0).getEPC()
                        .createByteArray(), false);
            }
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[0].length; j++) {
                    for (int k = 0; k < cells[0][0].length; k++) {
                        cells[i][j][k] = 0;
                    }
                }
            }
            for (int i = 0; i < tags.size(); i++) {
                TagDataX tag = tags.get(i);
                int port = tag.getAntenna();
                int mux1 = tag.getMux1();
                int mux2 = tag.getMux2();
                int readCount = tag.getReadCount();
                int rssi = tag.getRssi();
                // For example, rssi -70 and readCount 3 give 30 + 6 = 36, and a cell weight of 30
                // then adds 66. Port, mux1 and mux2 must each be 1..4, because they index the
                // arrays directly.
                int value = rssi + 100 + (readCount - 1) * 3;
                int[][] antennaCells = cells[port - 1];
                int[][] weights = ADTR_WEIGHTS[mux1 - 1][mux2 - 1];
                int factor = 1;
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 4; k++) {
                        if (weights[j][k] > 0) {
                            antennaCells[j][k] += (value + weights[j][k])
                                    * factor;
                        }
                    }
                }

                if (useExtendedLocation) {
                    bel.setValue(tag, value);
                }
            }
            // Scans port by port, then row, then column; the strict comparison keeps the first
            // maximum, so when every cell is 0 antenna 1,1,1 is chosen.
            int portCandidate = 0;
            int mux1Candidate = 0;
            int mux2Candidate = 0;
            int val = Integer.MIN_VALUE;
            for (int i = 0; i < 4; i++) {
                int[][] antennaCells = cells[i];
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 4; k++) {
                        if (antennaCells[j][k] > val) {
                            val = antennaCells[j][k];
                            portCandidate = i + 1;
                            mux1Candidate = j + 1;
                            mux2Candidate = k + 1;
                        }
                    }
                }
            }

            System.out.println("Resolved: " + portCandidate
                                       + "," + mux1Candidate + ","
                                       + mux2Candidate + ":" + val);

            Antenna a = AntennaUtil.getAntenna(device,
                                               portCandidate, mux1Candidate,
                                               mux2Candidate);
            if (a != null) {
                if (a.getLocation() != null) {
                    Location loc = a.getLocation();
                    // The location is stored against the group's first read; extended location
                    // here uses linear normalization.
                    storage.addLocation(tags.get(0), loc);
                }
            }

            if (useExtendedLocation) {
                bel.locationIndex = bel
                        .getAntennaIndex(
                                         portCandidate, mux1Candidate,
                                         mux2Candidate);
                storage.addExtendedLocation(tags.get(0), bel);
            }

        });
    }

    /**
     * Debug dump to standard output of one read's value and factor and the four per-port grids.
     */
    private void printCells(int value, int factor, TagDataX tag,
            int[][][] cells) {
        System.out.println(tag + " Value:" + value + " Factor: " + factor);
        for (int i = 0; i < 4; i++) {
            System.out.println("Antenna " + (i + 1));
            int[][] antennaCells = cells[i];
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    System.out.print(antennaCells[j][k] + ",");
                }
                System.out.println();
            }
        }
    }

    /**
     * Clears tags and fills it with a fresh poll of all antennas; the options set is not
     * consulted.
     */
    @Override
    public void readAllX(List<TagDataX> tags, Set<DeviceController.ReadOptions> options)
            throws Exception {
        tags.clear();
        readFromReader(device.getReader(), tags);
    }

    protected void initReader(RFIDReader reader) throws ParamException {
    }

    /**
     * Builds a context that inventories every distinct reader port of the device at once with the
     * given mux ports; the port array follows the HashSet's order.
     */
    protected Map<ReaderParam, Object> getReadContext(Device d, int mux,
            int mux2) {
        List<Antenna> antennas = d.getAntennas();

        Set<Integer> s = new HashSet<Integer>();
        Iterator<Antenna> it = antennas.iterator();
        while (it.hasNext()) {
            Antenna a = it.next();
            if (s.contains(a.getReaderPort())) {
                continue;
            }
            s.add(a.getReaderPort());
        }

        Map<ReaderParam, Object> params = new HashMap<ReaderParam, Object>();
        params.put(ReaderParam.INV_ANTENNAS, s.toArray(new Integer[s.size()]));
        params.put(ReaderParam.TAG_OP_MUX1, mux);
        params.put(ReaderParam.TAG_OP_MUX2, mux2);

        return params;
    }

    /**
     * Per-antenna context: the single reader port plus its two mux ports, applied by readToList
     * before each poll.
     */
    protected Map<ReaderParam, Object> getParamsForAntennaConfig(Antenna ac,
                                                                 RFIDReader reader) {
        Map<ReaderParam, Object> params = new HashMap<ReaderParam, Object>();
        params.put(ReaderParam.INV_ANTENNAS, new int[] { ac.getReaderPort() });
        params.put(ReaderParam.TAG_OP_MUX1, ac.getMuxPort());
        params.put(ReaderParam.TAG_OP_MUX2, ac.getMuxPort2());
        return params;
    }

    /**
     * Stores the device and its ASCII ID bytes for onRead. The GPI trigger receives the device
     * only when both are of the ADRD_M4_100 kind. Parameter errors are logged and leave
     * disableTrigger unchanged.
     */
    @Override
    public void setDevice(Device device) {
        this.device = device;
        this.deviceByteArray = device.getID().getBytes(StringUtil.US_ASCII_CHARSET);
        if (this.trigger instanceof ADRD_M4_100_GPITrigger
                && device instanceof ADRD_M4_100) {
            ((ADRD_M4_100_GPITrigger) this.trigger)
                    .setDevice((ADRD_M4_100) device);
        }

        try {
            disableTrigger = ObjectHelper
                    .figureOutBoolean((Boolean) device
                                              .getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_DISABLEONFAIL),
                                      true);
        }
        catch (ParamException e) {
            log.error("ParamException retrieving trigger configuration: "
                              + e.getMessage(), e);
        }
        catch (Exception e) {
            log.error("Error retrieving trigger configuration: "
                              + e.getMessage(), e);
        }
        isSeries150orHigher = CodeUtil.isTechSeriesWithPlatform(device.getSpec());
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public RFIDOperationMode getMode() {
        return mode;
    }

    @Override
    public RFIDOperationMode getEffectiveMode() {
        return getMode();
    }

    /**
     * Two separate caches: the String form checks tagCache, and the TagDataX form checks
     * tagCacheX, which generateReadEvents and updateCache use.
     */
    protected boolean isInTagCache(String id) {
        return (tagCache.get(id) != null);
    }

    protected boolean isInTagCache(TagDataX tag) {
        return tagCacheX.contains(tag);
    }

    /**
     * Both static caches are cleared under the tagCache lock, so every read mode sees them
     * emptied.
     */
    protected void cleanCache() {
        synchronized (tagCache) {
            tagCache.clear();
            allTagCacheCyclic.clear();
        }
    }

    /**
     * Does nothing when read events are off or the tag is still in tagCacheX, that is, was
     * processed within cacheEventTTL. Otherwise the device event listener gets the tag, and when
     * the HID service exists and is enabled a TAG_READ event carrying the tag is sent to it.
     */
    protected void generateReadEvents(TagDataX tag) {
        if (!generateReadEvents || tagCacheX.contains(tag)) {
            return;
        }

        deviceEventListener.process(tag);

        if (hidService != null && !hidService.isDisabled()) {
            TagEventX tEvent = AdvanNetManager.getGlobal().getEventManagement()
                    .createEvent(TagEventX.class,
                                 DeviceEvent.EventType.TAG_READ);
            tEvent.setDeviceId(device.getID());
            tEvent.setTagDataX(tag);
            hidService.notify(tEvent);
        }
    }

    /**
     * The TTL is passed in nanoseconds: cacheEventTTL 1000 ms becomes 1,000,000,000 ns. process
     * calls this after raising events, so the next read of the same tag within that time raises
     * none.
     */
    protected void updateCache(TagDataX tag) {
        tagCacheX.addIfAbsent(tag, cacheEventTTL * 1000000L);
    }

    /**
     * All reads the engine holds, with unique EPCs; -1 is passed as the period.
     */
    public void readAllCached(List<TagDataX> tags) {
        readAllFromCache(tags, false, -1, true);
    }

    protected void readAllFromCache(List<TagDataX> tags, boolean cleanBuffer,
                                    int timePeriodMs, boolean uniqueEPCs) {
        readPeriodFromCacheX(tags, cleanBuffer, timePeriodMs, uniqueEPCs);
    }

    /**
     * Appends to tags the engine's reads for the last periodMs; tags is not cleared first. With
     * uniqueEPCs, the first read of each EPC wins whatever its antenna, since the set ignores
     * antenna; stray tags are dropped. Timing is measured only in debug mode.
     */
    protected void readPeriodFromCacheX(List<TagDataX> tags,
                                        boolean cleanBuffer, int periodMs,
                                        boolean uniqueEPCs) {
        long now = -1;
        if (debug) {
            now = System.currentTimeMillis();
        }

        List<TagDataX> reads = AdvanNetManager.getGlobal().getTagDataEngine()
                .getEntriesByPeriod(periodMs);
        TagDataXHashSet epcs = new TagDataXHashSet.Builder().doUseAntenna(false)
                .withInitialCapacity(256).build();
        for (TagDataX tag : reads) {
            if (!uniqueEPCs
                    || epcs.add(tag)) {
                if (cal == null
                        || !cal.containsTag(tag)) {
                    tags.add(tag);
                }
            }
        }

        if (debug) {
            long now2 = System.currentTimeMillis();
            log.info("Device["
                             + device.getID()
                             + "] readallX[" + (now2 - now) + " ms]: "
                             + tags.size() + " (without aggregation " + reads.size() + ")");
        }
    }

    /**
     * Same as readPeriodFromCacheX, but starts from an absolute time startMs instead of a period.
     */
    protected void readAllFromCacheX(List<TagDataX> tags, boolean cleanBuffer,
                                     long startMs, boolean uniqueEPCs) {
        long now = -1;
        if (debug) {
            now = System.currentTimeMillis();
        }

        List<TagDataX> reads = AdvanNetManager.getGlobal().getTagDataEngine()
                .getEntriesSinceTime(startMs);
        TagDataXHashSet epcs = new TagDataXHashSet.Builder().doUseAntenna(false)
                .withInitialCapacity(256).build();
        for (TagDataX tag : reads) {
            if (!uniqueEPCs
                    || epcs.add(tag)) {
                if (cal == null
                        || !cal.containsTag(tag)) {
                    tags.add(tag);
                }
            }
        }

        if (debug) {
            long now2 = System.currentTimeMillis();
            log.info("Device["
                             + device.getID()
                             + "] readallX[" + (now2 - now) + " ms]: "
                             + tags.size() + " (without aggregation " + reads.size() + ")");
        }
    }

    /**
     * Returns the bytes of filterMaskHex, converting only when the hex text differs from the last
     * one converted. It returns null in multi-mask mode without a hardware mask, or when
     * filterMaskHex is null. A conversion error is logged at most hourly, and the previous bytes,
     * null at first, are returned.
     */
    protected byte[] getFilterMask() {
        if (isThereHwMultiMask || (filterMaskHex != null && !useMultiMask)) {
            if (!filterMaskHex.equals(currentFilterMask)) {
                try {
                    currentFilterMaskByte = HexStringX
                            .getArrayFromHexString(filterMaskHex);
                    currentFilterMask = filterMaskHex;
                }
                catch (Exception e) {
                    int hash = this.getClass().getName().hashCode()
                            + filterMaskHex != null ? filterMaskHex.hashCode()
                            : 3;
                    if (LogUtil.shouldLogWithTimeFrequency(hash, 3600000)) {
                        log.error("Error converting hex string value "
                                + filterMaskHex + " to hex.");
                    }
                }
            }
            return currentFilterMaskByte;
        }
        return null;
    }

    /**
     * Hardware filtering applies with a JSON hwmask, or in single-mask mode when the mask
     * converts, the bit length is positive and swFilterOnly is off.
     */
    protected boolean getApplyEPCGen2Filter() {
        return isThereHwMultiMask
                || (!useMultiMask && getFilterMask() != null
                        && filterMaskBitLength > 0 && !swFilterOnly);
    }

    /**
     * Checks that the hex mask holds at least {@code length} bits. A mask
     * starting with the JSON header is parsed as a multi mask instead.
     */
    protected void verify(int length, String hexMask, boolean sw) {
        // A JSON definition replaces the hex check entirely; parseJSONMask throws on bad input.
        if (ObjectHelper.isNotVoid(filterMaskHex) && filterMaskHex.startsWith(JSON_FILTER_HEADER)) {
            String json = filterMaskHex.substring(JSON_FILTER_HEADER.length());
            parseJSONMask(json);
            return;
        }
        // Both cases require the cleaned hex to cover length bits: length 20 needs at least 5 hex
        // chars, so "ABCD" (16 bits) throws MASKLENGTH_AND_MASK_MISMATCH, while length 0 skips the
        // check.
        if (getApplyEPCGen2Filter() && !swFilterOnly && length % 8 != 0) {
            if (length > 0) {
                String cleanHex = HexStringX.cleanHex(hexMask);
                if (cleanHex == null || cleanHex.length() * 4 < length) {
                    throw new RuntimeException(
                            "MASKLENGTH_AND_MASK_MISMATCH mask is "
                                    + ((cleanHex == null) ? 0 : cleanHex
                                            .length())
                                    + " hex chars. Length is "
                                    + length
                                    + " bits");
                }
            }
        }
        else {
            if (length > 0) {
                String cleanHex = HexStringX.cleanHex(hexMask);
                if (cleanHex == null || cleanHex.length() * 4 < length) {
                    throw new RuntimeException(
                            "MASKLENGTH_AND_MASK_MISMATCH mask is "
                                    + ((cleanHex == null) ? 0 : cleanHex
                                            .length())
                                    + " hex chars. Length is "
                                    + length
                                    + " bits");
                }
            }
        }
    }

    /**
     * Pushes the mask to the reader as an EPC-bank Gen2 filter at bit pointer filterMaskOffset, or
     * clears GEN2_FILTER when hardware filtering does not apply or the mask is missing.
     */
    protected void applyEPCGen2Filter(RFIDReader reader) throws ParamException {
        if (getApplyEPCGen2Filter()) {
            EpcGen2Configuration.Filter filter = new EpcGen2Configuration.Filter();
            filter.active = true;
            filter.bank = EpcGen2.BANK.EPC;
            filter.pointer = filterMaskOffset;
            filter.maskLength = filterMaskBitLength;
            filter.mask = getFilterMask();
            if (filter.mask != null && filter.maskLength > 0) {
                reader.setParameter(ReaderParam.GEN2_FILTER, filter);
            }
            else {
                reader.setParameter(ReaderParam.GEN2_FILTER, null);
            }
        }
        else {
            reader.setParameter(ReaderParam.GEN2_FILTER, null);
        }
    }

    /**
     * Public entry point: an exception is printed and the tag is rejected.
     */
    @Override
    public boolean acceptsTag(TagDataX tag) {
        try {
            return acceptsTag(tag, (filterMaskOffset - 32));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * In multi-mask mode a tag passes if any software mask matches its EPC bits or any regex
     * matches the hex EPC; with neither defined every tag is rejected. In single-mask mode the hex
     * mask at epcOffset over filterMaskBitLength bits, or a regex, decides. Errors are posted to
     * status as ADVANNET_CONF_PROBLEM and the tag is rejected.
     */
    protected boolean acceptsTag(TagDataX tag, int epcOffset) throws Exception {
        try {
            if (useMultiMask) {
                if (masks.size() == 0 && regexes.size() == 0) {
                    return false;
                }
                for (MaskAndOffset m : masks) {
                    // Each mask's hex is converted to bytes again on every call.
                    if (TagUtil.acceptsBitsX(tag, HexStringX
                            .getArrayFromHexString(m.mask), m.epcOffset,
                            m.bitLength)) {
                        return true;
                    }
                }
                return TagUtil.acceptsEPC(tag.getEPC().toHexString(), regexes);
            }
            return TagUtil.acceptsBitsX(tag, getFilterMask(), epcOffset,
                                        filterMaskBitLength, allowExtendedEPCFilter)
                    || TagUtil.acceptsEPC(tag.getEPC().toHexString(), regexes);
        }
        catch (Exception e) {
            AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil
                    .createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, e.getMessage(), e),
                                                                       true,
                                                                       60000);
        }
        return false;
    }

    /**
     * Returns id + "." + zone ID when exactly one zone contains the antenna; a zone without a
     * device ID matches that antenna on any device, one with an ID only on this device. With no
     * zones or no match the plain id is returned.
     */
    protected String getEPCAndZoneId(String id, int readerPort, int mux1,
                                     int mux2) {
        if (zones != null && zones.size() > 0) {
            Collection<VirtualZone> tagZones = new ArrayList<VirtualZone>();
            for (VirtualZone zone : zones) {
                if (ObjectHelper.isVoid(zone.getDeviceId())) {
                    if (zone.containsAntenna(readerPort, mux1, mux2)) {
                        tagZones.add(zone);
                    }
                }
                else {
                    if (zone.containsAntenna(device.getID(), readerPort,
                                             mux1, mux2)) {
                        tagZones.add(zone);
                    }
                }
            }
            // More than one zone is ambiguous: a warning is logged at most once per 36000000 ms
            // (ten hours) and the plain id is returned.
            if (tagZones != null && tagZones.size() > 1) {
                if (LogUtil.shouldLogWithTimeFrequency(this.getClass()
                        .getName()
                        + "TZONE", 3600000 * 10)) {
                    log.warn("Tag[" + id
                            + "] represents more than one zone: " + tagZones);
                }
            }
            else if (tagZones != null && tagZones.size() == 1) {
                return id + "."
                        + tagZones.iterator().next().getId();
            }
        }
        return id;
    }

    /**
     * Reverses getEPCAndZoneId by splitting with StringUtil's first-part helpers; a key without
     * '.' yields the key and null.
     */
    protected String[] parseEPCAndZoneId(String key) {
        if (key.indexOf('.') == -1) {
            return new String[] { key, null };
        }
        else {
            return new String[] { StringUtil.getFirstPart(key, "."),
                                  StringUtil.truncateFirstPart(key, ".") };
        }
    }

    @Override
    public Map toXMap() {
        Map m = new LinkedHashMap();
        XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil
                .getJavaClassnameAlias(this.getClass().getName()));
        XMLMarshallableUtil.setEnum(m, "name", mode);
        XMLMarshallableUtil.setBoolean(m, "useFastSearch", useFastSearch, true);
        XMLMarshallableUtil.setBoolean(m, "swFilterOnly", swFilterOnly);
        XMLMarshallableUtil.setBoolean(m, "swFilterBlock", swFilterBlock);
        if (isThereHwMultiMask) {
            XMLMarshallableUtil.setString(m, "filterMaskHex", jsonConfig);
            XMLMarshallableUtil.setInt(m, "filterMaskOffset", 32);
            XMLMarshallableUtil.setInt(m, "filterMaskBitLength", 0);
        }
        else {
            XMLMarshallableUtil.setString(m, "filterMaskHex", filterMaskHex);
            XMLMarshallableUtil.setInt(m, "filterMaskOffset", filterMaskOffset);
            XMLMarshallableUtil.setInt(m, "filterMaskBitLength",
                                       filterMaskBitLength);
        }
        XMLMarshallableUtil.setBoolean(m, "allowExtendedEPCFilter",
                                       allowExtendedEPCFilter);
        XMLMarshallableUtil.setString(m, "startUpCalibrators",
                                      startUpCalibrators);
        XMLMarshallableUtil.setInt(m, "calibratorsRefreshPeriod",
                                   calibratorsRefreshPeriod);
        XMLMarshallableUtil.setLong(m, "cacheSelfCleaning", cacheSelfCleaning);
        XMLMarshallableUtil.setInt(m, "cacheEventTTL", cacheEventTTL);

        if (readerParams.size() > 0) {
            try {
                Map mm = ParamUtil.toNiceXML(ReaderParam.class, readerParams);
                m.put("readerParams", mm);
            }
            catch (ParamException e) {
                e.printStackTrace();
            }
        }

        XMLMarshallableUtil.setBoolean(m, "enableTID", enableTID);
        XMLMarshallableUtil.setInt(m, "TIDLength", TIDLength);
        XMLMarshallableUtil.setInt(m, "TIDOffset", TIDOffset);
        XMLMarshallableUtil.setBoolean(m, "useFastID", useFastID);
        XMLMarshallableUtil.setInt(m, "epcLength", epcLength);
        XMLMarshallableUtil.setBoolean(m, "useTagDirection", useTagDirection);
        XMLMarshallableUtil.setBoolean(m, "alwaysStart", alwaysStart);
        XMLMarshallableUtil.setBoolean(m, "onlyMute", onlyMute);
        XMLMarshallableUtil.setString(m, "offIntervals", offIntervalsJSON);
        XMLMarshallableUtil.setBoolean(m, "generateReadEvents",
                                       generateReadEvents);
        XMLMarshallableUtil.setBoolean(m, "useLocation", useLocation);
        XMLMarshallableUtil.setEnum(m, "tagOpBank", tagOpBank);
        XMLMarshallableUtil.setInt(m, "tagOpOffset", tagOpOffset);
        XMLMarshallableUtil.setInt(m, "tagOpLength", tagOpLength);
        XMLMarshallableUtil.setString(m, "tagOpPassHex", tagOpPassHex);

        return m;
    }

    /**
     * Rebuilds settings from a map. Absent keys take defaults, except that onlyMute and
     * useLocation default to true, and bad filter numbers fall back to 32 or 0. Offset and length
     * are read before filterMaskHex because parseJSONMask overwrites them for a hwmask. Any filter
     * on the attached reader is cleared, and an unparsable offIntervals throws
     * CANNOT_PARSE_OFF_INTERVALS.
     */
    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        mode = XMLMarshallableUtil.getEnum(m, "name",
                                                               RFIDOperationMode.class);
        waitPeriodOnError = XMLMarshallableUtil.getLong(m, "waitPeriodOnError",
                                                        20000);
        eventWindow = XMLMarshallableUtil.getLong(m, "eventWindow", 3000);
        useFastSearch = XMLMarshallableUtil
                .getBoolean(m, "useFastSearch", false);

        // 32 bit offset is to skip CRC-16 and PC word from EPC Gen2
        if (m.containsKey("filterMaskOffset")) {
            try {
                this.filterMaskOffset = XMLMarshallableUtil
                        .getInt(m, "filterMaskOffset");
            }
            catch (NumberFormatException e) {
                log.info("Invalid filterMaskOffset value: "
                                 + m.get("filterMaskOffset")
                                 + " Using default value 32 (bits)");
                this.filterMaskOffset = 32;
            }
        }
        else {
            this.filterMaskOffset = 32;
        }
        swFilterOnly = XMLMarshallableUtil.getBoolean(m, "swFilterOnly", false);
        swFilterBlock = XMLMarshallableUtil
                .getBoolean(m, "swFilterBlock", false);
        if (m.containsKey("filterMaskByteLength")) {
            try {
                this.filterMaskBitLength = XMLMarshallableUtil
                        .getInt(m, "filterMaskByteLength") * 8;
            }
            catch (NumberFormatException e) {
                log.info("Invalid filterMaskByteLength value: "
                                 + m.get("filterMaskByteLength")
                                 + " Using default value 0");
                this.filterMaskBitLength = 0;
            }
        }
        else {
            try {
                this.filterMaskBitLength = XMLMarshallableUtil.getInt(m,
                                                                      "filterMaskBitLength",
                                                                      0);
            }
            catch (NumberFormatException e) {
                log.info("Invalid filterMaskBitLength value: "
                                 + m.get("filterMaskBitLength")
                                 + " Using default value 0");
                this.filterMaskBitLength = 0;
            }
        }
        filterMaskHex = XMLMarshallableUtil.getString(m, "filterMaskHex");
        // Resetting the cached mask forces getFilterMask to convert filterMaskHex again.
        currentFilterMask = "";
        currentFilterMaskByte = null;
        isThereHwMultiMask = false;
        if (ObjectHelper.isNotVoid(filterMaskHex) && filterMaskHex.startsWith(JSON_FILTER_HEADER)) {
            useMultiMask = true;
            this.parseJSONMask(filterMaskHex.substring(JSON_FILTER_HEADER.length()));
        }
        else {
            useMultiMask = false;
            masks.clear();
            verify(filterMaskBitLength, filterMaskHex, swFilterOnly);
        }
        allowExtendedEPCFilter = XMLMarshallableUtil.getBoolean(m,
                "allowExtendedEPCFilter", false);
        if (device != null) {
            try {
                device.getReader().setParameter(ReaderParam.GEN2_FILTER, null);
            }
            catch (ParamException e) {
                e.printStackTrace();
            }
        }

        startUpCalibrators = XMLMarshallableUtil.getString(m,
                                                           "startUpCalibrators");
        calibratorsRefreshPeriod = XMLMarshallableUtil
                .getInt(m, "calibratorsRefreshPeriod", 86400000);
        cacheSelfCleaning = XMLMarshallableUtil
                .getLong(m, "cacheSelfCleaning", 20000);
        if (m.containsKey("enableTID")) {
            this.enableTID = XMLMarshallableUtil
                    .getBoolean(m, "enableTID", false);
        }
        else {
            this.enableTID = false;
        }
        this.TIDLength = XMLMarshallableUtil.getInt(m, "TIDLength", 48);
        this.TIDOffset = XMLMarshallableUtil.getInt(m, "TIDOffset", 32);

        if (m.containsKey("useFastID")) {
            this.useFastID = XMLMarshallableUtil.getBoolean(m, "useFastID",
                                                            false);
        }
        else {
            this.useFastID = false;
        }
        this.epcLength = XMLMarshallableUtil.getInt(m, "epcLength", 96);
        if (m.containsKey("useTagDirection")) {
            this.useTagDirection = XMLMarshallableUtil.getBoolean(m,
                                                                  "useTagDirection",
                                                                  false);
        }
        else {
            this.useTagDirection = false;
        }

        if (m.containsKey("alwaysStart")) {
            this.alwaysStart = XMLMarshallableUtil.getBoolean(m, "alwaysStart",
                                                              false);
        }
        else {
            this.alwaysStart = false;
        }

        if (m.containsKey("onlyMute")) {
            this.onlyMute = XMLMarshallableUtil
                    .getBoolean(m, "onlyMute", false);
        }
        else {
            this.onlyMute = true;
        }

        try {
            offIntervalsJSON = XMLMarshallableUtil.getString(m, "offIntervals");
            if (ObjectHelper.isNotVoid(offIntervalsJSON)) {
                offIntervals = DayIntervals.fromJSON(offIntervalsJSON
                        .toCharArray());
                if (offPeriodCallback == null) {
                    offPeriodCallback = new OffPeriodCallback();
                }
                if (offCronSpec == null) {
                    offCronSpec = CronManager.getGlobal()
                            .addSpecification("* * * * *", offPeriodCallback);
                }
            }
            else {
                offIntervals = null;
                CronManager.getGlobal().removeSpecification(offCronSpec);
                offCronSpec = null;
            }
        }
        catch (Exception e) {
            log.error("Error parsing off intervals: " + offIntervalsJSON, e);
            throw new RuntimeException("CANNOT_PARSE_OFF_INTERVALS: "
                                               + e.getMessage());
        }

        this.cacheEventTTL = (XMLMarshallableUtil
                .getInt(m, "cacheEventTTL", DEF_CACHE_EVENT_TTL));
        // Values 1..49 are taken as seconds: 5 becomes 5000 ms, while 50 and above stay
        // milliseconds.
        if (cacheEventTTL > 0 && cacheEventTTL < 50) {
            cacheEventTTL *= 1000;
        }

        this.tagOpBank = XMLMarshallableUtil.getEnum(m, "tagOpBank",
                                                                    EpcGen2.BANK.class);
        this.tagOpOffset = XMLMarshallableUtil.getInt(m, "tagOpOffset", 0);
        this.tagOpLength = XMLMarshallableUtil.getInt(m, "tagOpLength", 48);
        this.tagOpPassHex = XMLMarshallableUtil
                .getString(m, "tagOpPassHex", "");

        if (m.containsKey("generateReadEvents")) {
            this.generateReadEvents = XMLMarshallableUtil.getBoolean(m, "generateReadEvents", false);
        }
        else {
            this.generateReadEvents = false;
        }
        if (m.containsKey("useLocation")) {
            this.useLocation = XMLMarshallableUtil
                    .getBoolean(m, "useLocation", false);
        }
        else {
            this.useLocation = true;
        }
    }

    public void addHiddenAttribute(String att) {

    }

    public void addHiddenAttributes(Collection<String> atts) {

    }

    /**
     * Format is mode[filter:offset,bitLength,hex].
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(getMode().toString());
        sb.append("[");
        sb.append("filter:" + filterMaskOffset + ","
                          + filterMaskBitLength + "," + filterMaskHex);
        sb.append("]");
        return sb.toString();
    }

    public ReadTrigger getTrigger() {
        return trigger;
    }

    @Override
    public void setTrigger(ReadTrigger trigger) {
        this.trigger = trigger;
    }

    public Object getReaderParam(ReaderParam param) {
        return readerParams.get(param);
    }

    public Collection<ReaderParam> getReaderParams() {
        return readerParams.keySet();
    }

    public void putReaderParam(ReaderParam p, Object value) {
        readerParams.put(p, value);
    }

    /**
     * Checks a write mask: maskLength may not exceed 4 bits per hex char, and outside the EPC bank
     * the offset must be a multiple of 16 bits and the hex a multiple of 4 chars. Offset 24 on
     * another bank, or mask "ABC", therefore throws; a void mask or a non-positive length skips
     * every check.
     */
    protected void verifyWriteOp(EpcGen2.BANK bank, int bitOffset, int maskLength,
                                 String hexMask) {
        if (!ObjectHelper.isVoid(hexMask) && maskLength > 0) {
            if (maskLength > hexMask.length() * 4) {
                throw new RuntimeException("MASKLENGTH_AND_MASK_MISMATCH mask is "
                        + hexMask.length()
                        + " hex chars. Length is "
                        + maskLength
                        + " bits");
            }
            if (!EpcGen2.BANK.EPC.equals(bank)) {
                if (MathUtil.modulus(bitOffset, 16L) != 0) {
                    throw new RuntimeException("BANK_OFFSET_MISMATCH offset must be a word (16 bits) multiple");
                }
                if (MathUtil.modulus(hexMask.length(), 4L) != 0) {
                    throw new RuntimeException("MASK_MISMATCH mask must be a word (4 hex) multiple");
                }
            }
        }
    }

    /**
     * An explicitly set spec map or Spec overrides the one derived from toXMap.
     */
    private Map paramSpecMap;
    private Spec paramSpec;

    /**
     * Converts the spec map when no Spec was set.
     */
    public Spec getParamSpec() {
        return paramSpec != null ? paramSpec : SpecifiableUtil.fomXMap(getParamSpecMap());
    }

    public void setParamSpec(Spec spec) {
        this.paramSpec = spec;
    }

    /**
     * The definition given to this mode or, without one, the mode's own: each parameter that
     * toXMap writes, its value as default, typed by the value's class (INTEGER, BOOLEAN...).
     */
    public Map getParamSpecMap() {
        if (paramSpecMap == null) {
            List<Map> params = new ArrayList<Map>();
            Map m = toXMap();
            for (Object key : m.keySet()) {
                Object value = m.get(key);
                // Nested maps such as readerParams are skipped. The derived spec is not stored in
                // paramSpecMap, so it is rebuilt on each call.
                if (!"class".equals(key) && !"name".equals(key) && !(value instanceof Map)) {
                    Map p = new LinkedHashMap();
                    p.put("name", key);
                    p.put("default", value);
                    p.put("typedef", value.getClass().getSimpleName().toUpperCase());
                    params.add(p);
                }
            }
            Map spec = new LinkedHashMap();
            XMLMarshallableUtil.setList(spec, "params", params, "param", true);
            return spec;
        }
        return paramSpecMap;
    }

    public void setParamSpecMap(Map specMap) {
        this.paramSpecMap = specMap;
    }

    /**
     * Creates a new instance of the same class through ClassFactoryManager and configures it by a
     * toXMap/fromXMap round trip. Device, trigger and the spec map are copied directly, and
     * because fromXMap does not read readerParams, each reader param is cloned with
     * RFIDObjectHelper.
     */
    @Override
    public RFIDReadMode copy() {
        RFIDReadModeSupport clone = (RFIDReadModeSupport) ClassFactoryManager
                .getGlobal().getInstance(this.getClass().getName());
        clone.fromXMap(toXMap());
        clone.device = device;
        clone.trigger = trigger;
        clone.startUpCalibrators = startUpCalibrators;
        clone.setParamSpecMap(getParamSpecMap());
        for (ReaderParam p : readerParams.keySet()) {
            clone.readerParams.put(p, RFIDObjectHelper
                    .cloneObject(readerParams.get(p)));
        }
        return clone;
    }

    /**
     * Lets only one calibrator refresh run at a time; a cron tick that arrives during one skips
     * it.
     */
    private Semaphore refreshSem = new Semaphore(1);

    /**
     * Cron target set up by applyStartUpCalibration: when a startup calibrator exists and the mode
     * runs, the device is stopped and started again. A failure in one step is logged and the other
     * still runs; the result is always true.
     */
    @Override
    public boolean callback(CronHandler handler) {
        if (!haveCalibrators() || !running) {
            return true;
        }
        boolean acquired = false;
        try {
            if (refreshSem.tryAcquire()) {
                acquired = true;
                try {
                    device.stop();
                }
                catch (Exception e) {
                    log.error("", e);
                }
                try {
                    device.start();
                }
                catch (Exception e) {
                    log.error("", e);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (acquired) {
                refreshSem.release();
            }
        }
        return true;
    }

    /**
     * Empty when the native GPIO library or its class cannot be loaded; the error is logged.
     */
    protected Optional<LinuxGPIONativeLib> getNativeGPIO() {
        try {
            return Optional.of(LinuxGPIONativeLib.getInstance());
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            log.error("Error["
                              + e.getClass().getName() + "] instatiating native GPIO library: " + e.getMessage());
        }
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    protected TreeNode<RFIDDevice> getAntennaTree() {
        return (TreeNode<RFIDDevice>) DeviceUtil.getCache(device).get(
                                               "ANTENNA_TREE");
    }

    /**
     * Multi-mask state filled by parseJSONMask: the software masks, the regexes, whether
     * multi-mask mode is on, and whether a hwmask was given.
     */
    private Collection<MaskAndOffset> masks = new ArrayList<MaskAndOffset>();
    private List<Pattern> regexes = new ArrayList<Pattern>();
    private boolean useMultiMask = false;
    private boolean isThereHwMultiMask = false;

    /**
     * Accepts a JSON list of entries or one entry. "regex" adds a pattern; "hwmask" sets the
     * single hardware mask, with its EPC offset moved into the bank so hwepcoffset 16 becomes
     * filterMaskOffset 48; otherwise "mask", "epcoffset" and "bitlength" form a software mask. For
     * example, [{"regex":"^E2"},{"mask":"AB","bitlength":8}] yields one regex and one 8-bit mask
     * at offset 0.
     */
    private void parseJSONMask(String json) {
        this.masks.clear();
        this.regexes.clear();
        this.useMultiMask = true;
        try {
            Object obj = JSONUtil.fromJSON(json);
            if (obj instanceof Collection) {
                Collection c = (Collection) obj;
                for (Object tmp : c) {
                    if (tmp instanceof Map) {
                        String regex = (String) (((Map) tmp).get("regex"));
                        String hwmask = (String) (((Map) tmp).get("hwmask"));
                        if (regex != null) {
                            this.regexes.add(Pattern.compile(regex));
                        }
                        else if (hwmask != null) {
                            // A second hwmask in a list throws; the outer catch reports it as
                            // MASK_DEFINITION_ERROR.
                            if (this.isThereHwMultiMask == true) {
                                throw new IllegalArgumentException("There can only be one hwmask per config");
                            }
                            this.filterMaskOffset = 32 + ObjectHelper
                                    .figureOutInteger(((Map) tmp).get("hwepcoffset"), 0, false);
                            this.filterMaskBitLength = ObjectHelper
                                    .figureOutInteger(((Map) tmp).get("hwbitlength"), 0, false);
                            // jsonConfig keeps the "@json=" text so that toXMap can write it back
                            // after filterMaskHex is replaced by the hwmask.
                            this.jsonConfig = this.filterMaskHex;
                            this.filterMaskHex = hwmask;
                            this.isThereHwMultiMask = true;
                        }
                        else {
                            int offset = ObjectHelper.figureOutInteger(((Map) tmp).get("epcoffset"),
                                                                       0, false);
                            int length = ObjectHelper.figureOutInteger(((Map) tmp).get("bitlength"), 0,
                                                                       false);
                            String hex = (String) (((Map) tmp).get("mask"));
                            this.masks.add(new MaskAndOffset(hex, offset, length));
                        }
                    }
                }
            }
            else if (obj instanceof Map) {
                String regex = (String) ((Map) obj).get("regex");
                String hwmask = (String) (((Map) obj).get("hwmask"));
                if (regex != null) {
                    this.regexes.add(Pattern.compile(regex));
                }
                else if (hwmask != null) {
                    this.filterMaskOffset = 32 + ObjectHelper
                            .figureOutInteger(((Map) obj).get("hwepcoffset"), 0, false);
                    this.filterMaskBitLength = ObjectHelper
                            .figureOutInteger(((Map) obj).get("hwbitlength"), 0, false);

                    this.jsonConfig = this.filterMaskHex;
                    this.filterMaskHex = hwmask;
                    this.isThereHwMultiMask = true;
                }
                else {
                    int offset = ObjectHelper.figureOutInteger(((Map) obj).get("epcoffset"), 0,
                                                               false);
                    int length = ObjectHelper.figureOutInteger(((Map) obj).get("bitlength"), 0,
                                                               false);
                    String hex = (String) ((Map) obj).get("mask");
                    this.masks.add(new MaskAndOffset(hex, offset, length));
                }
            }

        }
        catch (PatternSyntaxException syntaxE) {
            // Bad regexes get their own message; every other failure, including MaskAndOffset
            // rejecting its values, becomes MASK_DEFINITION_ERROR.
            throw new RuntimeException("Malformed Regex: " + syntaxE.getMessage());
        }
        catch (Exception e) {
            throw new RuntimeException("MASK_DEFINITION_ERROR. Error converting string value " + json + " to json.");
        }
    }

    private String jsonConfig = null;

    /**
     * Logs each event-to-action mapping configured for the device's current mode; errors are only
     * logged.
     */
    protected void printActionsAndEvents() {
        if (device == null) {
            return;
        }
        try {
            ActuatorConf ac = AdvanNetManager.getGlobal()
                    .getConfRuntime()
                    .getActuatorConf(device, DeviceUtil.getDeviceMode(device));
            if (ac != null) {
                log.info("Device[" + device.getID() + "] Events & Actions");
                for (ActuatorMap am : ac.getActuators()) {
                    log.info("Device["
                                     + device.getID()
                                     + "] Event["
                                     + am.getEventType() + "] Action: "
                                     + am.getAction());
                }
            }
        }
        catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Subclass handler for each processed tag; process and synch also call it with a null tag.
     */
    protected abstract void handleRead(RFIDReader reader, TagDataX data);

    protected long lastReadReceived;

    /**
     * Real-time path for one read: records the arrival time, passes null straight to handleRead,
     * drops tags the stray-tag calibrator holds, raises read events, calls handleRead, then caches
     * the tag and records the processing time. Handler exceptions are printed, and the tag is
     * still cached.
     */
    @Override
    public void process(TagDataX data) {
        lastReadReceived = System.nanoTime();
        if (data == null) {
            handleRead(device.getReader(), null);
            return;
        }
        if (cal != null && cal.containsTag(data)) {
            return;
        }
        try {
            generateReadEvents(data);
            handleRead(device.getReader(), data);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        updateCache(data);
        tagProcessTime.addMeasure(System.nanoTime() - lastReadReceived);
    }

    /**
     * Calls handleRead with no tag, outside the read stream.
     */
    public void synch() {
        handleRead(device.getReader(), null);
    }

    /**
     * EPC-keyed groups reused by both location methods; antenna is left out of the key, so all
     * reads of one tag share a list.
     */
    private TagDataX2ObjectHashMap<List<TagDataX>> map = new TagDataX2ObjectHashMap.Builder<List<TagDataX>>()
            .doUseAntenna(false).build();

    /**
     * Scratch builder for the verbose location trace, shared by both location methods.
     */
    StringBuilder sb = new StringBuilder();

    /**
     * When true, the location methods also store a BasicExtendedLocation per tag.
     */
    protected boolean useExtendedLocation;

    /**
     * Per-EPC record of one value per antenna index, with overall stats and lazily built
     * per-filter stats, used to judge how strongly an antenna saw the tag compared with the
     * others. The constructor flag selects log normalization (addLocation) or linear normalization
     * (addLocationAdvanTrack200).
     */
    protected static class BasicExtendedLocation implements
                                                 LocationDataContainer {

        private Map<Integer, Double> map = new HashMap<>();
        private MeasureStats allStats = MeasureStats.getStats();
        private Map<AntennaFilter, MeasureStats> statsMap = new HashMap<>();
        /**
         * Antenna index of the resolved location, set by the location methods.
         */
        private int locationIndex;
        private byte[] epc;
        private boolean useLogNormalization;

        BasicExtendedLocation(byte[] epc, boolean log) {
            this.epc = epc;
            this.useLogNormalization = log;
        }

        /**
         * NaN when this antenna did not see the tag.
         */
        @Override
        public double getIndicator(int port, int mux1, int mux2) {
            Double f = map.get(getAntennaIndex(port, mux1, mux2));
            return f == null ? Double.NaN : f.doubleValue();
        }

        public double getIndicator(int antennaIndex) {
            Double f = map.get(antennaIndex);
            return f == null ? Double.NaN : f.doubleValue();
        }

        /**
         * A second value for the same antenna replaces the map entry, but both values stay in
         * allStats.
         */
        protected void setValue(TagDataX tag, double data) {
            map.put(getAntennaIndex(tag.getAntenna(), tag.getMux1(),
                                    tag.getMux2()), data);
            allStats.addMeasure(data);
        }

        protected double getNormal(AntennaFilter filter, int port, int mux1,
                int mux2) {
            Double f = map.get(getAntennaIndex(port, mux1, mux2));
            return normalizeLineal(statsMap.get(filter), f);
        }

        protected double getNormal(int port, int mux1, int mux2) {
            Double f = map.get(getAntennaIndex(port, mux1, mux2));
            return normalizeLineal(allStats, f);
        }

        protected double getNormalLog(AntennaFilter filter, int port, int mux1,
                int mux2) {
            Double f = map.get(getAntennaIndex(port, mux1, mux2));
            return normalizeLog(statsMap.get(filter), f);
        }

        protected double getNormalLog(int port, int mux1, int mux2) {
            Double f = map.get(getAntennaIndex(port, mux1, mux2));
            return normalizeLog(allStats, f);
        }

        @Override
        public MeasureStats getStatistics() {
            return allStats;
        }

        /**
         * Built on first request from the values whose antennas the filter contains, then cached
         * per filter; a null filter throws.
         */
        public MeasureStats getStatistics(AntennaFilter zone) {
            if (zone == null) {
                throw new IllegalArgumentException();
            }
            MeasureStats stats = statsMap.get(zone);
            if (stats == null) {
                stats = MeasureStats.getStats();
                for (int index : map.keySet()) {
                    if (zone.containsAntenna(getPort(index), getMux1(index),
                                             getMux2(index))) {
                        double value = map.get(index).doubleValue();
                        stats.addMeasure(value);
                    }
                }
                statsMap.put(zone, stats);
            }
            return stats;
        }

        /**
         * Decides whether an antenna's value is within percentage of the best. Percentage is
         * clamped to 0..100; a missing value gives false and 0 accepts any read. The tag is in
         * range when its location antenna lies in the filter, or this antenna holds the filter's
         * maximum that also equals the overall maximum. Otherwise 100 gives false, and an antenna
         * inside the filter passes when its normalized value reaches percentage: linear min 20,
         * max 60, value 50 gives 75, so 70 passes and 80 fails.
         */
        @Override
        public boolean isAntennaInrange(int port, int mux1, int mux2,
                AntennaFilter filter, int percentage) {
            if (percentage < 0) {
                percentage = 0;
            }
            if (percentage > 100) {
                percentage = 100;
            }
            Double antennaValue = getIndicator(port, mux1, mux2);
            if (antennaValue == null || antennaValue.isNaN()) {
                return false;
            }
            if (percentage == 0) {
                // Antenna was on epc path
                return true;
            }
            boolean isInInterestArea = filter.containsAntenna(getPort(locationIndex),
                                                              getMux1(locationIndex),
                                                              getMux2(locationIndex));
            // Is the location antenna inside the filter?
            if (isInInterestArea) {
                return true;
            }
            else {
                MeasureStats interestStats = getStatistics(filter);
                if (interestStats.getSamples() > 0
                        && allStats.getMax() == interestStats.getMax()
                        && antennaValue.doubleValue() == interestStats.getMax()) {
                    return true;
                }
                if (percentage == 100) {
                    if (locationIndex <= 0 || !isInInterestArea) {
                        return false;
                    }
                }
                // Checks min/max against percentage
                isInInterestArea = filter.containsAntenna(port, mux1, mux2);
                if (isInInterestArea
                        && allStats.getSamples() > 0
                        ) {
                    double normalizedValue = normalize(allStats, antennaValue);
                    // Values above 100 are mirrored: 110 passes while percentage is at most 90.
                    if (normalizedValue > 100) {
                        return normalizedValue <= 200 - percentage;
                    }
                    return normalizedValue >= percentage;
                }
                return false;
            }
        }

        private double normalize(MeasureStats stats, double locationValue) {
            return useLogNormalization ? normalizeLog(stats, locationValue)
                    : normalizeLineal(stats, locationValue);
        }

        /**
         * With one sample the result is the distance below max as a percentage, 100 at max;
         * otherwise min maps to 0 and max to 100.
         */
        private double normalizeLineal(MeasureStats stats, double locationValue) {
            if (stats.getSamples() == 1) {
                return 100d - (stats.getMax() - locationValue)
                        / stats.getMax() * 100;
            }
            return (locationValue - stats.getMin())
                    / (stats.getMax() - stats.getMin())
                    * 100;
        }

        /**
         * Values are converted to 10·log10 before scaling: min 1e-7, max 1e-5 and value 1e-6 give
         * -70, -50 and -60, hence 50; values at or below min give 0.
         */
        private double normalizeLog(MeasureStats stats, double locationValue) {
            double val = 10 * Math.log10(locationValue);
            double max = 10 * Math.log10(stats.getMax());
            if (stats.getSamples() == 1) {
                return 100d - (max - val) / max * 100;
            }
            double min = 10 * Math.log10(stats.getMin());
            if (val <= min) {
                return 0;
            }
            return (val - min) / (max - min) * 100;
        }

        public boolean isAntennaInrange(int antennaIndex, AntennaFilter filter,
                int percentage) {
            return isAntennaInrange(getPort(antennaIndex),
                                    getMux1(antennaIndex),
                                    getMux2(antennaIndex), filter, percentage);
        }

        @Override
        public int getLocationAntennaIndex() {
            return locationIndex;
        }

        public byte[] getEPC() {
            return epc;
        }

    }

    /**
     * Reused builders for the doTagStats report: per-mux1 totals, and the "2" set for unique
     * counts.
     */
    private StringBuilder sbMins = new StringBuilder();
    private StringBuilder sbMaxs = new StringBuilder();
    private StringBuilder sbAvg = new StringBuilder();
    private StringBuilder sbDev = new StringBuilder();

    private StringBuilder sbMins2 = new StringBuilder();
    private StringBuilder sbMaxs2 = new StringBuilder();
    private StringBuilder sbAvg2 = new StringBuilder();
    private StringBuilder sbDev2 = new StringBuilder();

    /**
     * Reader callback for each asynchronous read: stamps the device ID bytes and the current GPI
     * state onto the tag and publishes it to the tag data engine. A GPI failure is logged at most
     * once per 600000 ms for this instance, and the read is still published.
     */
    @Override
    public void onRead(RFIDReader reader, TagDataX data) {
        data.setDeviceID(deviceByteArray);
        // Inject the current GPI state into the read
        try {
            builder.setGPI(data, (short)device.getMCU().getGPIOManagement().getGPIState());
        }
        catch (Exception e) {
            if (LogUtil.shouldLogWithTimeFrequency(this.hashCode(), 600000)) {
                log.error("", e);
            }
        }
        AdvanNetManager.getGlobal().getTagDataEngine().publish(data);
    }

    /**
     * Shared TagDataXBuilder, used here only to set the GPI field.
     */
    static TagDataXBuilder builder = new TagDataXBuilder();

    /**
     * Counts total and unique reads per mux1 value 1..4, with the antenna part of the unique key.
     * Once more than TAG_STATS_MILLIS has passed (5000 ms is 5e9 ns), it folds the counts into
     * running min/max/avg/deviation per slot and overall, prints them and resets the period. The
     * first call only starts the clock; mux1 outside 1..4 throws an index error, and onInit must
     * have allocated the arrays.
     */
    private void doTagStats(TagDataX data) {
        long now = System.nanoTime();
        if (statsLastReport == 0) {
            statsLastReport = now;
        }
        int mux1 = data.getMux1();
        statsTotalTags[mux1 - 1]++;

        if (!statsSet.contains(data)) {
            statsUniqueTags[mux1 - 1]++;
            statsSet.add(data);
        }

        if (now - statsLastReport > TAG_STATS_MILLIS * 1000000L) {
            statsLastReport = now;
            int total = 0;
            int totalUniques = 0;

            sbMins.setLength(0);
            sbMins.append('[');
            sbMaxs.setLength(0);
            sbMaxs.append('[');
            sbAvg.setLength(0);
            sbAvg.append('[');
            sbDev.setLength(0);
            sbDev.append('[');

            sbMins2.setLength(0);
            sbMins2.append('[');
            sbMaxs2.setLength(0);
            sbMaxs2.append('[');
            sbAvg2.setLength(0);
            sbAvg2.append('[');
            sbDev2.setLength(0);
            sbDev2.append('[');

            for (int i = 0; i < statsUniqueTags.length; i++) {
                statsTotalPerPeriod[i].addMeasure(statsTotalTags[i]);
                statsUniquePerPeriod[i].addMeasure(statsUniqueTags[i]);

                total += statsTotalTags[i];
                totalUniques += statsUniqueTags[i];

                sbMins.append(((int)statsTotalPerPeriod[i].getMin()));
                sbMins.append(',');
                sbMaxs.append(((int)statsTotalPerPeriod[i].getMax()));
                sbMaxs.append(',');
                sbAvg.append(((int)statsTotalPerPeriod[i].getAvg()));
                sbAvg.append(',');
                sbDev.append(((int)statsTotalPerPeriod[i].getDeviation()));
                sbDev.append(',');

                sbMins2.append(((int)statsUniquePerPeriod[i].getMin()));
                sbMins2.append(',');
                sbMaxs2.append(((int)statsUniquePerPeriod[i].getMax()));
                sbMaxs2.append(',');
                sbAvg2.append(((int)statsUniquePerPeriod[i].getAvg()));
                sbAvg2.append(',');
                sbDev2.append(((int)statsUniquePerPeriod[i].getDeviation()));
                sbDev2.append(',');
            }
            statsATotalPerPeriod.addMeasure(total);
            statsAUniquePerPeriod.addMeasure(totalUniques);

            sbMins.append(']');
            sbMaxs.append(']');
            sbAvg.append(']');
            sbDev.append(']');

            sbMins2.append(']');
            sbMaxs2.append(']');
            sbAvg2.append(']');
            sbDev2.append(']');
            System.out.println("[TAG_STATS] Total[" + total + "]:"
                                       + Arrays.toString(statsTotalTags)
                                       + " Unique[" + totalUniques + "]:"
                                       + Arrays.toString(statsUniqueTags));
            System.out.println("[TAG_STATS] Total[min:"
                                       + statsATotalPerPeriod.getMin()
                                       + ",max:"
                                       + statsATotalPerPeriod.getMax()
                                       + " avg:"
                                       + ((int)statsATotalPerPeriod
                                               .getAvg())
                                       + " dev:"
                                       + ((int)statsATotalPerPeriod
                                               .getDeviation())
                                       + "]:[min:"
                                       + sbMins
                                       + ",max:"
                                       + sbMaxs
                                       + " avg:"
                                       + sbAvg
                                       + " dev:"
                                       + sbDev
                                       + " Uniques[min:"
                                       + statsAUniquePerPeriod.getMin()
                                       + ",max:"
                                       + statsAUniquePerPeriod.getMax()
                                       + " avg:"
                                       + ((int)statsAUniquePerPeriod
                                               .getAvg())
                                       + " dev:"
                                       + ((int)statsAUniquePerPeriod
                                               .getDeviation())
                                       + "]:[min:"
                                       + sbMins2
                                       + ",max:"
                                       + sbMaxs2
                                       + " avg:"
                                       + sbAvg2
                                       + " dev:" + sbDev2);

            Arrays.fill(statsTotalTags, 0);
            Arrays.fill(statsUniqueTags, 0);
            statsSet.clear();
        }
    }

    private byte[] eventKey = new byte[0];

    /**
     * True when the key was not cached yet, meaning the first occurrence within
     * DEF_CACHE_EVENT_TTL; the value is a shared empty array, so only presence matters.
     */
    protected boolean checkAndAddInEventCache(byte[] key) {
        return tagEventCacheX.putIfAbsent(key, eventValue) == null;
    }

    /**
     * Builds the key into the reused eventKey buffer before the check.
     */
    protected boolean checkAndAddInEventCache(TagDataX tag,
                                              DeviceEvent.EventType type) {
        eventKey = getEventKey(tag, type);
        return tagEventCacheX.putIfAbsent(eventKey, eventValue) == null;
    }

    private static final byte[] eventValue = new byte[0];

    /**
     * Queues an EAS alarm event for the tag unless its key (tag and type) is
     * already in the event cache.
     * 
     * @param tag the tag that raised the alarm
     */
    protected void sendEASAlarmEvent(TagDataX tag,
                                     DeviceEvent.EventType type) {
        // If the key of this tag and type is already cached, nothing is queued.
        if (checkAndAddInEventCache(tag, type)) {
            long now = System.currentTimeMillis();
            String epcstring = tag.getEPC().toHexString();
            if (!disableLogs) {
                log.info("Generating simple alarm(" + tag.getTimestamp() + "): "
                                 + epcstring);
            }
            // Per-antenna mode needs a real port; antenna 0 falls back to a single event. All
            // events share the timestamp now and the EPC_EAS alarm type.
            if (GENERATE_ALARMS_PER_ANTENNA
                    && tag.getAntenna() != 0) {
                DeviceMultiEvent me = AdvanNetManager.getGlobal()
                        .getEventManagement().createEvent(DeviceMultiEvent.class,
                                                          DeviceMultiEvent.EventType.MULTI_EVENT);
                me.setDeviceId(device.getDeviceID());
                // The context ID is the multi-event type followed by the port, so port 2 appends
                // "2".
                me.setContextId(me.getType() + "" + tag.getAntenna());

                TagAlarmEvent tEvent = AdvanNetManager.getGlobal()
                        .getEventManagement().createEvent(TagAlarmEvent.class,
                                                          DeviceEvent.EventType.TAG_ALARM);
                tEvent.setEPC(epcstring);
                tEvent.setAntennaPort(tag.getAntenna());
                ((EventBaseSetter) tEvent).setTimeStamp(now);
                tEvent.setDeviceId(device.getDeviceID());
                tEvent.setAlarmType(AlarmEvent.AlarmType.EPC_EAS);

                TagAlarmEvent t2Event = AdvanNetManager.getGlobal()
                        .getEventManagement().createEvent(TagAlarmEvent.class,
                                                          getAlarmEvent(tag.getAntenna()));
                t2Event.setEPC(epcstring);
                t2Event.setAntennaPort(tag.getAntenna());
                ((EventBaseSetter) t2Event).setTimeStamp(now);
                t2Event.setDeviceId(device.getDeviceID());
                t2Event.setAlarmType(AlarmEvent.AlarmType.EPC_EAS);

                me.addEvent(tEvent);
                me.addEvent(t2Event);

                AdvanNetManager.getGlobal().getEventManagement()
                        .queueEvent(me, alarmEventsSpecs);
            }
            else {
                TagAlarmEvent tEvent = AdvanNetManager.getGlobal()
                        .getEventManagement().createEvent(TagAlarmEvent.class,
                                                          DeviceEvent.EventType.TAG_ALARM);
                tEvent.setEPC(epcstring);
                tEvent.setAntennaPort(tag.getAntenna());
                ((EventBaseSetter) tEvent).setTimeStamp(now);
                tEvent.setDeviceId(device.getDeviceID());
                tEvent.setAlarmType(AlarmEvent.AlarmType.EPC_EAS);
                AdvanNetManager.getGlobal().getEventManagement()
                        .queueEvent(tEvent, alarmEventsSpecs);
            }
        }
    }

    /**
     * Key layout: antenna, mux1, mux2, event type ordinal cut to a byte, then the EPC; a 12-byte
     * EPC gives a 16-byte key. The buffer is reallocated only when the EPC length changes, so the
     * returned array is overwritten by the next call.
     */
    private byte[] getEventKey(TagDataX tag, DeviceEvent.EventType type) {
        if (eventKey.length != tag.getEPC().getLength() + 4) {
            eventKey = new byte[tag.getEPC().getLength() + 4];
        }
        eventKey[0] = tag.getAntenna();
        eventKey[1] = tag.getMux1();
        eventKey[2] = tag.getMux2();
        eventKey[3] = (byte)type.ordinal();
        tag.getEPC().toByteArray(eventKey, 4);
        return eventKey;
    }

    /**
     * Layout differs from getEventKey: the EPC comes first, then type, mux2, mux1 and antenna fill
     * the last four bytes, so a 12-byte EPC puts type at index 12 and antenna at 15.
     */
    private byte[] getCacheKey(byte[] epc, int antenna, int mux1, int mux2,
                               DeviceEvent.EventType type) {
        byte[] key = new byte[epc.length + 4];
        System.arraycopy(epc, 0, key, 0, epc.length);
        key[key.length - 1] = (byte)antenna;
        key[key.length - 2] = (byte)mux1;
        key[key.length - 3] = (byte)mux2;
        key[key.length - 4] = (byte)type.ordinal();
        return key;
    }

    @Override
    public boolean isSWFilterEnabled() {
        return swFilterOnly;
    }

    /**
     * Standalone check of the weight grids: each grid is divided by its own maximum and printed
     * with the raw values, then four sample read sets are scored against every grid.
     */
    public static void main(String[] args) {
        try {
            float[][][][] normalWeights = new float[4][4][4][4];
            for (int i = 0; i < ADTR_WEIGHTS.length; i++) {
                for (int j = 0; j < ADTR_WEIGHTS[0].length; j++) {
                    int[][] weights = ADTR_WEIGHTS[i][j];
                    // Maximum of one grid; candidateK and candidatel record where it sits.
                    int max = Integer.MIN_VALUE;
                    int candidateK = 0;
                    int candidatel = 0;
                    for (int k = 0; k < weights.length; k++) {
                        for (int l = 0; l < weights[0].length; l++) {
                            if (weights[k][l] > max) {
                                max = weights[k][l];
                                candidateK = k;
                                candidatel = l;
                            }
                        }
                    }
                    for (int k = 0; k < weights.length; k++) {
                        for (int l = 0; l < weights[0].length; l++) {
                            normalWeights[i][j][k][l] = ((float)weights[k][l])
                                    / max;
                        }
                    }
                }
            }

            for (int i = 0; i < ADTR_WEIGHTS.length; i++) {
                for (int j = 0; j < ADTR_WEIGHTS[0].length; j++) {
                    System.out.println("BEAM[" + (i + 1)
                                               + "," + (j + 1) + "]");
                    float[][] weights = normalWeights[i][j];
                    for (int k = 0; k < weights.length; k++) {
                        for (int l = 0; l < weights[0].length; l++) {
                            System.out.print(weights[k][l] + "("
                                                     + ADTR_WEIGHTS[i][j][k][l] + "),");
                        }
                        System.out.println();
                    }
                    System.out.println();
                    System.out.println();
                }
            }

            // Each row is {mux1, mux2, rssi}.
            float[][] readSetA = {
                                   {
                                          1,
                                          1,
                                          -78 },
                                   {
                                          1,
                                          2,
                                          -77 },
                                   {
                                          2,
                                          2,
                                          -77 },
                                   {
                                           4,
                                           1,
                                           -79 } };
            float[][] readSetB = {
                                   {
                                          1,
                                          1,
                                          -71 },
                                   {
                                          1,
                                          2,
                                          -63 },
                                   {
                                          1,
                                          3,
                                          -66 },
                                   {
                                          2,
                                          1,
                                          -74 },
                                   {
                                          2,
                                          2,
                                          -64 },
                                   {
                                          2,
                                          3,
                                          -64 },
                                   {
                                          2,
                                          2,
                                          -64 },
                                   {
                                          2,
                                          4,
                                          -76 },
                                   {
                                          3,
                                          3,
                                          -74 },
                                   {
                                          2,
                                          2,
                                          -64 },
                                   {
                                          4,
                                          1,
                                          -76 } };
            float[][] readSetC = {
                                   {
                                          1,
                                          3,
                                          -74 },
                                   {
                                          3,
                                          2,
                                          -75 },
                                   {
                                          3,
                                          4,
                                          -78 },
                                   {
                                          4,
                                          1,
                                          -74 },
                                   {
                                          4,
                                          2,
                                          -75 } };
            float[][] readSetD = {
                                   {
                                          1,
                                          1,
                                          -75 },
                                   {
                                          1,
                                          3,
                                          -80 },
                                   {
                                          1,
                                          4,
                                          -74 },
                                   {
                                          2,
                                          1,
                                          -68 },
                                   {
                                          2,
                                          3,
                                          -68 },
                                   {
                                          2,
                                          4,
                                          -64 },
                                   {
                                          3,
                                          1,
                                          -70 },
                                   {
                                          3,
                                          3,
                                          -69 },
                                   {
                                          3,
                                          3,
                                          -74 },
                                   {
                                          3,
                                          4,
                                          -66 } };

            float[][][] readSets = {
                                     readSetA,
                                     readSetB,
                                     readSetC,
                                     readSetD };

            for (int v = 0; v < readSets.length; v++) {
                System.out.println("*********************************************");
                System.out.println("READS["
                                           + v + "]");
                // RSSI is shifted by +100 and divided by the set's largest shifted value: set A's
                // -78, -77, -77, -79 become 22, 23, 23, 21, and then 22/23 ≈ 0.957 and 23/23 =
                // 1.0.
                float max = Float.MIN_VALUE;
                for (int m = 0; m < readSets[v].length; m++) {
                    readSets[v][m][2] = readSets[v][m][2] + 100;
                    if (readSets[v][m][2] > max) {
                        max = readSets[v][m][2];
                    }
                }

                for (int m = 0; m < readSets[v].length; m++) {
                    readSets[v][m][2] = readSets[v][m][2] / max;
                }

                System.out.println("READS");
                // Prints the read set as a 4×4 grid with 0 where no row has that mux pair; for
                // duplicate pairs the first matching row is shown.
                for (int k = 0; k < 4; k++) {
                    for (int l = 0; l < 4; l++) {
                        boolean found = false;
                        for (int m = 0; m < readSets[v].length; m++) {
                            if (k == readSets[v][m][0] - 1
                                    && l == readSets[v][m][1] - 1) {
                                System.out.print(readSets[v][m][2] + ",");
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            System.out.print(0 + ",");
                        }
                    }
                    System.out.println();
                }
                System.out.println();
                System.out.println();

                // Each beam's total sums normalized weight × normalized read over the cells that
                // have reads; duplicate rows each add their share.
                for (int i = 0; i < ADTR_WEIGHTS.length; i++) {
                    for (int j = 0; j < ADTR_WEIGHTS[0].length; j++) {
                        System.out.println("BEAM[" + (i + 1)
                                                   + "," + (j + 1) + "]");
                        float total = 0;
                        float[][] weights = normalWeights[i][j];
                        for (int k = 0; k < weights.length; k++) {
                            for (int l = 0; l < weights[0].length; l++) {

                                for (int m = 0; m < readSets[v].length; m++) {
                                    if (k == readSets[v][m][0] - 1
                                            && l == readSets[v][m][1] - 1) {
                                        total += weights[k][l]
                                                * readSets[v][m][2];
                                    }
                                }

                            }
                        }
                        System.out.println("TOTAL BEAM: " + total);
                        System.out.println();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get RF losses of all defined antennas. Reader operation must be stopped before proceed.
     * 
     * @return map of antenna and respective RF losses.
     * @throws Exception
     */
    public Map<Antenna, Integer> getAntennaLosses() throws Exception {

        if (this.running) {
            throw new RuntimeException(
                    "Please stop reader operation before calling this method");
        }

        Map<Antenna, Integer> m = new LinkedHashMap<Antenna, Integer>();

        RFIDReader reader = device.getReader();
        Reader tm;
        List<TagDataX> l = new ArrayList<TagDataX>();

        // Only the ThingMagic module exposes the loss table; any other reader throws.
        if (reader instanceof ThingMagicOEM) {
            tm = ((ThingMagicOEM) reader).getInternal();
            Integer readTime = (Integer) reader
                    .getParameter(ReaderParam.INV_READ_TIME);
            BigDecimal readPower = (BigDecimal) reader
                    .getParameter(ReaderParam.RF_READ_POWER);

            // Each antenna is polled with read time 10 and power 10, then the
            // "/reader/antenna/returnLoss" table is read; the row for the port is logged and its
            // entry at index 1 stored. The saved read time and power are restored in finally, even
            // after an error.
            try {
                List<Antenna> confs = device.getAntennas();
                reader.setParameter(ReaderParam.INV_READ_TIME, 10);
                reader.setParameter(ReaderParam.RF_READ_POWER, 10);

                for (Antenna ac : confs) {
                    // Refuses to go on if the mode was started during the scan.
                    if (this.running) {
                        throw new RuntimeException(
                            "Please keep reader in stop mode while calling this method");
                    }
                    reader.setParameter(ReaderParam.INV_ANTENNAS,
                                        new int[] { ac.getReaderPort() });
                    reader.setParameter(ReaderParam.TAG_OP_MUX1,
                                        ac.getMuxPort());
                    reader.setParameter(ReaderParam.TAG_OP_MUX2,
                                        ac.getMuxPort2());
                    reader.poll(l);

                    int[][] losses = (int[][]) tm
                            .paramGet("/reader/antenna/returnLoss");
                    m.put(ac, losses[ac.getReaderPort() - 1][1]);
                    System.out.println("Antenna[" + ac + "] Losses: "
                                               + Arrays.toString(
                                                                 losses[ac
                                                                         .getReaderPort() - 1]));
                }
            } finally {
                try {
                    if (readTime != null) {
                        reader.setParameter(ReaderParam.INV_READ_TIME,
                                            readTime);
                    }
                    if (readPower != null) {
                        reader.setParameter(ReaderParam.RF_READ_POWER,
                                            readPower);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new RuntimeException("Invalid reader module: " + reader);
        }
        return m;
    }

    /**
     * Get RF losses of all defined and undefined antennas.
     * Reader operation must be stopped before proceed.
     * 
     * @return map of antenna and respective RF losses.
     * @throws Exception
     */
    public Map<Antenna, Integer> getAllAntennaLosses() throws Exception {
        if (this.running) {
            throw new RuntimeException(
                    "Please stop reader operation before calling this method");
        }
        
        Map<Antenna, Integer> m = new LinkedHashMap<Antenna, Integer>();

        RFIDReader reader = device.getReader();
        Reader tm;
        List<TagDataX> l = new ArrayList<TagDataX>();

        if (reader instanceof ThingMagicOEM) {
            tm = ((ThingMagicOEM) reader).getInternal();
            Integer readTime = (Integer) reader
                    .getParameter(ReaderParam.INV_READ_TIME);
            BigDecimal readPower = (BigDecimal) reader
                    .getParameter(ReaderParam.RF_READ_POWER);

            try {
                reader.setParameter(ReaderParam.INV_READ_TIME, 10);
                reader.setParameter(ReaderParam.RF_READ_POWER, 10);
                // Every port × 16 mux1 × 16 mux2 combination is tried, so 4 ports mean 1024 polls.
                // Keys are new DefaultAntenna objects with an empty ID, and the loss row is
                // indexed by the 0-based port.
                int ports = (Integer) reader
                        .getParameter(ReaderParam.RF_PORT_NUMBER);

                for (int port = 0; port < ports; port++) {
                    for (int mux1 = 0; mux1 < 16; mux1++) {
                        for (int mux2 = 0; mux2 < 16; mux2++) {

                            if (this.running) {
                                throw new RuntimeException(
                                       "Please keep reader in stop mode while calling this method");
                            }
                            reader.setParameter(ReaderParam.INV_ANTENNAS,
                                                new int[] { port + 1 });
                            reader.setParameter(ReaderParam.TAG_OP_MUX1,
                                                mux1 + 1);
                            reader.setParameter(ReaderParam.TAG_OP_MUX2,
                                                mux2 + 1);
                            reader.poll(l);
                            int[][] losses = (int[][]) tm
                                    .paramGet("/reader/antenna/returnLoss");
                            m.put(new DefaultAntenna("", port + 1, mux1 + 1,
                                                     mux2 + 1, 0, null, null),
                                  losses[port][1]);
                            System.out.println("Antenna["
                                    + (port + 1)
                                    + ","
                                    + (mux1 + 1)
                                    + ","
                                    + (mux2 + 1)
                                    + "] Losses: "
                                    + Arrays.toString(
                                         losses[port]));
                        }
                    }
                }
            } finally {
                try {
                    if (readTime != null) {
                        reader.setParameter(ReaderParam.INV_READ_TIME,
                                            readTime);
                    }
                    if (readPower != null) {
                        reader.setParameter(ReaderParam.RF_READ_POWER,
                                            readPower);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new RuntimeException("Invalid reader module: " + reader);
        }
        return m;
    }

    /**
     * Software mask entry; the constructor checks that the hex converts and that offset and bit
     * length lie in 0..4096, throwing otherwise.
     */
    protected static class MaskAndOffset {

        int epcOffset;
        String mask;
        int bitLength;

        MaskAndOffset(String mask, int offset, int bitLength) throws Exception {
            if (mask == null) {
                throw new Exception("Mask can't be null");
            }
            HexStringX.getArrayFromHexString(mask);
            this.mask = mask;
            if (offset <= 4096 && offset >= 0) {
                this.epcOffset = offset;
            }
            else {
                throw new Exception("Offset can't be negative or larger than 4096 bits");
            }
            if (bitLength <= 4096 && bitLength >= 0) {
                this.bitLength = bitLength;
            }
            else {
                throw new Exception("BitLength can't be negative or larger than 4096 bits");
            }
        }
    }

    /**
     * Empty here.
     */
    public void flushBuffers() {

    }

    /**
     * Sums the Counter values of a byte/long keyed map and lists each entry as "[hex]:count,";
     * clear resets both the total and the builder for reuse.
     */
    class AlarmStatsConsumer
                             implements
                             ByteLong2ObjectHashMap.EntryConsumer<Counter> {

        private StringBuilder sb;
        private int total = 0;

        AlarmStatsConsumer(StringBuilder sb) {
            this.sb = sb;
        }

        public void clear() {
            this.total = 0;
            this.sb.setLength(0);
        }

        @Override
        public void accept(byte[] keyPartA, long keyPartB, Counter value) {
            total += value.value;
            sb.append("[" + HexStringX.printHex(keyPartA) + "]:"
                    + value.value).append(',');
        }

    }

    /**
     * Runs every minute. Inside an off interval it mutes the JSON configurator when onlyMute is
     * set, or else stops a running device and notes that it must restart it. Outside one it
     * unmutes, or starts a stopped device when alwaysStart is set or the callback stopped it. With
     * onlyMute, the mute call repeats every minute.
     */
    private class OffPeriodCallback implements CronCallback {

        @Override
        public boolean callback(CronHandler handler) {
            if (offIntervals == null || device == null) {
                return false;
            }
            if (offIntervals.matches(LocalTime.now())) {
                if (onlyMute) {
                    log.info("[OFF_PERIODS] Mutting operation");
                    AdvanNetManager.getGlobal().getConfigurator("JSON")
                            .mute(true);
                }
                else {
                    if (running) {
                        try {
                            log.info("[OFF_PERIODS] Stopping operation");
                            device.stop();
                            shouldRestart = true;
                        }
                        catch (Exception e) {
                            log.error("Error stopping device due to OFF interval: "
                                              + e.getMessage(), e);
                        }
                    }
                }
            }
            else {
                if (onlyMute) {
                    log.info("[OFF_PERIODS] Unmutting operation");
                    AdvanNetManager.getGlobal().getConfigurator("JSON")
                            .mute(false);
                }
                else {
                    if (!running
                            && (alwaysStart || shouldRestart)) {
                        try {
                            log.info("[OFF_PERIODS] Restarting operation");
                            device.start();
                            shouldRestart = false;
                        }
                        catch (Exception e) {
                            log.error("Error restarting device due to OFF interval: "
                                              + e.getMessage(), e);
                        }
                    }
                }
            }
            return false;
        }
    }
}
