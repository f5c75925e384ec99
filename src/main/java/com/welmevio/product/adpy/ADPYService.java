/*
 * Receives tag events, filters and queues them, and sends each tag's EPC as keyboard input through
 * a HID connector. Configuration comes in through onInit or fromXMap, including an optional
 * advanced JSON block, and init applies it: newline bytes, modifier parameters, the event queue,
 * the cron stats hook, the cache and the FTP upload task. notify turns incoming events into
 * TagEventX entries on a time-limited queue and wakes a dispatcher thread. The dispatcher drains
 * the queue through processEvent, which skips recently sent tags, picks which EPC to send, builds
 * units in getSendable and sends them. A successful send can also append a CSV record to an FTP
 * server, and records that cannot be uploaded wait in a bounded retry queue.
 */
package com.welmevio.product.adpy;

import com.welmevio.externmcu.impl.ADRD_60_02_EMCU;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventManager;
import com.welmevio.product.ProductServiceSupport;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.event.TagWriteEvent;
import com.welmevio.spec.event.USBSentEvent;
import com.welmevio.spec.hid.KeyboardLayout;
import com.welmevio.spec.hid.Sendable;
import com.welmevio.spec.hid.Sendable.Modifiers;
import com.welmevio.spec.hid.Sendable.SendableUnit;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.ByeTagMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.GS1Util;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.ProcessorUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.TimeLimitedQueue;
import com.welmevio.util.math.MeasureStats;
import com.welmevio.util.net.FTPBasicClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Registers itself as a cron callback, so callback() logs timing stats on the cronSpec schedule.
 * The sendable, rawSendable, matcher and sb fields are reused on every call, so each getSendable
 * or getFTPData call overwrites what the previous one produced.
 */
public class ADPYService extends ProductServiceSupport implements CronCallback {

    /**
     * Sendable backed by a plain list. getUnits returns that live list, not a copy. toString
     * writes each unit followed by a comma, for example "[a,null],[b,null],".
     */
    private static class DummySendable implements Sendable {

        List<SendableUnit> units = new ArrayList<Sendable.SendableUnit>();

        @Override
        public void clear () {
            units.clear();
        }

        @Override
        public void addUnit (SendableUnit unit) {
            units.add(unit);
        }

        @Override
        public List<SendableUnit> getUnits () {
            return units;
        }
        
        @Override
        public String toString () {
            StringBuilder sb = new StringBuilder();
            for(SendableUnit su : getUnits()) {
                sb.append(su).append(',');
            }
            return sb.toString();
        }
    }

    /**
     * Pairs the text to type with its modifier list. The list may be null, as it is for the
     * newline units added in send and for some translated characters.
     */
    private static class DummySendableUnit implements SendableUnit {

        String text;

        List<Modifiers> modifiers;

        public DummySendableUnit (String text, List<Modifiers> modifiers) {
            this.text = text;
            this.modifiers = modifiers;
        }

        @Override
        public String getText () {
            return text;
        }

        @Override
        public List<Modifiers> getModifiers () {
            return modifiers;
        }
        
        @Override
        public String toString () {
            return "[" + text + "," + modifiers + "]";
        }
    }

    /**
     * One entry of the sendableItems configuration. Its constructors set either a literal text or
     * a symbol, never both, and getSendable checks symbol before text.
     */
    private static class SendDefUnit {

        String text;

        SendableItem symbol;

        List<Modifiers> modifiers;

        public SendDefUnit (String text, List<Modifiers> modifiers) {
            this.text = text;
            this.modifiers = modifiers;
        }

        public SendDefUnit (SendableItem symbol, List<Modifiers> modifiers) {
            this.symbol = symbol;
            this.modifiers = modifiers;
        }
    }

    /**
     * Chooses which EPC sendTagWrite types. NONE also stops notify from queueing that event type.
     * NEW_IF_EXISTS___OLD_IF_DOESNT prefers the new EPC. BOTH sends the old EPC and then the new
     * one.
     */
    public enum SendWriteOptions {
        NONE, OLD_EPC, NEW_EPC, NEW_IF_EXISTS___OLD_IF_DOESNT, BOTH
    }

    public static enum SendableItem {
        EPC, SKU, SKU_SERIAL, URI
    }

    /**
     * Static flag passed to GS1Util.getURI. It starts from global configuration and is overwritten
     * each time parseADConf runs, so every instance sees the value parsed last.
     */
    private static boolean TEMERA_HACK = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.gs1.TEMERA_HACK",
            "com.welmevio.gs1.TEMERA_HACK", false);

    /**
     * Limit on ftpMissedItems. When the size is already above it, the oldest entry is polled
     * before the new one is added, so with 1024 the queue settles at 1025 entries.
     */
    private static int MAX_FTP_QUEUE_SIZE = ConfigurationHelper.getGlobal().getIntX("com.welmevio.hid.FTPQueueSize",
            "com.welmevio.hid.FTPQueueSize", 1024);
    
    /**
     * Defaults that fromXMap uses when an option is absent. onInit passes them as string defaults,
     * but falls back to NONE when the configured string does not resolve to a constant.
     */
    public static final SendWriteOptions WRITE_OPTIONS_DEF = SendWriteOptions.NONE;

    public static final SendWriteOptions PAYMENT_OPTIONS_DEF = SendWriteOptions.OLD_EPC;

    public static final SendWriteOptions RETURN_OPTIONS_DEF = SendWriteOptions.NEW_IF_EXISTS___OLD_IF_DOESNT;

    /**
     * Match the literals used for sendReadOnly (true) and sendRead (false) in onInit and fromXMap.
     */
    public static final boolean READONLY_OPTIONS_DEF = true;

    public static final boolean READ_OPTIONS_DEF = false;

    /**
     * Separator that ProcessorUtil.getDecodedEPC puts between SKU and serial. getSendable splits
     * on it.
     */
    private final static String SERIAL_SEPARATOR = ProcessorUtil.SKU_SERIAL_SEPARATOR;

    /**
     * Records milliseconds spent on events where processEvent returned true. stats2 records the
     * rest, including events skipped as cached duplicates. callback reports both.
     */
    private MeasureStats stats = MeasureStats.getStats();

    private MeasureStats stats2 = MeasureStats.getStats();

    /**
     * Created lazily by start and dropped by stop, so each start after a stop runs a new thread.
     */
    private ADPYEventDispatcher dispatcher = null;

    /**
     * Gates TAG_READ events in notify. sendReadOnly gates TAG_ADPY_READ events.
     */
    private boolean sendRead;

    private SendWriteOptions sendWrite;

    private SendWriteOptions sendPayment;

    private SendWriteOptions sendReturn;

    /**
     * When decoding yields no SKU, the raw hex EPC is sent instead of nothing.
     */
    private boolean processUnencoded;

    private boolean sendReadOnly;

    /**
     * A void value or "none" (any case) makes getSendable send the hex EPC without decoding.
     */
    private String encoding;

    /**
     * Comma-separated decimal byte values, for example "13,10". init turns them into chars, and
     * send appends them after every sendable.
     */
    private String newLineChars;

    private byte[] chars;

    private int interCharDelay;

    /**
     * send only acts when this equals "hid".
     */
    private String connectionMethod;

    private ADPYConnector hidConnector;

    /**
     * onInit and parseADConf clamp it to 8..512. notify drops messages once the queue holds more
     * than three times this value.
     */
    private int maxQueueSize;

    /**
     * Held in milliseconds, while configuration gives seconds (5 becomes 5000).
     */
    private int eventsTTL; // max time an event may wait in the queue

    /**
     * In milliseconds. Used as the cache lifetime of a type:EPC key after a successful send.
     */
    private int tagsTTL; // time during which an already sent tag is not sent again
    
    /**
     * Also serves as the monitor between notify and the dispatcher. notify adds and then calls
     * notify(), the dispatcher waits on it, and stop calls notifyAll().
     */
    private TimeLimitedQueue<TagEventX> queue;

    /**
     * A non-null entry under getKey's key makes processEvent skip the event.
     */
    private ObjectCache<String, String> cache;

    /**
     * When true and the connector reports connected, the USB_SENT event is queued before the HID
     * send rather than after a successful one.
     */
    private boolean beepBeforeSend;

    /**
     * Passed with gtin14ToGtin12 and detectGTIN8 to ProcessorUtil.getDecodedEPC.
     */
    private boolean gtin14ToGtin13;

    private boolean gtin14ToGtin12;
    
    private boolean detectGTIN8;

    /**
     * Comma-separated Modifiers names. init parses them into mods, which are applied to default
     * units and packed into connector parameter 3.
     */
    private String modifiers;

    private List<Modifiers> mods;

    private String cronSpec;

    private CronHandler cronHandler;

    private boolean requiresAdvanPayMode;
    
    //JSON values
    private String sendableItems;

    /**
     * When non-empty, this list replaces getSendable's default output and postRegexp is not
     * applied.
     */
    private List<SendDefUnit> defUnitsList = new ArrayList<ADPYService.SendDefUnit>();

    // other variables. just to avoid memory allocation each time...
    private Sendable sendable = new DummySendable();

    private Sendable rawSendable = new DummySendable();

    //next var is the string definition for the post-processing. XML valued
    private String postRegexp;

    private Pattern postRegexpPattern;

    private Matcher matcher;

    /**
     * Set only by init's catch block. Nothing shown resets it, so afterwards start, stop, notify
     * and processMessage return at once.
     */
    private boolean isInError;

    // advanced JSON configuration
    private String adConf;

    /**
     * Null or US sends text as-is. Other layouts let the add* helpers split out characters that
     * need remapping.
     */
    private KeyboardLayout keyboardCode;

    /**
     * Options from adConf: server, port, username, password, location and separator. parseADConf
     * normalizes location and defaults separator.
     */
    private Map ftpOptions;

    private FTPBasicClient ftpClient = null;

    /**
     * Pairs of remote path and CSV data waiting to be uploaded. The queue is also the lock around
     * reconnect attempts.
     */
    private Queue<String[]> ftpMissedItems = new ConcurrentLinkedQueue<String[]>();

    private ScheduledFuture<?> ftpTask;

    /**
     * System.nanoTime of the last reconnect attempt. Unforced reconnects are limited to one per 60
     * seconds.
     */
    private long lastFTPCheck = 0;
    
    /**
     * Milliseconds the dispatcher sleeps after each successful send. 0 disables the pause.
     */
    private int minTimeBetweenEmulations = 0;

    /**
     * Reads the service configuration into fields. It does not call init; start and fromXMap do
     * that.
     */
    @Override
    public void onInit () {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        sendRead = ch.getBoolean("sendRead", false);
        sendReadOnly = ch.getBoolean("sendReadOnly", true);
        // When the string does not resolve to a constant, the result is null, and the null checks
        // below fall back to NONE rather than the declared defaults.
        sendWrite = EnumUtil.getEnumForString(SendWriteOptions.class,
                ch.getString("sendWrite", WRITE_OPTIONS_DEF.toString()));
        if (sendWrite == null) {
            sendWrite = SendWriteOptions.NONE;
        }
        sendPayment = EnumUtil.getEnumForString(SendWriteOptions.class,
                ch.getString("sendPayment", PAYMENT_OPTIONS_DEF.toString()));
        if (sendPayment == null) {
            sendPayment = SendWriteOptions.NONE;
        }
        sendReturn = EnumUtil.getEnumForString(SendWriteOptions.class,
                ch.getString("sendReturn", RETURN_OPTIONS_DEF.toString()));
        if (sendReturn == null) {
            sendReturn = SendWriteOptions.NONE;
        }
        encoding = ch.getString("encoding");
        gtin14ToGtin13 = ch.getBoolean("gtin14ToGtin13", true);
        gtin14ToGtin12 = ch.getBoolean("gtin14ToGtin12", true);
        detectGTIN8 = ch.getBoolean("detectGTIN8", true);
        processUnencoded = ch.getBoolean("processUnencoded", false);
        beepBeforeSend = ch.getBoolean("beepBeforeSend", true);
        newLineChars = ch.getString("newLineChars", "13,10");
        connectionMethod = ch.getString("connectionMethod");
        // Clamped, so 1000 becomes 512 and 2 becomes 8.
        maxQueueSize = MathUtil.limit(ch.getIntX("maxQueueSize", "com.welmevio.adpy.MaxQueueSize", 64), 8, 512);
        // Seconds to milliseconds; tagsTTL defaults to 8 giving 8000.
        eventsTTL = ch.getInt("eventsTTL", 5) * 1000;
        tagsTTL = ch.getInt("tagsTTL", 8) * 1000;
        hidConnector = (ADPYConnector) ch.getObject("hid");
            cronSpec = ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0,10,20,30,40,50 * * * *");
        modifiers = ch.getString("modifiers", "NONE");
        requiresAdvanPayMode = ch.getBooleanX("requiresAdvanPayMode", "com.welmevio.adpy.RequiresAdvanPayMode", false);
        sendableItems = ch.getString("sendableItems");
        // Clears and rebuilds defUnitsList, so a reconfiguration replaces earlier entries.
        parseSendable(sendableItems, defUnitsList);
        postRegexp = ch.getString("postRegexp");
        minTimeBetweenEmulations = ch.getInt("minTimeBetweenEmulations",0);
        if (ObjectHelper.isNotVoid(postRegexp)) {
            postRegexpPattern = Pattern.compile(postRegexp);
        } else {
            postRegexpPattern = null;
        }
        adConf = ch.getString("adConf");
        if (ObjectHelper.isNotVoid(adConf)) {
            try {
                parseADConf(adConf);
            } catch (Exception e) {
                String msg = "Error parsing Advanced JSON conf: " + adConf;
                log.error(msg, e);
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                AdvanNetUtil.getStatus()
                        .addMessage(
                                AdvanNetUtil.createMessage(
                                        AdvanNetEventType.ADVANNET_CONF_PROBLEM,
                                        "", "Conf Error (" + msg + ")", e),
                                true, 10000);
            }
        }
    }

    /**
     * Applies the advanced JSON map to debug, keyboardCode, the static URI flag, ftpOptions,
     * maxQueueSize and eventsTTL. Errors are logged and posted as a configuration problem status,
     * leaving fields set before the failure in place. The reset branch puts debug, the US layout
     * and the URI flag back to defaults.
     */
    private void parseADConf (String jsonConf) {
        if (ObjectHelper.isNotVoid(adConf)) {
            try {

                Object o = JSONUtil.fromJSON(jsonConf);
                if (o != null) {
                    if (!(o instanceof Map)) {
                        // A top-level value that is not an object is rejected here and reported by
                        // the catch below.
                        throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());
                    }
                    Map m = (Map) o;
                    debug = ObjectHelper.getBoolean("debug", m, false);
                    String tmp = ObjectHelper.getString("keyboardCode", m, null);
                    // An unknown layout name makes valueOf throw, and the catch reports it. An
                    // absent key leaves null, which disables translation.
                    keyboardCode = tmp != null ? KeyboardLayout.valueOf(tmp) : null;
                    TEMERA_HACK = ObjectHelper.getBoolean("uriTemeraPatch", m, false);

                    o = m.get("ftpOptions");
                    if (o instanceof Map) {
                        ftpOptions = (Map) o;
                        // Here "enabled" defaults to true, so an ftpOptions object turns FTP on
                        // unless it says false. Disabled options become null.
                        if (!ObjectHelper.getBoolean("enabled", ftpOptions, true)) {
                            ftpOptions = null;
                        } else {
                            String location = (String) ftpOptions.get("location");
                            // Normalizes so that saveToFTP can add "/TAG_...": "/data/" becomes
                            // "/data", and "/" becomes "", giving remote paths like
                            // "/TAG_<millis>.csv".
                            if (location == null) {
                                location = "/";
                            } else if (location.endsWith("/")) {
                                location = location.substring(0, location.length() - 1);
                            }
                            ftpOptions.put("location", location);
                            if (!ftpOptions.containsKey("separator")) {
                                ftpOptions.put("separator", ";");
                            }
                        }
                    } else {
                        ftpOptions = null;
                    }
                    if (m.containsKey("maxQueueSize")) {
                        // Only present keys override the values from onInit or fromXMap. Both are
                        // clamped, maxQueueSize to 8..512 and eventsTTLSecs to 5..120 seconds, so
                        // 200 gives 120000 ms.
                        maxQueueSize = MathUtil.limit(ObjectHelper.getInt("maxQueueSize", m, 64), 8, 512);
                    }
                    if (m.containsKey("eventsTTLSecs")) {
                        eventsTTL = 1000 * MathUtil.limit(ObjectHelper.getInt("eventsTTLSecs", m, 5), 5, 120);
                    }
                }
            } catch (Exception e) {
                String msg = "Error parsing Advanced JSON conf: " + adConf;
                log.error(msg, e);
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                AdvanNetUtil.getStatus()
                        .addMessage(
                                AdvanNetUtil.createMessage(
                                        AdvanNetEventType.ADVANNET_CONF_PROBLEM,
                                        "", "Conf Error (" + msg + ")", e),
                                true, 10000);
            }
        } else {
            debug = false;
            keyboardCode = KeyboardLayout.US;
            TEMERA_HACK = false;
        }
    }

    /**
     * A void string leaves the list empty, which makes getSendable fall back to its default
     * output. A JSON value that is neither an object nor an array is posted as a configuration
     * problem.
     */
    private void parseSendable (String sendableItems, List<SendDefUnit> defUnitsList) {
        defUnitsList.clear();
        if (ObjectHelper.isNotVoid(sendableItems)) {
            Object json = JSONUtil.fromJSON(sendableItems);

            if (json instanceof Map) {
                Map m = (Map) json;
                addSendableItem(m, defUnitsList);
            } else if (json instanceof List) {
                List<Map> l = (List<Map>) json;
                for (Map m : l) {
                    addSendableItem(m, defUnitsList);
                }
            } else {
                String msg = "Invalid JSON type: " + json;
                AdvanNetUtil.getStatus()
                        .addMessage(
                                AdvanNetUtil.createMessage(
                                        AdvanNetEventType.ADVANNET_CONF_PROBLEM,
                                        msg, null), true, 10000);
            }
        }

    }

    /**
     * "chars" wins when both keys are present. The modifiers string goes through getModifiers, so
     * an absent one gives an empty list. SendableItem.valueOf throws on an unknown symbol name.
     */
    private void addSendableItem (Map m, List<SendDefUnit> defUnitsList) throws InvalidFormatException {
        if (m.containsKey("chars")) {
            SendDefUnit unit = new SendDefUnit((String) m.get("chars"), getModifiers((String) m.get("modifiers")));
            defUnitsList.add(unit);
        } else if (m.containsKey("symbol")) {
            String tmp = (String) m.get("symbol");
            SendableItem symbol = SendableItem.valueOf(tmp);
            if (symbol == null) {
                throw new InvalidFormatException("Error parsing JSON sendable[" + m + "]. Invalid symbol: " + tmp);
            }
            SendDefUnit unit = new SendDefUnit(symbol, getModifiers((String) m.get("modifiers")));
            defUnitsList.add(unit);
        } else {
            throw new InvalidFormatException("Error parsing JSON sendable[" + m + "]. Missing chars or symbol entry");
        }

    }

    /**
     * Applies the current configuration. It builds chars and mods, pushes the packed modifiers to
     * a connected HID connector, creates or resizes the queue, re-registers the cron handler and
     * creates the cache once. It then drops any FTP client and reconnects and schedules uploads
     * only when FTP is enabled. Called by start and fromXMap. Any exception puts the service into
     * the error state.
     */
    private void init () {
        try {
            // Invalid entries are reported and removed through the iterator, so "13,x,10" leaves
            // [13,10] before the conversion below.
            List<String> tmp = StringUtil.toList(newLineChars, ",");
            if (tmp != null) {
                for (Iterator<String> it = tmp.iterator(); it.hasNext();) {
                    String s = it.next();
                    try {
                        Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        String msg = "Invalid char definition: " + s;
                        AdvanNetUtil.getStatus().addMessage(
                                AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_CONF_PROBLEM, msg, e), true, 10000);
                        it.remove();
                    }
                }
            }

            if (tmp != null) {
                chars = new byte[tmp.size()];

                for (int i = 0; i < chars.length; i++) {
                    // The cast keeps only the low 8 bits, so "269" becomes 13.
                    chars[i] = (byte) Integer.parseInt(tmp.get(i));
                }
            } else {
                chars = new byte[0];
            }

            mods = getModifiers(modifiers);

            if (enabled) {
                if (hidConnector != null) {
                    if (hidConnector.isConnected(true)) {
                        // Packs one modifier code per byte, with the first modifier in the lowest
                        // byte. Codes 0x02 then 0x40 give 0x4002.
                        if (mods != null && mods.size() > 0) {
                            int value = 0;
                            int index = 0;
                            for (Modifiers m : mods) {
                                value |= (m.getCode() & 0xFF) << (index * 8);
                                index++;
                            }

                            hidConnector.setParameter(3, value);
                        } else {
                            hidConnector.setParameter(3, 0);
                        }
                    }
                    // Created only once, and later calls only change its limits, so events already
                    // queued survive a re-init. It is created only while enabled with a connector,
                    // which keeps notify and the dispatcher idle otherwise.
                    if(queue == null) {
                        queue = new TimeLimitedQueue<TagEventX>(eventsTTL, maxQueueSize);
                    } else {
                        queue.setMaxWaitTime(eventsTTL);
                        queue.setMaxSize(maxQueueSize);
                    }
                }
            }
            // Removes the previous handler first so repeated init calls leave a single
            // registration.
            if (!ObjectHelper.isVoid(cronSpec)) {
                if (cronHandler != null) {
                    CronManager.getGlobal().removeSpecification(cronHandler);
                }
                cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
            }

            if (cache == null) {
                cache = ObjectCacheManager.getNew("ADPY_SERVICE_CACHE", "ADPY_SERVICE_CACHE");
            }

            // Every init drops the existing client. It reconnects below only when the service and
            // FTP are both enabled.
            if (ftpClient != null) {
                ftpClient.disconnect();
            }
            ftpClient = null;
            if (enabled && ftpOptions != null && ObjectHelper.getBoolean("enabled", ftpOptions, false)) {
                connectToFTP();
                ftpMissedItems.clear();
                
                SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
                // Scheduled only when no task exists. Every 60 seconds it calls saveToFTP with no
                // new record and a forced reconnect, which flushes ftpMissedItems.
                if(ss != null && this.ftpTask == null) {
                    this.ftpTask = ss.scheduleTaskAtFixedRate(new SchedulerServiceCallback() {
                        
                        @Override
                        public String getName () {
                            return "FTPTask";
                        }
                        
                        
                        @Override
                        public boolean callback () {
                            try {
                                saveToFTP(ftpOptions, null, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }, 60, 60, TimeUnit.SECONDS);
                }
                
                
            } else if(this.ftpTask != null) {
                this.ftpTask.cancel(true);
                this.ftpTask = null;
            }
            
        } catch (Exception e) {
            log.error("", e);
            isInError = true;
            AdvanNetUtil
                    .getStatus()
                    .addMessage(
                            AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR, e.getMessage(), e),
                            true, 30000);
        }
    }

    /**
     * Builds a client from ftpOptions (port defaults to 21) and connects, then creates the
     * location directory, logging when createDir reports that it created it. Returns false after
     * an IOException. ftpClient may then hold an unconnected client, which the isConnected checks
     * in saveToFTP treat as offline.
     */
    private boolean connectToFTP () {
        String host = (String) ftpOptions.get("server");
        int port = ObjectHelper.getInt("port", ftpOptions, 21);
        String username = (String) ftpOptions.get("username");
        String password = (String) ftpOptions.get("password");
        String location = (String) ftpOptions.get("location");
        try {
            ftpClient = new FTPBasicClient.Builder(InetAddress.getByName(host)).setPort(port).setUsername(username)
                    .setPassword(password != null ? password.toCharArray() : null).buildClient();
            ftpClient.connect();
            log.info("Connected to FTP[" + host + "] Server.");
            AdvanNetUtil
                    .getStatus()
                    .addMessage(
                            AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INFO,
                                    "Connected to FTP[" + host + "] Server.", null), true, 30000);
            if (ftpClient.createDir(location)) {
                log.info("Created dir in FTP[" + host + "]: " + location);
                AdvanNetUtil
                        .getStatus()
                        .addMessage(
                                AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INFO,
                                        "Created dir in FTP[" + host + "]: " + location, null), true, 30000);
            }
        } catch (IOException e) {
            String msg = "Unable to connect to FTP server: " + host + ". Error: " + e.getMessage();
            log.error(msg, e);
            AdvanNetUtil
                    .getStatus()
                    .addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, e), true,
                            30000);
            return false;
        }
        return true;
    }

    /**
     * Never returns null. Names that do not resolve or whose isValid is false are dropped, so
     * "SHIFT_LEFT,bogus" keeps only SHIFT_LEFT, provided it is valid.
     */
    private List<Modifiers> getModifiers (String modifiers) {
        List<Modifiers> mods = new ArrayList<Modifiers>();
        if (!ObjectHelper.isVoid(modifiers)) {
            List<String> tmp = StringUtil.toList(modifiers, ",");
            for (String s : tmp) {
                Modifiers m = EnumUtil.getEnumForString(Modifiers.class, s);
                if (m != null && m.isValid()) {
                    mods.add(m);
                }
            }
        }
        return mods;
    }

    /**
     * Runs init, which handles its own exceptions, and then super.start. It then initializes the
     * connector and sends parameter 3 again, since init sends it only when the connector is
     * already connected. Finally it starts a dispatcher thread unless one is running.
     */
    public void start () {
        if (isInError) {
            log.warn("Cannot be started due to initialization errors.");
            return;
        }
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.start();
        
        if (hidConnector != null) {
            try {
                hidConnector.initConnector();

                if (mods != null && mods.size() > 0) {
                    int value = 0;
                    int index = 0;
                    for (Modifiers m : mods) {
                        value |= (m.getCode() & 0xFF) << (index * 8);
                        index++;
                    }

                    if (hidConnector != null) {
                        hidConnector.setParameter(3, value);
                    }
                } else {
                    if (hidConnector != null) {
                        hidConnector.setParameter(3, 0);
                    }
                }
            } catch (Exception e) {
                log.error("", e);
            }

        }

        if (dispatcher == null) {
            dispatcher = new ADPYEventDispatcher();
        }

        // A Thread can be started only once. The isAlive check stops a second start while running,
        // and after stop the field is null so a new thread is built.
        if (!dispatcher.isAlive()) {
            dispatcher.start();
        }
    }


    /**
     * Flags the dispatcher, wakes it from queue.wait with notifyAll, and interrupts it so a wait
     * or sleep ends and the loop sees the flag. It then cancels the FTP task, disconnects the
     * client and removes the cron handler.
     */
    public void stop () {
        if (isInError) {
            log.warn("Cannot be stopped due to initialization errors.");
            return;
        }
        super.stop();
        if (dispatcher != null) {
            dispatcher.shutdown = true;
            if (queue != null) {
                synchronized (queue) {
                    queue.notifyAll();
                }
            }
            dispatcher.interrupt();
            dispatcher = null;
        }
        // start() re-runs init, which schedules the FTP task, reconnects and re-adds the cron
        // handler.
        if (this.ftpTask != null) {
            this.ftpTask.cancel(true);
            this.ftpTask = null;
        }
        if (ftpClient != null) {
            try {
                ftpClient.disconnect();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        ftpClient = null;
        if (cronHandler != null) {
            CronManager.getGlobal().removeSpecification(cronHandler);
            cronHandler = null;
        }
    }

    /**
     * Drops everything unless the service is enabled, free of errors and has a queue. An accepted
     * event is expanded into messages. Each message is skipped if blocked, if the queue is over
     * three times maxQueueSize, if its device is unknown or if its device is in the wrong mode.
     * Otherwise it is queued according to its type and the matching option.
     */
    public void notify (EventBase event) {
        if (!enabled || isInError || queue == null) {
            return;
        }
        if (!(event instanceof AdvanNetEvent)) {
            log.warn("Unsupported event type: " + event);
            return;
        }
        AdvanNetEvent de = (AdvanNetEvent) event;
        if (!AdvanNetEventUtil.isSendable(eventTypes, de)) {
            return;
        }
        try {
            List<Message> l = new ArrayList<Message>();
            AdvanNetEventUtil.loadMessages(de, l);
            for (Message m : l) {
                EventMessage em = (EventMessage) m;
                AdvanNetEvent internalEvent = em.getEvent();

                if (isBlocked(m)) {
                    continue;
                }

                // With maxQueueSize 64 messages are discarded once more than 192 are queued. The
                // log line is rate-limited to once per hour.
                if (queue.size() > maxQueueSize * 3) {
                    if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "QUEUE_SIZE", 3600000)) {
                        log.info("ADPY queue too big. Discarding");
                    }
                    continue;
                }

                // tag the message with the AdvanNet id
                if (m instanceof AdvanNetMessage) {
                    ((AdvanNetMessage) m).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
                }
                if (m instanceof DeviceMessage && de instanceof DeviceEvent) {
                    ((DeviceMessage) m).setDeviceId(((DeviceEvent) de).getDeviceId());
                }

                // Device events from unknown devices are dropped. With requiresAdvanPayMode set,
                // only devices whose active mode equals the literal below pass.
                if (internalEvent instanceof DeviceEvent) {
                    DeviceEvent tmp = (DeviceEvent) internalEvent;
                    Device device = DeviceUtil.getDeviceByID(tmp.getDeviceId());
                    if (device == null) {
                        continue;
                    }
                    String dMode = device.getActiveDeviceMode();
                    if (requiresAdvanPayMode && !"AdvanPay".equals(dMode)) {
                        continue;
                    }
                }

                try {
                    // Mapping: PAYMENT goes to sendPayment, RETURN to sendReturn, ADPY_READ to
                    // sendReadOnly, TAG_READ to sendRead and TAG_WRITE to sendWrite. Other types
                    // are ignored. A failed cast is caught below and affects only this message.
                    if (DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(internalEvent.getType())) {
                        if (!SendWriteOptions.NONE.equals(sendPayment)) {
                            queue.add((TagEventX) internalEvent);
                            synchronized (queue) {
                                // Wakes the dispatcher if it is waiting because the queue was
                                // empty.
                                queue.notify();
                            }
                        }
                    } else if (DeviceEvent.EventType.TAG_ADPY_RETURN.equals(internalEvent.getType())) {
                        if (!SendWriteOptions.NONE.equals(sendReturn)) {
                            queue.add((TagEventX) internalEvent);
                            synchronized (queue) {
                                queue.notify();
                            }
                        }
                    } else if (DeviceEvent.EventType.TAG_ADPY_READ.equals(internalEvent.getType())) {
                        if (sendReadOnly) {
                            queue.add((TagEventX) internalEvent);
                            synchronized (queue) {
                                queue.notify();
                            }
                        }
                    } else if (DeviceEvent.EventType.TAG_READ.equals(internalEvent.getType())) {
                        if (sendRead) {
                            queue.add((TagEventX) internalEvent);
                            synchronized (queue) {
                                queue.notify();
                            }
                        }
                    } else if (DeviceEvent.EventType.TAG_WRITE.equals(internalEvent.getType())) {
                        if(!SendWriteOptions.NONE.equals(sendWrite)) {
                        queue.add((TagEventX) internalEvent);
                        synchronized (queue) {
                            queue.notify();
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Error processing event: " + e.getMessage());
                }
            }
        } catch (MessageException e) {
            log.error("Error sending event to", e);

        }
    }

    /**
     * Returns true only when a send succeeded, which is the only case where the dispatcher writes
     * the cache key. The check uses the tag data EPC even when a different old or new EPC is sent.
     */
    private boolean processEvent (TagEventX tagEvent) {
        if(cache.get(getKey(tagEvent)) != null) {
            return false;
        }
        
        
        if (DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(tagEvent.getType())) {
            String epc = tagEvent.getOldEpc();
            String newepc = null;
            if (tagEvent instanceof TagEventX) {
                newepc = tagEvent.getNewEpc();
            }
            return sendTagWrite(tagEvent, sendPayment, epc, newepc);
        } else if (DeviceEvent.EventType.TAG_ADPY_RETURN.equals(tagEvent.getType())) {
            String epc = tagEvent.getOldEpc();
            String newepc = null;
            if (tagEvent instanceof TagEventX) {
                newepc = tagEvent.getNewEpc();
            }
            return sendTagWrite(tagEvent, sendReturn, epc, newepc);
        } else if (DeviceEvent.EventType.TAG_ADPY_READ.equals(tagEvent.getType())) {
            return sendTagRead(tagEvent);
        } else if (DeviceEvent.EventType.TAG_WRITE.equals(tagEvent.getType())) {
            // For TAG_WRITE the old EPC is the tag data EPC, and the new one is available only
            // from a TagWriteEvent.
            String epc = tagEvent.getTagData().getEPC().toHexString();
            String newepc = null;
            if (tagEvent instanceof TagWriteEvent) {
                newepc = ((TagWriteEvent) tagEvent).getNewEpc();
            }
            return sendTagWrite(tagEvent, sendWrite, epc, newepc);
        } else if (DeviceEvent.EventType.TAG_READ.equals(tagEvent.getType())) {
            return sendTagRead(tagEvent);
        }
        return false;
    }

    /**
     * Builds "<type>:<hex EPC>", so a read and a write of the same tag are deduplicated
     * separately.
     */
    private String getKey(TagEventX tagEvent) {
        return tagEvent.getType() + ":" + tagEvent.getTagData().getEPC().toHexString();
    }

    /**
     * Returns true every time, so each isSendReady guard in sendTagRead and sendTagWrite passes.
     */
    private boolean isSendReady () {
        return true;
    }

    /**
     * Types the sendable only when connectionMethod is "hid" and a connector exists. It appends
     * the newline units to the sendable it was given, sends, and returns true only when
     * hidConnector.send returns true. An HID IOException skips the FTP step. Status messages for
     * it are rate-limited to once per 5 minutes.
     */
    private boolean send (Sendable sendable, TagEventX te) {
        boolean ret = false;
        if (!ObjectHelper.isVoid(sendable)) {

            if ("hid".equals(connectionMethod)) {
                if (hidConnector != null) {
                    boolean usbEventSent = false;
                    try {
                        // With beeping, the USB_SENT event goes out before sending whenever the
                        // connector is connected. usbEventSent stops a second event after the
                        // send.
                        if (beepBeforeSend) {
                            if (hidConnector.isConnected(false)) {
                                //SEND AN EVENT TO WARN THAT BEEP IS GOING TO BE EMITTED
                                sendUSBEvent(sendable, te, te.getTagData().getEPC().toHexString());
                                usbEventSent = true;
                            }
                        }
                        for (int i = 0; i < chars.length; i++) {
                            byte[] bytes = new byte[1];
                            bytes[0] = chars[i];
                            // Each byte becomes a one-character String using the platform default
                            // charset, so 13 gives a carriage return unit.
                            sendable.addUnit(new DummySendableUnit(new String(bytes), null));
                        }
                        if (hidConnector.send(sendable, null)) {
                            if(!usbEventSent) {
                                sendUSBEvent(sendable, te, te.getTagData().getEPC().toHexString());
                            }
                                ret = true;
                        }
                        
                        //store the raw data on the FTP server when enabled
                        try {
                            if (ObjectHelper.getBoolean("enabled", ftpOptions, false)) {
                                // Passes the untranslated rawSendable field, so the CSV has no
                                // keyboard remapping and no newline units. This runs whether or
                                // not the HID send succeeded.
                                saveToFTP(ftpOptions, rawSendable, false);
                            }
                        } catch (IOException e) {
                            if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "IOEX56", 300000)) {
                                String msg = "Unable to send FTP event: " + e.getMessage();
                                AdvanNetUtil.getStatus().addMessage(
                                        AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_COMM_PROBLEM, msg, e),
                                        true, 10000);
                            }
                        }
                    } catch (IOException e) {
                        if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "IOEX", 300000)) {
                            String msg = "Unable to send HID event: " + e.getMessage();
                            AdvanNetUtil.getStatus().addMessage(
                                    AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_COMM_PROBLEM, msg, e), true,
                                    10000);
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Reconnects if needed, then flushes earlier missed records in order, then appends the new
     * record to location/TAG_<millis>.csv. The new record is queued when the client is offline,
     * when the flush threw, or when the append throws. Records for which appendFile returns false
     * are logged and not queued.
     */
    private void saveToFTP (Map ftpOptions, Sendable rawSendable, boolean forceReconnect) throws IOException {
        
        synchronized (ftpMissedItems) {
            // Reconnects only when there is no live client, and either the call forces it, as the
            // scheduled task does, or 60 seconds have passed since the last attempt.
            if ((ftpClient == null || !ftpClient.isConnected()) && (forceReconnect || System.nanoTime() - lastFTPCheck > TimeUnit.SECONDS.toNanos(60))) {
                lastFTPCheck = System.nanoTime();
                connectToFTP();
            }
        }
        
        boolean error = false;
        
        if(ftpMissedItems.size() > 0 && ftpClient != null && ftpClient.isConnected() ) {
            synchronized (ftpClient) {
                try {
                    String[] toBeSent;
                    // Peeks, and polls only after a successful append, so a record rejected or
                    // failing stays at the head for the next flush.
                    while ((toBeSent = ftpMissedItems.peek()) != null) {
                        if (!ftpClient.appendFile(toBeSent[0], new ByteArrayInputStream(toBeSent[1].getBytes()))) {
                            log.warn("Cannot save to FTP. Wrong location (" + toBeSent[0] + ") ?");
                            break;
                        } else {
                            log.info("Sent item to ftp: " + Arrays.toString(toBeSent));
                            ftpMissedItems.poll();
                        }
                    }
                } catch (IOException e) {
                    // Makes the new record go to the retry queue instead of being tried on a
                    // connection that just failed.
                    error = true;
                    if (LogUtil.shouldLogWithTimeFrequency("FTP_ERROR", 120000)) {
                        log.error(e.getMessage(), e);
                        AdvanNetUtil
                                .getStatus()
                                .addMessage(
                                        AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
                                                e.getMessage(), e), true, 30000);
                    }
                } 
            }
        }
        
        if (rawSendable != null) {
            String remote = (String) ftpOptions.get("location")
                    + "/TAG_" + System.currentTimeMillis() + ".csv";
            String data = getFTPData(rawSendable, (String) ftpOptions.get("separator"));
            if (!error && ftpClient != null && ftpClient.isConnected()) {
                try {
                    synchronized (ftpClient) {
                        if (!ftpClient.appendFile(remote, new ByteArrayInputStream(data.getBytes()))) {
                            log.warn("Cannot save to FTP. Wrong location (" + remote + ") ?");
                        } else {
                            log.info("Sent item to ftp: " + remote + ":" + data);
                        }
                    }
                } catch (IOException e) {
                    // When the queue is over the limit, drops the oldest record before adding.
                    if (ftpMissedItems.size() > MAX_FTP_QUEUE_SIZE) {
                        log.warn("Discareded item from the ftp queue: " + Arrays.toString(ftpMissedItems.poll()));
                    }
                    ftpMissedItems.add(new String[] { remote, data });
                    log.info("Added item to the queue[" + ftpMissedItems.size() + "]: " + remote + ":" + data);
                    if (LogUtil.shouldLogWithTimeFrequency("FTP_ERROR", 120000)) {
                        log.error(e.getMessage(), e);
                        AdvanNetUtil
                                .getStatus()
                                .addMessage(
                                        AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
                                                e.getMessage(), e), true, 30000);
                    }
                }
                
            } else {
                if (ftpMissedItems.size() > MAX_FTP_QUEUE_SIZE) {
                    log.warn("Discareded item from the ftp queue: " + Arrays.toString(ftpMissedItems.poll()));
                }
                ftpMissedItems.add(new String[] { remote, data });
                log.info("Added item to the queue[" + ftpMissedItems.size() + "]: " + remote + ":" + data);
            }
        
        } 
    }
    
    /**
     * Shared builder reused by getFTPData. Each call resets it.
     */
    StringBuilder sb = new StringBuilder();
    
    /**
     * Joins unit texts with the separator and adds no trailing separator: "123", "-", "45" with
     * ";" give "123;-;45". No units give "".
     */
    private String getFTPData (Sendable s, String separator) {
        sb.setLength(0);
        int n = s.getUnits().size();
        for(int i=0; i < n; i++) {
            if(i != n - 1) {
                sb.append(s.getUnits().get(i).getText());
                sb.append(separator);
            } else {
                sb.append(s.getUnits().get(i).getText());
            }
        }
        return sb.toString();
    }
    
    /**
     * Queues a USB_SENT event asynchronously, carrying the sendable, the EPC and the device id of
     * the tag event.
     */
    private void sendUSBEvent(Sendable sendable, DeviceEvent te, String epc) {
        USBSentEvent event = (USBSentEvent) AdvanNetManager.getGlobal().getEventManagement()
                .createEvent(USBSentEvent.class, DeviceEvent.EventType.USB_SENT);
        event.setData(sendable);
        event.setEPC(epc);
        event.setDeviceId(te.getDeviceId());
        EventManager.getGlobal().getEventManagement().queueEvent(event, EventUtil.RUNTIME_ASYNCH_MAX_5);
    }

    /**
     * Prepares the raw copy only when ftpOptions enable FTP.
     */
    private Sendable getSendable (String hexepc) {
        return getSendable(hexepc, ObjectHelper.getBoolean("enabled", ftpOptions, false));
    }

    /**
     * Builds the keyboard units for one EPC in the shared buffers. First it decodes (if an
     * encoding is set) to get uri, decoded SKU and serial, and sets default output to the SKU, or
     * to the hex when processUnencoded is set, or returns null. Without an encoding the hex is the
     * default. Then sendableItems, if defined, replace that output. Otherwise postRegexp may
     * reduce it to the concatenated capture groups.
     */
    private Sendable getSendable (String hexepc, boolean prepareRaw) {
        sendable.clear();
        rawSendable.clear();
        String returnValue = null;
        String skuPlusSerial = null;
        String decoded = null;
        String serial = null;
        String uri = null;
        if (!ObjectHelper.isVoid(this.encoding) && !"none".equalsIgnoreCase(this.encoding)) {
            EPCDecoded epcDecoded = TagUtil.decode(hexepc, this.encoding);
            byte[] b_uri = GS1Util.getURI(epcDecoded, TEMERA_HACK);
            // An empty string, not null, keeps later URI handling from failing.
            if (b_uri == null) {
                uri = ""; // cannot be null to avoid NPE later
            } else {
                uri = new String(b_uri);
            }
            skuPlusSerial = ProcessorUtil.getDecodedEPC(hexepc, this.encoding, gtin14ToGtin13, gtin14ToGtin12, detectGTIN8, false, SERIAL_SEPARATOR);
            if (ObjectHelper.isNotVoid(skuPlusSerial)) {
                decoded = StringUtil.getFirstPart(skuPlusSerial, SERIAL_SEPARATOR);
                
                // The serial is split off only when the separator appears after position 0:
                // "<sku><sep>42" gives decoded "<sku>" and serial "42".
                if(skuPlusSerial.indexOf(SERIAL_SEPARATOR) > 0) {
                    serial = StringUtil.getLastPart(skuPlusSerial, SERIAL_SEPARATOR);
                }
            } 
            if (!ObjectHelper.isVoid(decoded)) {
                returnValue = decoded;
                // Passes SendableItem.EPC even for SKU text, so on layouts other than FR the text
                // is added as one untranslated unit.
                addTranslatedForSpecificKeyboard(SendableItem.EPC, this.sendable, decoded, mods);
                if (prepareRaw) {
                    rawSendable.addUnit(new DummySendableUnit(decoded, mods));
                }
            } else if (processUnencoded) {
                returnValue = hexepc;
                addTranslatedForSpecificKeyboard(SendableItem.EPC, this.sendable, hexepc, mods);
                if (prepareRaw) {
                    rawSendable.addUnit(new DummySendableUnit(hexepc, mods));
                }
            } else {
                return null;
            }
        } else {
            returnValue = hexepc;
            addTranslatedForSpecificKeyboard(SendableItem.EPC, this.sendable, hexepc, mods);
            if (prepareRaw) {
                rawSendable.addUnit(new DummySendableUnit(hexepc, mods));
            }
        }

        // Definition mode clears the defaults and rebuilds both buffers from the list in order.
        // EPC always types the hex. SKU, SKU_SERIAL and URI are emitted only when decoding
        // produced a SKU and are silently skipped otherwise. Literal chars go only into sendable,
        // not the raw CSV copy.
        if (defUnitsList != null && defUnitsList.size() > 0) {
            sendable.clear();
            rawSendable.clear();
            returnValue = "";
            int n = defUnitsList.size();
            for (int i = 0; i < n; i++) {
                SendDefUnit si = defUnitsList.get(i);
                if (si.symbol != null) {
                    if (SendableItem.EPC.equals(si.symbol)) {
                        addTranslatedForSpecificKeyboard(SendableItem.EPC, this.sendable, hexepc, si.modifiers);
                        if (prepareRaw) {
                            rawSendable.addUnit(new DummySendableUnit(hexepc, si.modifiers));
                        }
                    } else if (decoded != null && SendableItem.SKU.equals(si.symbol)) {
                        addTranslatedForSpecificKeyboard(SendableItem.SKU, this.sendable, decoded, si.modifiers);
                        if (prepareRaw) {
                            rawSendable.addUnit(new DummySendableUnit(decoded, si.modifiers));
                        }
                    } else if (decoded != null && SendableItem.SKU_SERIAL.equals(si.symbol)) {
                        // Types "" when the decoded value had no serial part.
                        addTranslatedForSpecificKeyboard(SendableItem.SKU_SERIAL, this.sendable, serial != null ? serial : "", si.modifiers);
                        if (prepareRaw) {
                            rawSendable.addUnit(new DummySendableUnit(serial, si.modifiers));
                        }
                    } else if (decoded != null && SendableItem.URI.equals(si.symbol)) {
                        addTranslatedForSpecificKeyboard(SendableItem.URI, this.sendable, uri, si.modifiers);
                        if (prepareRaw) {
                            addURIUnits(this.rawSendable, uri, si.modifiers);
                        }
                    }
                } else if (si.text != null) {
                    // A null item makes addTranslatedForSpecificKeyboard remap literal text on any
                    // layout except US.
                    addTranslatedForSpecificKeyboard(null, this.sendable, si.text, si.modifiers);
                }
            }
        } else if (postRegexpPattern != null) {
            sendable.clear();

          matcher = postRegexpPattern.matcher(returnValue);
          if(matcher.find()){
          returnValue = "";
          int n = matcher.groupCount();
          for(int i=1; i  <= n; i++){
              returnValue += matcher.group(i);
          }

          sendable.addUnit(new DummySendableUnit(returnValue, this.mods));
          }
        }
        return sendable;
    }

    /*
     * Splits the URI into units, translating the characters that differ on the
     * configured keyboard layout.
     */
    private void addURIUnits (Sendable sendable, String uri, List<Modifiers> modifiers) {
        // Splits the URI at each character the layout remaps or needs modifiers for. The preceding
        // run goes out with the caller's modifiers and the remapped character with the layout's
        // own. Null or US adds the whole URI as one unit. Adjacent remapped characters leave an
        // empty-text unit between them.
        if (keyboardCode == null || keyboardCode == KeyboardLayout.US) {
            sendable.addUnit(new DummySendableUnit(uri, modifiers));
            return;
        }
        int lastIndex = 0;
        char ch;
        char newChar;
        List<Modifiers> newModifiers;
        for (int i = 0; i < uri.length(); i++) {
            ch = uri.charAt(i);
            newChar = keyboardCode.getKey(ch);
            newModifiers = keyboardCode.getModifiers(ch);
            if (ch == newChar && !(newModifiers != null && newModifiers.size() > 0)) {
                continue;
            }
            sendable.addUnit(new DummySendableUnit(uri.substring(lastIndex, i), modifiers));
            sendable.addUnit(new DummySendableUnit(new String(new char[] { newChar }), newModifiers));
            lastIndex = i + 1;
        }
        // Adds the run after the last remapped character, if any remains.
        if (lastIndex < uri.length()) {
            sendable.addUnit(new DummySendableUnit(uri.substring(lastIndex, uri.length()), modifiers));
        }
    }

    /**
     * Null or US adds one unit. Other layouts split the text character by character when the item
     * is null or URI, or the layout is FR, and otherwise add it whole. Splitting works as in
     * addURIUnits, but toBeAdded adds the trailing run only when the last character was not
     * remapped. An empty string then adds nothing.
     */
    private void addTranslatedForSpecificKeyboard (SendableItem sendableItem, Sendable sendable, String strToSend, List<Modifiers> modifiers) {
        if (keyboardCode != null && keyboardCode != KeyboardLayout.US) {

            if ((sendableItem == null || sendableItem == SendableItem.URI) || keyboardCode == KeyboardLayout.FR) {
                int lastIndex = 0;
                char ch;
                char newChar;
                boolean toBeAdded = false;
                List<Modifiers> newModifiers;
                for (int i = 0; i < strToSend.length(); i++) {
                    ch = strToSend.charAt(i);
                    newChar = keyboardCode.getKey(ch);
                    newModifiers = keyboardCode.getModifiers(ch);
                    toBeAdded = true;
                    if (ch == newChar && !(newModifiers != null && newModifiers.size() > 0)) {
                        continue;
                    }
                    sendable.addUnit(new DummySendableUnit(strToSend.substring(lastIndex, i), modifiers));
                    sendable.addUnit(new DummySendableUnit(new String(new char[] { newChar }), newModifiers));
                    lastIndex = i + 1;
                    toBeAdded = false;
                }
                if (toBeAdded) {
                    sendable.addUnit(new DummySendableUnit(strToSend.substring(lastIndex, strToSend.length()),
                            modifiers));
                    
                }
            } else {
                sendable.addUnit(new DummySendableUnit(strToSend, modifiers));
            }
            return;
        }
        sendable.addUnit(new DummySendableUnit(strToSend, modifiers));
    }

    /**
     * Sends the tag data EPC. A null from getSendable reaches send, which then sends nothing and
     * returns false.
     */
    private boolean sendTagRead (TagEventX se) {
        if (isSendReady()) {
            Sendable sendable = getSendable(se.getTagData().getEPC().toHexString());
            return send(sendable, se);
        }
        return false;
    }

    /**
     * Returns false when the option is NONE or the EPC it names is void. For BOTH the result is
     * that of the last send attempted: old succeeding and new failing gives false. Each send
     * finishes before the next getSendable overwrites the shared buffers.
     */
    private boolean sendTagWrite (TagEventX tagEvent, SendWriteOptions sendOptions, String oldepc, String newepc) {
        if (SendWriteOptions.OLD_EPC.equals(sendOptions) && ObjectHelper.isNotVoid(oldepc)) {
            if (isSendReady()) {
                Sendable sendable = getSendable(oldepc);
                return send(sendable, tagEvent);
            }
        } else if (SendWriteOptions.NEW_EPC.equals(sendOptions) && ObjectHelper.isNotVoid(newepc)) {
            if (isSendReady()) {
                Sendable sendable = getSendable(newepc);
                return send(sendable, tagEvent);
            }
        } else if (SendWriteOptions.NEW_IF_EXISTS___OLD_IF_DOESNT.equals(sendOptions)) {
            boolean ret = false;
            if (ObjectHelper.isNotVoid(newepc)) {
                if (isSendReady()) {
                    Sendable sendable = getSendable(newepc);
                    ret = send(sendable, tagEvent);
                }
            } else {
                if (ObjectHelper.isNotVoid(oldepc)) {
                    if (isSendReady()) {
                        Sendable sendable = getSendable(oldepc);
                        ret = send(sendable, tagEvent);
                    }
                }
            }
            return ret;
        } else if (SendWriteOptions.BOTH.equals(sendOptions)) {
            boolean ret = false;
            if (ObjectHelper.isNotVoid(oldepc)) {
                if (isSendReady()) {
                    Sendable sendable = getSendable(oldepc);
                    ret = send(sendable, tagEvent);
                }
            }
            if (ObjectHelper.isNotVoid(newepc)) {
                if (isSendReady()) {
                    Sendable sendable = getSendable(newepc);
                    ret = send(sendable, tagEvent);
                }
            }
            return ret;
        }
        
        return false;
    }

    /**
     * TTLs go back to seconds, so 5000 is written as 5. FTP, layout and queue overrides are stored
     * only inside the adConf string.
     */
    public Map toXMap () {
        Map m = super.toXMap();
        XMLMarshallableUtil.setBoolean(m, "sendRead", sendRead);
        XMLMarshallableUtil.setBoolean(m, "sendReadOnly", sendReadOnly);
        XMLMarshallableUtil.setEnum(m, "sendWrite", sendWrite);
        XMLMarshallableUtil.setEnum(m, "sendPayment", sendPayment);
        XMLMarshallableUtil.setEnum(m, "sendReturn", sendReturn);
        XMLMarshallableUtil.setString(m, "encoding", encoding);
        XMLMarshallableUtil.setString(m, "newLineChars", newLineChars);
        XMLMarshallableUtil.setString(m, "connectionMethod", connectionMethod);
        XMLMarshallableUtil.setInt(m, "interCharDelay", interCharDelay);
        XMLMarshallableUtil.setInt(m, "eventsTTL", eventsTTL / 1000);
        XMLMarshallableUtil.setInt(m, "tagsTTL", tagsTTL / 1000);
        XMLMarshallableUtil.setInt(m, "maxQueueSize", maxQueueSize);
        XMLMarshallableUtil.setBoolean(m, "gtin14ToGtin13", gtin14ToGtin13);
        XMLMarshallableUtil.setBoolean(m, "gtin14ToGtin12", gtin14ToGtin12);
        XMLMarshallableUtil.setBoolean(m, "detectGTIN8", detectGTIN8);
        XMLMarshallableUtil.setBoolean(m, "processUnencoded", processUnencoded);
        XMLMarshallableUtil.setBoolean(m, "beepBeforeSend", beepBeforeSend);
        XMLMarshallableUtil.setString(m, "cronSpec", cronSpec);
        XMLMarshallableUtil.setString(m, "modifiers", modifiers);
        XMLMarshallableUtil.setString(m, "postRegexp", postRegexp);
        XMLMarshallableUtil.setString(m, "sendableItems", sendableItems);
        XMLMarshallableUtil.setString(m, "adConf", adConf);
        XMLMarshallableUtil.setInt(m, "minTimeBetweenEmulations", minTimeBetweenEmulations);
        return m;
    }

    /**
     * Defaults differ from onInit. The gtin conversions and beepBeforeSend become false when
     * absent, detectGTIN8 becomes true only when its key is missing, and unresolved enums use the
     * declared defaults rather than NONE. maxQueueSize is taken as given unless adConf overrides
     * it.
     */
    public void fromXMap (Map m) throws InvalidFormatException {
        super.fromXMap(m);
        sendRead = XMLMarshallableUtil.getBoolean(m, "sendRead", false);
        sendReadOnly = XMLMarshallableUtil.getBoolean(m, "sendReadOnly", true);
        sendWrite = XMLMarshallableUtil.getEnum(m, "sendWrite", SendWriteOptions.class);
        if (sendWrite == null) {
            sendWrite = WRITE_OPTIONS_DEF;
        }
        sendPayment = XMLMarshallableUtil.getEnum(m, "sendPayment", SendWriteOptions.class);
        if (sendPayment == null) {
            sendPayment = PAYMENT_OPTIONS_DEF;
        }
        sendReturn = XMLMarshallableUtil.getEnum(m, "sendReturn", SendWriteOptions.class);
        if (sendReturn == null) {
            sendReturn = RETURN_OPTIONS_DEF;
        }
        encoding = XMLMarshallableUtil.getString(m, "encoding");
        newLineChars = XMLMarshallableUtil.getString(m, "newLineChars", "13,10");
        connectionMethod = XMLMarshallableUtil.getString(m, "connectionMethod");
        interCharDelay = XMLMarshallableUtil.getInt(m, "interCharDelay", 1);
        eventsTTL = XMLMarshallableUtil.getInt(m, "eventsTTL", 5) * 1000;
        tagsTTL = XMLMarshallableUtil.getInt(m, "tagsTTL", 8) * 1000;
        maxQueueSize = XMLMarshallableUtil.getInt(m, "maxQueueSize", 64);
        cronSpec = XMLMarshallableUtil.getString(m, "cronSpec", "0,10,20,30,40,50 * * * *");
        processUnencoded = XMLMarshallableUtil.getBoolean(m, "processUnencoded", false);
        gtin14ToGtin13 = XMLMarshallableUtil.getBoolean(m, "gtin14ToGtin13", false);
        gtin14ToGtin12 = XMLMarshallableUtil.getBoolean(m, "gtin14ToGtin12", false);
        if (m.containsKey("detectGTIN8")) {
            detectGTIN8 = XMLMarshallableUtil.getBoolean(m, "detectGTIN8", false);
        } else {
            detectGTIN8 = true;
        }
        beepBeforeSend = XMLMarshallableUtil.getBoolean(m, "beepBeforeSend", false);
        modifiers = XMLMarshallableUtil.getString(m, "modifiers", "NONE");
        postRegexp = XMLMarshallableUtil.getString(m, "postRegexp");

        minTimeBetweenEmulations = XMLMarshallableUtil.getInt(m, "minTimeBetweenEmulations", 0);
        
        if (ObjectHelper.isNotVoid(postRegexp)) {
            postRegexpPattern = Pattern.compile(postRegexp);
        } else {
            postRegexpPattern = null;
        }
        sendableItems = XMLMarshallableUtil.getString(m, "sendableItems");
        parseSendable(sendableItems, defUnitsList);
        adConf = XMLMarshallableUtil.getString(m, "adConf");
        if (ObjectHelper.isNotVoid(adConf)) {
            try {
                parseADConf(adConf);
            } catch (Exception e) {
                String msg = "Error parsing Advanced JSON conf: " + adConf;
                log.error(msg, e);
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                AdvanNetUtil.getStatus()
                        .addMessage(
                                AdvanNetUtil.createMessage(
                                        AdvanNetEventType.ADVANNET_CONF_PROBLEM,
                                        "", "Conf Error (" + msg + ")", e),
                                true, 10000);
            }
        }
        // Applies the new settings at once: the queue limits change, the cron handler is
        // re-registered and the FTP client is reset.
        init();
    }

    /**
     * Only logs when verbose. A ByeTagMessage returns early, and every other message also leads to
     * no action.
     */
    public void processMessage (Message message) {
        if (!enabled || isInError) {
            return;
        }
        if (verbose) {
            log.info("Message type[" + message.getType() + "]: " + message.toXMap());
        }
        if (message instanceof ByeTagMessage) {
            if (verbose) {
                log.info("Message discarded.");
            }
            return;
        }

    }

    /**
     * Logs count, min, max, average and deviation for sent and unsent events, and the current
     * queue size.
     */
    public boolean callback (CronHandler handler) {
        if (stats.getSamples() > 0) {
            log.info("[STATS] Processed HID events: " + (int) stats.getSamples() + ", Min " + stats.getMin()
                    + " ms, Max " + stats.getMax() + " ms, Avg: " + MathUtil.roundTwoDecimals(stats.getAvg())
                    + " ms. Std.Dev: " + MathUtil.roundTwoDecimals(stats.getDeviation()) + ". Queued events: "
                    + queue.size());
        }
        if (stats2.getSamples() > 0) {
            log.info("[STATS] Unprocessed HID events: " + (int) stats2.getSamples() + ", Min " + stats2.getMin()
                    + " ms, Max " + stats2.getMax() + " ms, Avg: " + MathUtil.roundTwoDecimals(stats2.getAvg())
                    + " ms. Std.Dev: " + MathUtil.roundTwoDecimals(stats2.getDeviation()));
        }
        return true;
    }

    /**
     * Single consumer of the queue. It waits until the queue exists and is non-empty, then drains
     * it with poll, timing each processEvent. A success is cached for tagsTTL and followed by the
     * configured pause. Exceptions during a drain are logged at most every 30 minutes and the loop
     * continues. An interrupt during the wait ends the thread.
     */
    private class ADPYEventDispatcher extends Thread {

        private boolean shutdown = false;

        public ADPYEventDispatcher () {
            super("AdvanNet.ADPYEventDispatcher");
        }

        public void run() {
            try {
                while (!shutdown) {
                    // The queue stays null until init creates it, which happens only when enabled
                    // and a connector is configured.
                    while (queue == null) {
                        Thread.sleep(100);
                    }
                    synchronized (queue) {
                        // Loops because a wakeup does not guarantee an element, for example after
                        // stop's notifyAll.
                        while (queue.isEmpty()) {
                            try {
                                queue.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                    try {
                        TagEventX te = null;
                        long ts = 0;
                        while ((te = queue.poll()) != null) {
                            ts = System.currentTimeMillis();
                            boolean ok = processEvent(te);
                            ts = System.currentTimeMillis() - ts;
                            if (ok) {
                                // Suppresses the same type and EPC for tagsTTL milliseconds, 8000
                                // by default. Failed events are not cached, so a later copy is
                                // tried again.
                                cache.put(getKey(te), "", tagsTTL);
                                stats.addMeasure(ts);
                                if(minTimeBetweenEmulations != 0) {
                                    Thread.sleep(minTimeBetweenEmulations);
                                }
                            } else {
                                stats2.addMeasure(ts);
                            }
                        }
                    } catch (Exception e) {
                        if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "XXX", 30 * 60000)) {
                            log.error("", e);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                log.error(e.getMessage(), e);
                System.exit(45);
            } catch (Throwable e) {
                e.printStackTrace();
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Manual harness. It prints the units addURIUnits builds for the IT layout, demonstrates two
     * regex reductions, then loops forever sending a fixed three-unit sendable through a
     * factory-created connector. args[0] sets the pause in milliseconds (default 1000).
     */
    public static void main (String[] args) {
        try {
            Sendable sendable = new DummySendable();
            ADPYService service = new ADPYService();
            service.keyboardCode = KeyboardLayout.IT;
            String uri = "urn:epc:tag:sgtin-96:1.2999900.00015.1-";
            service.addURIUnits(sendable, uri, null);

            System.out.println(uri);
            System.out.println(sendable);

            String sku = "000833b2ddd9014000010005";
            String postRegexp = ".$";
            // Removes the last character of the string.
            String sku2 = sku.replaceAll(postRegexp, "");
            System.out.println("SKU:_" + sku + " SKU2 " + sku2);
            // Drops leading zeros and the final digit, keeping what lies between as group 1.
            postRegexp = "[0]*(.*)\\d$";
            Pattern p = Pattern.compile(postRegexp);
            Matcher matcher = p.matcher(sku);
            if (matcher.find()) {
                System.out.println("grups: " + matcher.groupCount());
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    System.out.println("SKU2: " + matcher.group(i));
                }
            } else {
                System.out.println("Do not match");
            }

            int delay = 1000;
            boolean debugTransport = true;
            if (args.length >= 1) {
                delay = Integer.parseInt(args[0]);
            }
            if (args.length >= 2) {
                debugTransport = Boolean.parseBoolean(args[1]);
            }
            ADRD_60_02_EMCU emcu = (ADRD_60_02_EMCU) ClassFactoryManager.getGlobal().getInstance("ADRD_60_02_EMCU");

            System.out.println(emcu);
            System.out.println("Delay: " + delay);
            DummySendable s = new DummySendable();
            s.addUnit(new DummySendableUnit("86582363543", null));
            // The middle unit is a comma typed with SHIFT_LEFT, which shows how a unit carries its
            // own modifiers.
            s.addUnit(new DummySendableUnit(",", Collections.singletonList(Modifiers.SHIFT_LEFT)));
            s.addUnit(new DummySendableUnit("3050958342734534abc", null));
            while (true) {
                emcu.getAllADvalue();
                emcu.send(s, new byte[] {10,13});
                Thread.sleep(delay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
