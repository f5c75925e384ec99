/*
 * Forwards tag reads and framework events to an MQTT broker. Reads arrive through process as
 * TagDataX batches and events through notify; each is turned into a byte record and offered to one
 * of two bounded multi-producer queues. The MQTTDispatcher thread drains both queues, runs the
 * configured JavaScript through the nashorn engine to build a topic and body, and publishes them
 * with the Paho client. Producers wake the dispatcher through the invQueue monitor, and
 * checkScripts and the dispatcher's evaluation methods share the script engine, its bindings and
 * the reusable wrapper list. Configuration arrives through onInit or fromXMap, which run
 * loadTransport, loadConfig (which creates the queues and engine through init) and startDispatcher
 * in that order. A failed publish drops the transport and makes the dispatcher sleep
 * RESOLUTION_IN_ERROR ms; with resend on, records younger than MAX_RETRY_TIME_SECS are re-queued.
 */
package com.welmevio.agent.impl.service;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.impl.alarm.AdvanNetAlarmManagement;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.EPCEvent;
import com.welmevio.spec.event.MultiEPCEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.EPCgen2Memory;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBatchProcessor;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ByteArray;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.GS1Util;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.TagDataUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.collections.Object2ObjectHashMap;
import com.welmevio.util.collections.Z0TagDataXValueLessExpireCache;
import com.welmevio.util.hashing.HashUtil;
import com.welmevio.util.net.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.SocketFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.impl.services.AbstractService;
import net.ihg.mutil.FileUtil;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.agrona.BitUtil;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.util.Debug;
import org.jctools.queues.MpmcArrayQueue;

/**
 * Notes:
 * Script variables:
 * 	-ctx_tags: Tag data provided by the event if supported(TAG_READ) or null if not
 * 	-ctx_tagno: Tag count is parameter supported.if supported(TAG_READ) or null if not
 *  -ctx_devid: Device Id (CNc id) 
 *  -ctx_uri: Converted uri from epc
 *  -ctx_epc: Current processed EPC as HexString
 *  -ctx_type: Event type
 *  -ctx_subtype: Event subtype (some events like alarms)
 *  -ctx_utc_timestamp: Event UTC timestamp
 *  -ctx_timestamp: Event timestamp for current location
 * 
 * TODO:
 * -Complete java docs
 * -Measure error rates and report
 * -If configured consecutive error times, switch state to ERROR and notify
 * -Enhance resend events with captured metrics (backoff errors etc)
 * -Check javascript expressed has return value. Otherwise, topic could be null
 * 
 */
public class MQTTService extends AbstractService implements EventListener, CronCallback, TagDataXBatchProcessor {
	protected static final ClassLog log = ClassLogFactory.getLog("[MQTT_SERVICE]");
	/**
	 * Not final: parseADConf rewrites it from the uriTemeraPatch key on every advanced-config
	 * load, and sets it to false when the key is absent. Because it is static, the value applies
	 * to every instance. EventHolder passes it to GS1Util.getURI when it builds each event's URI.
	 */
	private static boolean TEMERA_HACK = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.gs1.TEMERA_HACK", "com.welmevio.gs1.TEMERA_HACK", false);
	private static final int DEF_MQTT_QOS = 1;
	/**
	 * onInit uses this as the default for both timeoutSecs and connectionTimeout, while fromXMap
	 * takes the timeout default from DEF_MQTT_TCP_TIMEOUT_SECS instead; both default to 15 s
	 * unless global configuration overrides them.
	 */
	private static final int DEF_MQTT_CONNECTION_TIMEOUT_SECS = ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.ConnectionTimeoutSecs", "com.welmevio.MQTTService.ConnectionTimeoutSecs", 15);
	private static final int DEF_MQTT_TCP_TIMEOUT_SECS = ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.TCPTimeoutSecs", "com.welmevio.MQTTService.TCPTimeoutSecs", 15);
	/**
	 * Rounded up to a power of two, so the default 32000 becomes 32768. This is only the default
	 * for invMaxSize, and MpmcArrayQueue rounds whatever capacity it receives in the same way.
	 */
	private static final int DEF_INV_QUEUE_MAX = BitUtil.findNextPositivePowerOfTwo(ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.QueueSize", "com.welmevio.MQTTService.QueueSize", 32000));
	/**
	 * Default for invMaxBatch: the dispatcher drains at most this many records from each queue per
	 * cycle, and init sizes the script wrapper list to the same count.
	 */
	private static final int DEF_INV_BATCH_SIZE = 256;
	/**
	 * Same power-of-two rounding as the inventory default: 16000 becomes 16384.
	 */
	private static final int DEF_EVENT_QUEUE_MAX =  BitUtil.findNextPositivePowerOfTwo(ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.EventQueueSize", "com.welmevio.MQTTService.EventQueueSize", 16000));
	private static final boolean MQTT_AUTO_RECONNECT = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.MQTTService.AutoReconnect", "com.welmevio.MQTTService.AutoReconnect", true);
	/**
	 * Age limit for re-queuing when resend is on. Age is measured from the System.nanoTime value
	 * stamped when the record was queued. With the default 600, a tag queued 700 s ago is
	 * discarded, while one queued 30 s ago goes back to the queue.
	 */
	private static final int MAX_RETRY_TIME_SECS = ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.MaxRetryTimeSecs", "com.welmevio.MQTTService.MaxRetryTimeSecs", 600);
	private static final String TIME_FORMAT = ConfigurationHelper.getGlobal().getStringX("com.welmevio.MQTTService.TimeFormat", "com.welmevio.MQTTService.TimeFormat", "yyyyMMddHHmmss.SSS");
	/**
	 * Dispatcher sleep in milliseconds after a communication or script error; the default 60000
	 * pauses sending for one minute before the next attempt.
	 */
	private static final int RESOLUTION_IN_ERROR = ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.ErrorWaitTime", "com.welmevio.MQTTService.ErrorWaitTime", 60000);
	/**
	 * MAX_WAIT_TIME and MIN_WAIT_TIME clamp, in milliseconds, the adaptive sleep that the
	 * dispatcher computes from its last send time.
	 */
	private static final int MAX_WAIT_TIME = ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.MaxWaitTime", "com.welmevio.MQTTService.MaxWaitTime", 5000);
	private static final int MIN_WAIT_TIME = ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.MinWaitTime", "com.welmevio.MQTTService.MinWaitTime", 100);
	/**
	 * Default time-to-live of the duplicate-filter cache; a tag the cache already holds is not
	 * queued again.
	 */
	private static final int DEF_TAGTTL_SECS = ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.DefTagTTLSecs", "com.welmevio.MQTTService.DefTagTTLSecs", 30);
	private static final int DEF_TAGCACHE_SIZE = ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.DefTagCacheSize", "com.welmevio.MQTTService.DefTagCacheSize", 1024);
	/**
	 * Charset used to turn the script's body string into publish bytes; with US-ASCII,
	 * String.getBytes replaces characters outside that set with the charset's replacement byte.
	 */
	private static final String BYTE_ENCODING =  ConfigurationHelper.getGlobal().getStringX("com.welmevio.MQTTService.Encoding", "com.welmevio.MQTTService.Encoding", "US-ASCII");
	/**
	 * evalEventData rebuilds the ctx_alarms list at most once per this many milliseconds.
	 */
	private static final long ALARM_CACHE_REFRESH_RATE = 20000; //20sec
	/**
	 * Extra delay in milliseconds after the dispatcher finds data, so that more reads gather into
	 * the same batch; 0 skips the wait.
	 */
	private static final int WAIT_AFTER_FIRST_READ = ConfigurationHelper.getGlobal().getIntX("com.welmevio.MQTTService.WaitAfterFirstRead", "com.welmevio.MQTTService.WaitAfterFirstRead", 0);
	
	//Test values used to check the scripts
	private static final String TEST_DEV_ID = "_test_id_";
	private static final String TEST_DEV_IP = "_test_ip_";
	private static final String TEST_DEV_MAC = "_test_mac_";
	private static final String TEST_TYPE = "_test_event_type_";
	private static final String TEST_SUBTYPE = "_test_event_subtype_";
	private static final String TEST_EPC = "10101010101010101010101010";
	private static final String TEST_URI = "urn:epc:tag:sgtin-96:1.9999999.999999.9999";
	private static final String TEST_UTC_TIMESTAMP = "1562353674632";
	private static final String TEST_TIMESTAMP = "1562353974632";
	private static final String TEST_STATUS = "_test_status_";
	/**
	 * Not final because the static initializer assigns it; checkScripts binds it as ctx_tagno when
	 * it tests a tag-read script.
	 */
	private static String TEST_TAGSNO;
	/**
	 * The CTX_ names are the global variable names a configured script sees; they are the keys
	 * into the shared bindings, which are filled before each evaluation.
	 */
	private static final String CTX_DEVID = "ctx_devid";
	private static final String CTX_DEVIP = "ctx_devip";
	private static final String CTX_DEVMAC = "ctx_devmac";
	private static final String CTX_EPC = "ctx_epc";
	private static final String CTX_TYPE = "ctx_type";
	private static final String CTX_SUBTYPE = "ctx_subtype";
	private static final String CTX_URI = "ctx_uri";
	private static final String CTX_TAGS = "ctx_tags";
	private static final String CTX_TAGSNO = "ctx_tagno";
	private static final String CTX_UTC_TIMESTAMP = "ctx_utc_timestamp";
	private static final String CTX_TIMESTAMP = "ctx_timestamp";
	/**
	 * ctx_devstatus and ctx_alarms each cost a lookup per event, so evalEventData binds them only
	 * when loadConfig found these names in the config text.
	 */
	private static final String CTX_DEVSTATUS = "ctx_devstatus";
	private static final String CTX_ALARMS = "ctx_alarms";
	
	//Log throttling keys
	private static final String CONN_ERROR = "HTTP_SERVICE_CONN_ERR"; 
	/**
	 * Keys for LogUtil's time-based log throttling; fromXMap resets CONN_ERROR, MQTT_CLIENT_KEY
	 * and URL_KEY, so the first error after a reconfiguration is logged at once.
	 */
	private static final String MQTT_CLIENT_KEY = "MQTTClientImpl.XXX"; 
	private static final String MQTT_CLIENT_KEY2 = "MQTTClientImpl.XXXX"; 
	private static final String URL_KEY = "URLXT";
	/**
	 * Three sample wrappers built by the static initializer; checkScripts binds them as ctx_tags
	 * when it dry-runs a tag-read script.
	 */
	private static List<QueueDataWrapper> TEST_TAGS;
	 
	/**
	 * Result of a send attempt. On COMM_ERROR the dispatcher stops publishing the rest of the
	 * current batch and switches its sleep to RESOLUTION_IN_ERROR. With resend on, it also puts
	 * unsent items back in their queue.
	 */
	private static enum SentState {
		OK,
		COMM_ERROR
	};
	
	//Script runner
	private ScriptEngineManager engineManager = null;
	/**
	 * One engine and one bindings object serve every evaluation: checkScripts, evalData and
	 * evalEventData each fill the bindings and evaluate through them. Variables from one
	 * evaluation therefore stay visible to the next unless the bindings are cleared.
	 */
	private ScriptEngine engine = null;
	private Bindings bindings = null;
	
	private String broker, clientId; //target host data
	private int qos; //target host data
	private String user; //username for target host
	private char[] password; //password for target host
	/**
	 * Dispatcher sleep between cycles in milliseconds. The dispatcher resets it to 100 after each
	 * wake, raises it to RESOLUTION_IN_ERROR on errors, and otherwise sets it from the measured
	 * send time.
	 */
	private int resolution = 100; //switch event resolution on load or errors in millis
	private boolean silent; //just execute script, but does not publish (testing)
	private boolean resend; //tags not sent won't be discarded (unless older than MAX_RETRY_TIME_SECS)
	private Queue<EventHolder> eventQueue; //store sendable events
	private Queue<byte[]> invQueue; //store sendable event data
	/**
	 * Counts of script errors keyed by exception class and message; the dispatcher updates it and
	 * includes it in its throttled status message.
	 */
	private Map<String, Long> errors = new HashMap<String, Long>(); //errors found while evaluating javascript to know possible syntax problems
	private MQTTDispatcher dispatcher; //dispatch MQTT messages to target
	private Metric sendTime; //stats for publish time
	private Metric sentEvents; //stats for sent events
	private Metric sentEpcs; //stats for sent EPCs
	@SuppressWarnings("rawtypes")
	private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
	private Set<String> blockedMessageTypes = new HashSet<String>(); //exclude by message type just in case
	/**
	 * Parsed JSON array in which each entry is a map with string values for event, topic and body;
	 * validateConfig and checkScripts check this shape before the dispatcher uses it.
	 */
	private List<Map> config; //configuration mapped from json config
	private MQTTTransport transport; //communication protocol
	private int timeoutSecs; //socket timeout to target in secs
	private int connectionTimeout; //connection timeout to target in secs
	private int invMaxSize; //max inventory queue size
	private int eventMaxSize; //max event queue size
	private int invMaxBatch; //max tag inventory consumed in a single publish 
	private boolean invOneByOne; //consume one by one or in batch
	private boolean configError; //flag for configuration error
	private String jsonConfig; //json representation of the configuration
	/**
	 * Zero until a config is parsed; loadConfig compares the new text's hash with it and skips
	 * parsing and script checks when they match.
	 */
	private long jsonConfigHash = 0; //current json configutarion hash
	/**
	 * Hash of the connection settings the current transport was built with; stop resets it to 0 so
	 * the next loadTransport builds a new client.
	 */
	private long transportHash = 0; //current transport settings hash
	/**
	 * True only while onInit runs; during that time loadConfig logs config problems without
	 * posting a status message.
	 */
	private boolean loading = false; //loading config flag
	/**
	 * Duplicate filter for tag reads. It is null when tagTTLSecs is 0 or less, and process then
	 * queues every read.
	 */
	private Z0TagDataXValueLessExpireCache cache; //tag cache
	private String cronSpec; //cron spec for stats
	private CronHandler cronHandler; //cron handler for stats
	private int tagTTLSecs; //tag cache TTL
	private String adConf; //advanced properties
	private static long timeZoneOffset; //utils time zone offset 
	
	/**
	 * checkScripts sets processedReads and processedEvents from the configured event names.
	 * process and notify return at once when the matching flag is false, so reads or events
	 * without a script are never queued.
	 */
	private boolean processedReads; //has an event listener to process reads?
	private boolean processedEvents; //has an event listener to process regular events?
	private boolean useUpperCase;
	
	/**
	 * loadConfig sets these from a plain text search of the config, not from parsed scripts.
	 */
	private boolean isThereCtxDevStatus = false;
	private boolean isThereCtxAlarms = false;
	
	/**
	 * Per-event-type decision on whether notify queues the event: true, false, or absent when the
	 * type has not been seen yet. Once stored, the decision is reused for every later event of
	 * that type.
	 */
	private Object2ObjectHashMap<EventBaseType, Boolean> eventsCache = new Object2ObjectHashMap<EventBaseType, Boolean>();

	protected Boolean getCacheValue( EventBaseType de ) {
		return eventsCache.get(de);
	}

	protected void putInCache(EventBaseType event, boolean sendable) {
		eventsCache.put(event, sendable);
	}
	
	/**
	 * alarmCacheTimestamp holds the time in milliseconds when alarmCache was last rebuilt; 0
	 * forces a rebuild on first use.
	 */
	private long alarmCacheTimestamp = 0;
	private ArrayList<String> alarmCache = new ArrayList<String>();

	
	/**
	 * Startup path: reads settings from the configuration helper and registers the stats cron job.
	 * When enabled, it runs loadTransport, loadConfig and startDispatcher in that order, so the
	 * queues that loadConfig creates exist before the dispatcher thread starts polling them.
	 */
	@Override
	public void onInit() {
		// Marks the load so loadConfig does not post status messages; the finally block clears the
		// flag even when a step throws.
		this.loading = true;
		try
		{
			super.onInit();
			
			ConfigurationHelper ch = getConfigurationHelper();
			
			broker = ch.getString("broker", "");
			clientId = ch.getString("clientId", "");
			user = ch.getString("user", "");
			qos = ch.getInt("qos", DEF_MQTT_QOS);
			password = ch.getStringAsCharArray("password", null);
			timeoutSecs = ch.getIntX("timeout", "com.welmevio.mqtt.Timeout", DEF_MQTT_CONNECTION_TIMEOUT_SECS);
			connectionTimeout = ch.getIntX("connTimeout", "com.welmevio.mqtt.ConnectionTimeout", DEF_MQTT_CONNECTION_TIMEOUT_SECS);
			silent = ch.getBoolean("silent", false);
			invOneByOne = ch.getBoolean("invOneByOne", false);
			useUpperCase = ch.getBooleanX("useUpperCase", "com.welmevio.mqtt.UseUpperCase", true);
			resend = ch.getBoolean("resend", false);
			tagTTLSecs = ch.getInt("tagTTLSecs", DEF_TAGTTL_SECS);//if <=0 no distinct consumer
			
			//Parse sendable events
			EventUtil.parseSendableEvents(ch, eventTypes);
			// isBlocked checks the types listed here against both the message type name and the
			// event type name.
			blockedMessageTypes = EventUtil.parseBlockedEvents(ch);
			
			// These sizes take effect only when init first creates the queues and the wrapper
			// list; an existing queue keeps its capacity.
			invMaxSize = ch.getInt("invMaxSize", DEF_INV_QUEUE_MAX);
			invMaxBatch = ch.getInt("invMaxBatch", DEF_INV_BATCH_SIZE);
			eventMaxSize = ch.getInt("eventMaxSize", DEF_EVENT_QUEUE_MAX);
			
			//Cron spec
			cronSpec = ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0,10,20,30,40,50 * * * *");//every 10 mins
			// A blank spec skips stats logging altogether. The default spec fires every ten
			// minutes.
			if (!ObjectHelper.isVoid(cronSpec)) {
				//Remove existing cron handler (to update to new definition)
				if (cronHandler != null)
					CronManager.getGlobal().removeSpecification(cronHandler);
				
				// Registers this service as the CronCallback, so callback runs on each tick.
				// Removing the old handler first keeps a reload from registering a second job.
				cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
			}
			
			if (enabled) {
				
				//Load transport
				loadTransport();
				
				//Load configuration
				loadConfig();
				
				//Start dispatcher
				startDispatcher();
				
				//Tag cache
				if (tagTTLSecs > 0) {
					// Built anew on each load, so reads remembered by the previous cache are
					// forgotten. The TTL is converted to nanoseconds: the default 30 s becomes
					// 30,000,000,000 ns.
					this.cache = new Z0TagDataXValueLessExpireCache.Builder().doUseAntenna(true)
							.withInitialCapacity(DEF_TAGCACHE_SIZE).withTTLNS(TimeUnit.SECONDS.toNanos(tagTTLSecs)).build();
				}
				
				
			}
			
			//Time zone offset
			this.timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		}
		finally {
			this.loading=false;
		}
	}
	
	/**
	 * Applies advanced settings from a JSON object. When JSONUtil returns null nothing changes;
	 * any other non-map value throws InvalidFormatException, which fromXMap catches and reports.
	 * debug, verbose and TEMERA_HACK are set to false when their keys are absent, while
	 * useUpperCase changes only when its key is present.
	 */
	private void parseADConf(String jsonConf) {
		Object o = JSONUtil.fromJSON(jsonConf);
		if (o == null)
			return;
		if (!(o instanceof Map))
			throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());
		@SuppressWarnings("rawtypes")
		Map m = (Map)o;
		this.debug = ObjectHelper.getBoolean("debug", m, false);
		this.verbose = ObjectHelper.getBoolean("verbose", m, false);
		if (m.containsKey("useUpperCase"))
			this.useUpperCase = ObjectHelper.getBoolean("useUpperCase", m, true);
		MQTTService.TEMERA_HACK = ObjectHelper.getBoolean("uriTemeraPatch", m, false);
	}
	
	/**
	 * The script engine and both queues are created only once, so later changes to eventMaxSize or
	 * invMaxSize do not resize existing queues. Both are MpmcArrayQueues, which accept several
	 * producing and consuming threads; a size below 2 is raised to 2.
	 */
	private void init() {
		//Script testing engine (BEANAgent)
		if (engineManager == null) {
			// The manager, engine and bindings are created together, so the null check on
			// engineManager guards all three.
			this.engineManager = new ScriptEngineManager();
			this.engine = engineManager.getEngineByName("nashorn");
			this.bindings = new SimpleBindings();
		}
		
		//Create events queue
		if (eventQueue == null)
			eventQueue = new MpmcArrayQueue<EventHolder>(Math.max(this.eventMaxSize, 2));
			
		//Create inventories queue
		if (invQueue == null)
			invQueue = new MpmcArrayQueue<byte[]>(Math.max(this.invMaxSize, 2));
			
		//Create tag wrappers for script
		if (wrapper == null || wrapper.size() != this.invMaxBatch) {
			// Rebuilt whenever its size differs from invMaxBatch, because evalData loads one
			// wrapper per drained record by index and the dispatcher drains at most invMaxBatch
			// records per cycle.
			if (wrapper == null)
				wrapper = new ArrayList<QueueDataWrapper>();
			
			wrapper.clear();
			for(int i =0; i<this.invMaxBatch;i++) {
				// Each wrapper keeps the useUpperCase value current when it was built; a later
				// change through parseADConf reaches the wrappers only when this list is rebuilt.
				QueueDataWrapper entry = new QueueDataWrapper(this.useUpperCase);
				wrapper.add(entry);
			}
		}
		
	}
	
	/**
	 * Metric names contain the broker string, so a broker change opens a new set of metrics. start
	 * and fromXMap call this method; the send handlers and callback then record into and read from
	 * these fields.
	 */
	private void initMetrics() {
		//Stats
		sendTime = MetricsManager.getGlobal().getManagement().registerOrOpenMetric("/advannet/mqtt/" + broker + "/sendTime",  Metric.MetricType.Percentile, null, true);
		sentEpcs = MetricsManager.getGlobal().getManagement().registerOrOpenMetric("/advannet/mqtt/" + broker + "/sentEpcs",  Metric.MetricType.Counter, null, true);
		sentEvents = MetricsManager.getGlobal().getManagement().registerOrOpenMetric("/advannet/mqtt/" + broker + "/sentEvents",  Metric.MetricType.Counter, null, true);
	}
	
	private void loadTransport() {
		// The fingerprint sums a hash of broker, clientId and user, timeoutSecs and, when set, a
		// hash of the password. Changing only qos or connectionTimeout therefore keeps the current
		// client until it is dropped or stop resets transportHash.
		long tmp = HashUtil.hash((broker + clientId + user).toCharArray()) + this.timeoutSecs; 
		if (password != null)
			tmp += HashUtil.hash(this.password);
		
		if (transport == null || transportHash != tmp) {
			this.transportHash = tmp;
			
			// The old client is disconnected and closed before the replacement is built; the new
			// constructor connects at once and blocks for up to connectionTimeout seconds.
			if (transport != null)
				transport.shutdown();
			this.transport = getTransport(broker, clientId, qos, user, password);
		}
	}
	
	/**
	 * A terminated Thread cannot be started again, so a new dispatcher is created; a live one is
	 * left running. When the service is disabled, the running dispatcher is asked to stop and the
	 * field is cleared.
	 */
	private void startDispatcher() {
		if (enabled) {
			if (dispatcher == null || dispatcher.getState() == Thread.State.TERMINATED)
				dispatcher = new MQTTDispatcher();
			if (!dispatcher.isAlive()) //if dispatcher not alive start it
				try
				{
					dispatcher.start();
				} catch (IllegalThreadStateException e)
				{
					log.warn("", e);
				}
		}
		else {
			if (dispatcher != null) {
				dispatcher.shutdown();
				dispatcher = null;
			}
		}
	}


	/**
	 * Config is parsed and validated only when the text hash changes. The hash is stored before
	 * parsing, so a text that failed is not checked again until it changes. An empty config sets
	 * configError, which makes start() refuse to run; a config clears it.
	 */
	private void loadConfig() {
		init(); // the script engine and queues that checkScripts and the dispatcher use
		if (ObjectHelper.isVoid(jsonConfig)) {
			this.config = null;
			this.isThereCtxDevStatus = false;
			this.isThereCtxAlarms = false;

			String msg = "Config is not defined. Service is disabled.";
			log.info(msg);

			configError = true;
		} else {
			configError = false;
			try {
				// The hash of the raw text decides whether anything changed, so saving an
				// identical config again skips parsing, validation and the script dry-run.
				long tmp = HashUtil.hash(jsonConfig.toCharArray());
				//Check whether config changed (fast loading and deployment)
				if (this.jsonConfigHash != tmp) {
					this.jsonConfigHash = tmp;
					// A top-level value that is not a JSON array fails this cast and reaches the
					// catch below, as validation and script errors do.
					this.config = (List) JSONUtil.fromJSON(jsonConfig);

					validateConfig(config);
					//Check script file
					checkScripts();

					// These are substring searches over the whole JSON text, so the name appearing
					// anywhere, even inside a string literal, enables the extra bindings.
					this.isThereCtxDevStatus = jsonConfig.contains(CTX_DEVSTATUS);
					this.isThereCtxAlarms = jsonConfig.contains(CTX_ALARMS);
				}
			} catch (Exception e) {

				log.warn("Error loading configuration.", e);

				// During onInit the problem is only logged; at other times it is also posted to
				// the AdvanNet status.
				if (!this.loading) {
					AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
								AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, e.getMessage(), e),
								true, 60 * 1000);
				}
			}
		}
	}
	
	/**
	 * Recursively checks that every key is a string and every value is a string, a list of maps or
	 * a map. For example, [{"event":"TAG_READ","topic":"'t'","body":"var body='x'"}] passes, while
	 * a number value such as {"qos":1} throws INVALID_VALUE_TYPE, which loadConfig catches.
	 */
	private void validateConfig(List<Map> configList) {
		for (Map<?,?> m : configList) {
			for (Map.Entry<?,?> entry : m.entrySet()) {
				if (!(entry.getKey() instanceof String))
					throw new InvalidFormatException("INVALID_KEY_TYPE " + entry.getKey().getClass().getName());
				
				// The elements of a list are treated as maps, so calling this method on the list
				// applies the same rules to each nested entry.
				if(entry.getValue() instanceof List) {
					List<Map> tmp = (List<Map>) entry.getValue();
					validateConfig(tmp);
					continue;
				}
				else if(entry.getValue() instanceof Map) {
					Map tmp = (Map) entry.getValue();
					validateConfig(Collections.singletonList(tmp));
					continue;
				}
				//Real check for value type
				else if (!(entry.getValue() instanceof String)) {
					throw new InvalidFormatException("INVALID_VALUE_TYPE " + entry.getValue().getClass().getName());
				}
			}
		}
	}

	/**
	 * Scratch list reused by notify; it is cleared before each AdvanNetEventUtil.loadMessages
	 * call, so messages from a previous event do not carry into the next.
	 */
	List<Message> messages = new ArrayList<Message>();

	/**
	 * Entry point for framework events. It returns at once when the service is disabled, when no
	 * configured script handles non-read events, or while no config has been parsed.
	 * AdvanNetEvents are expanded into messages and their inner events queued; SystemEvents are
	 * queued directly; anything else is only logged.
	 */
	@Override
	public void notify(EventBase event)
	{
		if (!enabled || !this.processedEvents || config == null)
			return;
		// Special cached logic if Advannet event (cache by event-type)
		if (event instanceof AdvanNetEvent) {


			AdvanNetEvent de = (AdvanNetEvent)event;
			Boolean sendable = this.getCacheValue(de.getType());
			// First event of this type: it is sendable when EventUtil.isSendable accepts it and
			// none of its loaded messages is blocked. A MessageException while loading leaves the
			// type marked sendable.
			if (sendable == null) {
				// Check to see if event is an allowed until now event type
				sendable = true;
				if (EventUtil.isSendable(de, this.eventTypes )) {
					try {
						
						this.messages.clear();
						AdvanNetEventUtil.loadMessages(de, this.messages);
						for (Message m : this.messages) {
							EventMessage em = (EventMessage) m;
							AdvanNetEvent internalEvent = em.getEvent();
							//Check for blocked event types
							if (isBlocked(m)) {
								sendable = false;
								break;
							}
						}

					} catch (MessageException e) {
						log.error("Error sending event to", e);
					}
				} else {
					sendable = false;
				}
				// The decision is cached by event type, so later events of this type skip the
				// checks above even if their messages would differ.
				this.putInCache(de.getType(), sendable);
			}

			// The cached path keeps no messages, so they are loaded again for this event. Each
			// message gets the AdvanNet ID, and also the device ID when both the message and the
			// event are device-scoped, before its inner event is queued.
			if (sendable) {

				try {
					this.messages.clear();
					AdvanNetEventUtil.loadMessages(de, this.messages);
					for (Message m : this.messages) {
						EventMessage em = (EventMessage) m;
						AdvanNetEvent internalEvent = em.getEvent();
						if (m instanceof AdvanNetMessage)
							((AdvanNetMessage)m).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
						if (m instanceof DeviceMessage && de instanceof DeviceEvent)
							((DeviceMessage)m).setDeviceId(((DeviceEvent) de).getDeviceId());
						// This overload queues only EPCEvent and MultiEPCEvent; other inner events
						// are dropped without a log entry.
						addToQueue(internalEvent);
					}

				} catch (MessageException e) {
					log.error("Error sending event to", e);
				}

			}

		} else if (event instanceof SystemEvent) {

			// SystemEvents use the same type cache but only the isSendable check; the blocked-type
			// check does not apply to them.
			SystemEvent se = (SystemEvent) event;
			Boolean sendable = getCacheValue(se.getType());
			if (sendable == null) {
				// Check to see if event is an allowed until now event type
				sendable = EventUtil.isSendable(se, eventTypes);
				this.putInCache(se.getType(), sendable);
			}
			if (sendable) {
				addToQueue(se);
			}

		} else {
			log.warn("Unsupported event type: " + event);
			return;
		}
	}


	/**
	 * MpmcArrayQueue rounds its capacity up to a power of two, so size can exceed eventMaxSize.
	 * With eventMaxSize 1000 the capacity is 1024. When size reaches 1001 the loop below drops the
	 * 127 oldest, leaving 874.
	 */
	private void addToQueue(SystemEvent se) {
		EventHolder eh = new EventHolder(se);
		
		// offer fails only when the queue is at capacity; dropping the head first keeps the newest
		// event at the cost of the oldest.
		if (!eventQueue.offer(eh)) {
			eventQueue.poll();
			eventQueue.offer(eh);
		}
		
		//Remove excess of events in the queue
		if (eventQueue.size() > this.eventMaxSize) {
			log.info("Event queue is full[" + eventQueue.size() + "]. Removing older elements");
			for(byte x = Byte.MAX_VALUE;x-->0;) //Remove 127 elements to catch a fast burst
				eventQueue.poll();
		}
		// Wakes the dispatcher, which waits on the invQueue monitor for both queues.
		synchronized (invQueue) { 
			invQueue.notify(); 
		}
		
	}

	/**
	 * A message is blocked when its own type name or, for event messages, the inner event's type
	 * string is in blockedMessageTypes.
	 */
	private boolean isBlocked(final Message m) {
		String type = m.getType(); //get class type name
		if (blockedMessageTypes.contains(type))
			return true;
		//now check event type
		if (m instanceof EventMessage) {
			EventMessage em = (EventMessage)m;
			type = em.getEvent().getType().toString();
		}
		return blockedMessageTypes.contains(type);
	}
	
	/**
	 * Refuses to start while the last config load left configError set; otherwise it makes sure
	 * the queues, engine and metrics exist before the base class starts the service.
	 */
	@Override
	public void start() {
		if (this.configError) {
			log.info("Service is in error. Check config and restart application.");
			return;
		}

		init();

		initMetrics();
		
		super.start();
	}

	/**
	 * Reports connection state after a reconfiguration. testServer only checks whether the client
	 * is connected, so an IOException here means a connect failed or has not completed. A quick
	 * internet estimate then decides which message the user sees. Silent mode skips the test
	 * because nothing is published.
	 */
	private void checkConnection() {
		if (silent)
			return;
		try {
			long now = System.nanoTime();
			this.transport.testServer();
			log.info("Server tested successfuly in " + ((System.nanoTime() -  now)/1000) + " us");
		} catch (MalformedURLException e) {
				String msg = getServiceName() + ". Server test. Malformed MQTT definition. Broker: " + broker + " ClientID: " + clientId
						+ StringUtil.LINE_FEED + "Please check protocol/host/port configuration of " + getServiceName();
				
				log.error(msg);
			AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, e), true, 60*1000);
			
		} catch (IOException e) {
			//Test internet connectivity
			boolean internetAccess = NetworkUtil.estimateInternetAccess(1500);
			if (!internetAccess) {
				String msg = getServiceName() + ". Server test. It seems Internet is unavailable.";
				
				log.error(msg);
				
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, null), true, 60*1000);
				
				return;
			}
			String msg = getServiceName() + ". Server test. IO exception (" + e.getMessage() + ") Broker: " + broker + " ClientID: " + clientId
					+ StringUtil.LINE_FEED + "Please make sure the remote service[" + broker + "," + clientId + "] is enabled";
			
			log.error(msg);
			
			AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, e), true, 60*1000);
		}
	}
	
	/**
	 * Dry-runs every config entry against fixed test bindings, so script errors show up at load
	 * time rather than in the dispatcher. All problems are gathered and thrown as one
	 * ScriptException, which loadConfig catches and reports. Any entry naming TAG_READ sets
	 * processedReads; every other entry, including one with no event name, sets processedEvents.
	 */
	private void checkScripts() throws ScriptException {
		if (this.config == null) {

			String msg = getServiceName() + ". Script is not defined."
					+ StringUtil.LINE_FEED + "Please check scripts configuration of " + getServiceName();
			log.warn(msg);

			throw new ScriptException(msg);
		}
		
		this.processedReads = false;
		this.processedEvents = false;
		
		//Now check scripting
		StringBuilder scriptErrors = new StringBuilder();
		String ev = null;
		String topic = null; 
		String body = null; 
		for(Map m : this.config) {
			ev = ObjectHelper.getString("event", m, null);
			if ("TAG_READ".equals(ev))
				this.processedReads = true;
			else
				this.processedEvents = true;
			topic = ObjectHelper.getString("topic", m, null); 
			body = ObjectHelper.getString("body", m, null); 
			// An incomplete entry is reported and skipped, but the read and event flags were
			// already set from it.
			if (ObjectHelper.isVoid(ev) || ObjectHelper.isVoid(topic) || ObjectHelper.isVoid(body)) {
				scriptErrors.append("Event and/or Topic and/or Body is missing from config: " + m);
				scriptErrors.append('\n');
				continue;
			}
			//JS variables: event, topic and body
			try {
				bindings.clear();
				//Test context for reads/inventory or for regular events
				if (DeviceEvent.EventType.TAG_READ.toString().equals(ev) || DeviceEvent.EventType.INVENTORY_READ.toString().equals(ev)) {
					bindings.put(CTX_TAGS, TEST_TAGS);
					bindings.put(CTX_TAGSNO, TEST_TAGSNO);
					bindings.put(CTX_DEVID, TEST_DEV_ID);
					bindings.put(CTX_DEVIP, TEST_DEV_IP);
					bindings.put(CTX_DEVMAC, TEST_DEV_MAC);
				}
				else {
					bindings.put(CTX_DEVID, TEST_DEV_ID);
					bindings.put(CTX_DEVIP, TEST_DEV_IP);
					bindings.put(CTX_DEVMAC, TEST_DEV_MAC);
					bindings.put(CTX_EPC, TEST_EPC);
					bindings.put(CTX_URI, TEST_URI);
					bindings.put(CTX_TYPE, TEST_TYPE);
					bindings.put(CTX_SUBTYPE, TEST_SUBTYPE);
					bindings.put(CTX_UTC_TIMESTAMP, TEST_UTC_TIMESTAMP);
					bindings.put(CTX_TIMESTAMP, TEST_TIMESTAMP);
					bindings.put(CTX_DEVSTATUS, TEST_STATUS);
					bindings.put(CTX_ALARMS, new ArrayList<String>());
				}
				// Same order as evalData and evalEventData: the body script runs first, then the
				// topic expression is assigned to the global topic, then both globals are read
				// back. A failure at any step adds to scriptErrors.
				engine.setBindings(bindings, ScriptContext.GLOBAL_SCOPE );
				engine.eval(body);
				engine.eval("topic=" + topic);
				engine.eval("topic");
				engine.eval("body");
			} catch (ScriptException e) {
				scriptErrors.append("Invalid Javascript expression. Event: " + ev + " Topic: " + topic + " Body. " + body+ " Error: " + e.getMessage());
				scriptErrors.append('\n');
			}
			finally {
				// Clears the test values so they do not stay in the shared bindings that the
				// dispatcher uses.
				bindings.clear();
			}
		}
		
		//Handle errors
		if(scriptErrors.length() > 0) {
			String msg = getServiceName() + ". " + scriptErrors.toString()
					+ StringUtil.LINE_FEED + "Please check scripts configuration of " + getServiceName();
			log.error(msg);
			throw new ScriptException(scriptErrors.toString());
		}
	}

		
	/**
	 * Builds the Paho client, which connects inside its constructor and logs its own failures, so
	 * a client object is always returned.
	 */
	private MQTTTransport getTransport(String broker, String clientId, int qos, String user, char[] password) {
			return new PahoMQTTClientImpl(broker, clientId, qos, user, password);
	}


	
	/**
	 * Sets the dispatcher's shutdown flag and interrupts it, so a pending sleep or wait in run
	 * ends with InterruptedException and the thread returns. Resetting transportHash makes the
	 * next loadTransport build a new client even if the settings did not change.
	 */
	@Override
	public void stop() {
		super.stop();
		if (dispatcher != null) {
			dispatcher.shutdown = true;
			dispatcher.interrupt();
		}
		if (transport != null)
			transport.shutdown();
		transportHash = 0;
	}

	
	/**
	 * Does nothing; stop releases the dispatcher and the client.
	 */
	public void shutdown() {
	}
	
	private void addToQueue(AdvanNetEvent event) {
		if (event instanceof DeviceEvent) {
			DeviceEvent de = (DeviceEvent) event;
			if (de instanceof EPCEvent) {
				if (this.verbose)
					log.info("Adding event(epc) to queue");
				// The holder records the device, type, subtype, URI and timestamp from the event
				// at queue time, together with this EPC.
				EventHolder eh = new EventHolder(de, ((EPCEvent)de).getEPCBytes(), useUpperCase);
				
				// With the queue at capacity the oldest holder is dropped; the log line is
				// throttled to once per ten minutes.
				if (!eventQueue.offer(eh)) {
					if (LogUtil.shouldLogWithTimeFrequency("MQTT_EQ_FULL", 10*60*1000))
						log.info("Event queue is full[" + eventQueue.size() + "]. Removing oldest elements");
					eventQueue.poll();
					eventQueue.offer(eh);
				}

				synchronized (invQueue) { 
					invQueue.notify(); 
				}
			}
			else if(de instanceof MultiEPCEvent) {
				if (this.verbose)
					log.info("Adding event(multiepc) to queue");
				MultiEPCEvent mepc = (MultiEPCEvent) de;
				// One holder per EPC, all sharing the event's device, type and timestamp; a
				// MultiEPCEvent with three EPCs queues three holders and wakes the dispatcher
				// once.
				byte[][] bb = mepc.getEPCBytes();
				for(int i =0;i<bb.length;i++){
					EventHolder eh = new EventHolder(de, bb[i], this.useUpperCase);
					if (!eventQueue.offer(eh)) {
						if (LogUtil.shouldLogWithTimeFrequency("MQTT_EQ_FULL2", 10*60*1000))
							log.info("Event queue is full[" + eventQueue.size() + "]. Removing oldest elements");
						eventQueue.poll();
						eventQueue.offer(eh);
					}
				}
				
				synchronized (invQueue) { 
					invQueue.notify(); 
				}
			}
		}
	}

	/**
	 * Publishing abstraction used by processQueued and processEventQueued; send reports its
	 * outcome both through its return value and through one of the two handlers.
	 */
	private static interface MQTTTransport {
		void testServer() throws IOException;
		SentState send(String topic, byte[] content, MQTTOnCompletionHandler onCompletion, MQTTOnErrorHandler onError);
		void shutdown();
		String getBroker();
		int getQos();
		String getClientId();
	}
	
	@FunctionalInterface
	private static interface MQTTOnCompletionHandler {
		void onComplete(CallStatus state);
	} 

	@FunctionalInterface
	private static interface MQTTOnErrorHandler {
		void onError(Throwable t);
	} 
	
	/**
	 * Wraps the platform's default plain socket factory and sets the read timeout, in
	 * milliseconds, on every socket it creates.
	 */
	private static class SimpleSocketFactory extends SocketFactory {
		private SocketFactory inner;
		private int timeout;
		
		private SimpleSocketFactory(int timeoutMillis) {
			this.inner = SocketFactory.getDefault();
			this.timeout = timeoutMillis;
		}
		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			Socket s = inner.createSocket(host, port);
			s.setSoTimeout(this.timeout);
			return s;
		}
		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			Socket s = inner.createSocket(host, port);
			s.setSoTimeout(this.timeout);
			return s;
		}
		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
			Socket s = inner.createSocket(host, port, localHost, localPort);
			s.setSoTimeout(this.timeout);
			return s;
		}
		
		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			Socket s = inner.createSocket(address, port, localAddress, localPort);
			s.setSoTimeout(this.timeout);
			return s;
		}
		
	}
	
	
	
	/**
	 * Delegates to the default SSL factory. On each connected socket it creates, it sets the read
	 * timeout and the single SNI server name from setHostname. Layering over an existing socket
	 * passes straight through.
	 */
	private static class SNISSLSocketFactory extends SSLSocketFactory {
		private SSLSocketFactory def = (SSLSocketFactory) SSLSocketFactory.getDefault();
		List<SNIServerName> serverNames = new ArrayList<>(1);
		private int timeout;
		
		private SNISSLSocketFactory(int timeout) {
			this.timeout = timeout;
		}
			
		/**
		 * Replaces the SNI list with one host name; sockets created before the first call carry an
		 * empty server-name list.
		 */
		private void setHostname(String hostname) {
			SNIHostName serverName = new SNIHostName(hostname);
			serverNames.clear();
			serverNames.add(serverName);
		}
		
		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return def.createSocket(s, host, port, autoClose);
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return def.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return def.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			Socket socket = def.createSocket(host,  port);
			socket.setSoTimeout(timeout);
			
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setServerNames(this.serverNames);
				((SSLSocket)socket).setSSLParameters(params);
			}
			
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			Socket socket = def.createSocket(host,  port);
			socket.setSoTimeout(timeout);
			
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setServerNames(this.serverNames);
				((SSLSocket)socket).setSSLParameters(params);
			}
			
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
				throws IOException, UnknownHostException {
			Socket socket = def.createSocket(host,  port,  localHost, localPort);
			socket.setSoTimeout(timeout);
			
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setServerNames(this.serverNames);
				((SSLSocket)socket).setSSLParameters(params);
			}
			
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException {
			Socket socket = def.createSocket(address,  port,  localAddress, localPort);
			socket.setSoTimeout(timeout);			
			
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setServerNames(this.serverNames);
				((SSLSocket)socket).setSSLParameters(params);
			}
			
			return socket;
		}
		
	}

	/**
	 * TLS factory built on its own SSLContext. Every socket it creates, including unconnected ones
	 * from the no-argument createSocket, gets the read timeout and the SNI name from setHostname.
	 * PahoMQTTClientImpl installs it for ssl brokers.
	 */
	private static class SNISSLSocketFactoryX extends SSLSocketFactory {
		private SSLContext sslContext;
		List<SNIServerName> serverNames = new ArrayList<>(1);
		private int timeout;
		
		private SNISSLSocketFactoryX(int timeout) {
	        try
			{
				sslContext = SSLContext.getInstance("TLS");
				//Default trust managers validate the broker certificate chain
				sslContext.init(null, null, null);
			} catch (KeyManagementException | NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
	        this.timeout = timeout;
		}
			
		private void setHostname(String hostname) {
			SNIHostName serverName = new SNIHostName(hostname);
			serverNames.clear();
			serverNames.add(serverName);
		}
		
		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			// Layered sockets pass through without the timeout or SNI settings.
			return sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
		}
		
		@Override
		public Socket createSocket() throws IOException {
			Socket socket = sslContext.getSocketFactory().createSocket();
			socket.setSoTimeout(timeout);
			
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setServerNames(this.serverNames);
				((SSLSocket)socket).setSSLParameters(params);
			}
			
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			Socket socket = sslContext.getSocketFactory().createSocket(host,  port);
			socket.setSoTimeout(timeout);
			
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setServerNames(this.serverNames);
				((SSLSocket)socket).setSSLParameters(params);
			}
			
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
				throws IOException, UnknownHostException {
			Socket socket = sslContext.getSocketFactory().createSocket(host,  port,  localHost, localPort);
			socket.setSoTimeout(timeout);
			
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setServerNames(this.serverNames);
				((SSLSocket)socket).setSSLParameters(params);
			}
			
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException {
			Socket socket = sslContext.getSocketFactory().createSocket(address,  port,  localAddress, localPort);
			socket.setSoTimeout(timeout);			
			
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setServerNames(this.serverNames);
				((SSLSocket)socket).setSSLParameters(params);
			}
			
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return sslContext.getSocketFactory().getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return sslContext.getSocketFactory().getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			Socket socket = sslContext.getSocketFactory().createSocket(host,  port);
			socket.setSoTimeout(timeout);
			
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setServerNames(this.serverNames);
				((SSLSocket)socket).setSSLParameters(params);
			}
			
			return socket;
		}
		
	}
	
	
	/**
	 * Synchronous Paho client. The constructor connects at once with a clean session and in-memory
	 * persistence, so unacknowledged messages do not survive a restart. A failed connect is logged
	 * and the object is kept, so testServer and send report the problem later.
	 */
	private class PahoMQTTClientImpl implements MQTTTransport, MqttCallback {
		final String broker, clientId;
		final int qos;
		final MemoryPersistence mp = new MemoryPersistence();
		/**
		 * Field initialisers run before the constructor body and read the outer timeoutSecs, so
		 * the default 15 s becomes a 15000 ms read timeout fixed for this client's lifetime.
		 */
		SNISSLSocketFactoryX sslFactory = new SNISSLSocketFactoryX(timeoutSecs * 1000);
		SimpleSocketFactory socketFactory = new SimpleSocketFactory(timeoutSecs * 1000);
		
		private MqttClient mqttClient;
		private MqttConnectOptions connOpts;
		private Debug  debugClass;
				
		PahoMQTTClientImpl(final String broker, final String clientId, final int qos, final String user, char[] password) {
			this.broker = broker;
			this.clientId = clientId;
			this.qos = qos;
			try
			{
				mqttClient = new MqttClient(broker, clientId, mp);
				debugClass = mqttClient.getDebug();
				connOpts = new MqttConnectOptions();
				connOpts.setCleanSession(true);
				connOpts.setConnectionTimeout(connectionTimeout);
				connOpts.setAutomaticReconnect(MQTT_AUTO_RECONNECT);
				
				// Any broker string containing "ssl" switches to the SNI-aware TLS factory, using
				// the host part from getServerName as the server name.
				if (broker.indexOf("ssl")!=-1) {
					sslFactory.setHostname(getServerName(broker));
					connOpts.setSocketFactory(sslFactory);
				}
				
				if(ObjectHelper.isNotVoid(user)) {
					System.out.println("Username set: " + user);
					connOpts.setUserName(user); 
				}
				if (ObjectHelper.isNotVoid(password)) {
					System.out.println("Password set: ******");
					connOpts.setPassword(password);
				}
				
				// Blocks for up to connectionTimeout seconds; an MqttException here leaves
				// mqttClient created but not connected.
				mqttClient.connect(connOpts);
				
				System.out.println("Connected[" + mqttClient.isConnected() + "] mqtt@" + broker
						+ " " +(ObjectHelper.isNotVoid(user) ? (":" + user) : "")
						+ " " + (ObjectHelper.isNotVoid(password) ? (":*******") : ""));
				
				//Lets send the mqqt opt debug info
				if (debugClass != null) {
					debugClass.dumpClientComms();
					debugClass.dumpClientDebug();
				}
				
			} catch (MqttException e)
			{
				log.error("Unable to connect to mqtt@" + broker
					+ " " +(ObjectHelper.isNotVoid(user) ? (":" + user) : "")
					+ " " + (ObjectHelper.isNotVoid(password) ? (":*******") : "")
					+ ": " + e.getMessage() + ". We will try to connect later on..."
				);
				if (debug || LogUtil.shouldLogWithTimeFrequency(MQTT_CLIENT_KEY2, 10*60*1000)) {
					//Print stack trace trying to get a bit of light on this
					log.error("", e);
				}
				if (debugClass != null) {
					debugClass.dumpClientDebug();
				}
				
			}
		}
		
		private String getServerName(String broker) {
			if (!ObjectHelper.isVoid(broker)) {
				//tcp://test.mosquitto.org:1883
				int index1 = broker.indexOf(':');
				int index2 = broker.indexOf(':', index1 + 1);
				if (index2 == -1)
					return broker.substring(index1 + 3);
				else
					return broker.substring(index1 + 3, index2);
			}
			return null;
		}
		
		/**
		 * MqttClient.publish blocks until delivery completes at the configured qos. On success the
		 * completion handler runs and its state is returned. On MqttException the error handler
		 * runs and COMM_ERROR is returned, which makes the caller drop this client.
		 */
		@Override
		public SentState send(String topic, byte[] content, MQTTOnCompletionHandler handler, MQTTOnErrorHandler error) {
			CallStatus status = new CallStatus();
			try {
				if (debug)
					log.info("publishing: " + new String(content));
				mqttClient.publish(topic, content, this.qos, false);
				status.state = SentState.OK;
				handler.onComplete(status);
				return status.state;
			}
			catch (MqttException ex) {
				log.error("Error accessing MQTT broker: " + broker + ". Error: " + ex.getMessage());
				if(debug || LogUtil.shouldLogWithTimeFrequency(MQTT_CLIENT_KEY, 10*60*1000)) 
					//Print stack trace trying to get a bit of light on this
					log.error("", ex);
				error.onError(ex);
				return SentState.COMM_ERROR;
			}
		}
		
		/**
		 * Only reports connection state and does not open a connection. NOT_INITED means the
		 * constructor failed before the client was created.
		 */
		@Override
		public void testServer() throws IOException {
			if (mqttClient != null) {
				if (mqttClient.isConnected()) {
					return;
				}
				throw new IOException("NOT_CONNECTED");
			}
			throw new IOException("NOT_INITED");
		}

		/**
		 * Disconnects if still connected and then closes the client; errors are printed, not
		 * rethrown, so callers can drop the reference afterwards.
		 */
		@Override
		public void shutdown() {
			if (mqttClient != null) {
				try
				{
					if (mqttClient.isConnected())
						mqttClient.disconnect();
					mqttClient.close();
				} catch (MqttException e)
				{
					e.printStackTrace();
				}
			}
			
		}

		@Override
		public String getBroker() {
			return this.broker;
		}

		@Override
		public int getQos() {
			return this.qos;
		}

		@Override
		public String getClientId() {
			return this.clientId;
		}

		@Override
		public void connectionLost(Throwable cause) {
			log.error("", cause);
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			//Not used for publishing only
			if (debug) {
				log.info("Message arrived for topic[" + topic + "]" + message);
			}
			
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			if (debug)
				log.info("Message delivered: " + token);
		}
	}
	
	/**
	 * Mutable result passed to the completion handler, which sets state before send returns it.
	 */
	private class CallStatus {
		SentState state;
	}
	
	/**
	 * Single consumer thread for both queues. Each cycle sleeps resolution ms and waits until
	 * either queue has data. It then drains and publishes up to invMaxBatch tag records and,
	 * unless a communication error occurred, up to invMaxBatch events.
	 */
	private class MQTTDispatcher extends Thread {
		
		/**
		 * Checked after each sleep and after each sending phase; stop also interrupts the thread,
		 * so a pending sleep or wait ends at once.
		 */
		private boolean shutdown = false;
		
		public MQTTDispatcher(){
			super("Welmevio.AdvanNet.MQTTDispatcher");
		}
		
		public void shutdown() {
			this.shutdown = true;
		}
		
		@Override
		public void run() {
			int counter;
			boolean exit = false, inCommError = false;
			EventHolder eholder = null;
			// The batch lists are reused across cycles and cleared before each drain.
			List<EventHolder> eventBatch = new ArrayList<EventHolder>();
			byte[] tagdatatmp = null;
			List<byte[]> batch = new ArrayList<byte[]>(); 
			while(!shutdown) {
				try {
					if(debug)
						log.info("MQTTDispatcher() Waiting for: " + resolution);
					try {
						// An interrupt here, sent by stop, ends the thread.
						Thread.sleep(resolution);
					}
					catch (InterruptedException e) { //if not enabled just leave
						return;
					}
					
					inCommError = false;
					resolution = 100; //after each wake reset resolution until an error occurs
					
					//First check for available inv data
					while(invQueue.isEmpty() && eventQueue.isEmpty()) { //better use interrupt maybe
						synchronized(invQueue) {
							// The 10 s timeout re-runs the emptiness check even when a notify
							// arrives between the check and the wait. Producers of both queues
							// notify this same invQueue monitor.
							invQueue.wait(10*1000);
						}
					}
					
					if (WAIT_AFTER_FIRST_READ > 0) {
						log.info("WAIT_AFTER_FIRST_READ[" + WAIT_AFTER_FIRST_READ + "] waiting for other reads...");
						try
						{
							Thread.sleep(WAIT_AFTER_FIRST_READ);
						} catch (InterruptedException e)
						{
							return;
						}
					}
					
					if(shutdown) return;
					
					// Start of the send phase; the adaptive resolution is derived from the time
					// elapsed since this point.
					long now = System.nanoTime();
					counter = 0;

					//Now extract batch and send
					batch.clear();
					// counter++ < invMaxBatch caps the drain: with invMaxBatch 256 and 1000 queued
					// records, 256 are sent now and the rest in later cycles.
					while(counter++ < invMaxBatch && (tagdatatmp = invQueue.poll()) != null)
						batch.add(tagdatatmp);
					if (batch.size() > 0) {
							
							//Send to target
							if (invOneByOne) {
								// One-by-one mode runs a separate script evaluation and publish
								// call for each record.
								for(byte[] tagdata : batch) {
									// After a communication error in this batch, the remaining
									// records are not published. With resend they go back into
									// invQueue if younger than MAX_RETRY_TIME_SECS; otherwise they
									// are dropped.
									if (inCommError) {
										if (resend) {
											//If resending, lets manage maximum age
											long createAgoSecs = ((System.nanoTime() - ByteUtil.getLong(tagdata, 0)) / 1000000000L);
											if (debug)
												MQTTService.log.warn("Re-queing tag received " + createAgoSecs + " secs ago.");
											if (createAgoSecs < MAX_RETRY_TIME_SECS) {
												//Add to queue for event when error
												if (!invQueue.offer(tagdata)) {
													if (debug || LogUtil.shouldLogWithTimeFrequency("queuefullmqtt", 10*60*1000))
														MQTTService.log.warn("Queue is full. Ignoring element: " + HexStringX.printHex(tagdata));
												}
											}
											else {
												if (debug || LogUtil.shouldLogWithTimeFrequency("discardmqtt", 10*60*1000))
													MQTTService.log.warn("Tag received " + createAgoSecs + " secs ago. Discarding element due to timeout: " + HexStringX.printHex(tagdata));
											}
										}
										// Records after a failure are not published in this cycle;
										// without resend they are dropped.
										continue;
									}
									//Try to process a single event
									SentState state = processQueued(tagdata);
									if (SentState.OK != state) {
										if (SentState.COMM_ERROR == state) {
											inCommError = true;
											resolution = RESOLUTION_IN_ERROR;
										}
										// A record that failed with any non-OK state goes back to
										// the queue if it is young enough; when the queue is full,
										// the head is dropped to make room.
										if (resend) {
											//If resending, lets manage maximum age
											long createAgo = ((System.nanoTime() - ByteUtil.getLong(tagdata, 0)) / 1000000000L);
											if (debug)
												MQTTService.log.warn("Re-queing tag that failed to be sent. Received " + createAgo + " secs ago.");
											if (createAgo < MAX_RETRY_TIME_SECS) {
												// If reached here, failed to send but lets store for re-try
												if (!invQueue.offer(tagdata)) {
													//Remove older
													byte[] tmp = invQueue.poll(); //removes head
													//Try to add
													if (!invQueue.offer(tagdata))
														if (debug || LogUtil.shouldLogWithTimeFrequency("queuefullmqtt", 10*60*1000))
															MQTTService.log.warn("Queue is full. Ignoring element: " + HexStringX.printHex(tmp));
												}
											}
											else {
												if (debug || LogUtil.shouldLogWithTimeFrequency("discardmqtt", 10*60*1000))
													MQTTService.log.warn("Tag received " + createAgo + " secs ago. Discarding element due to timeout: " + HexStringX.printHex(tagdata));
											}
										}
									}
								}
								
								//Lets measure time to define processing interval
								if (inCommError)
									continue; //if we have a communications error don't try to optimise interval
								
								//Calculate time in millis
								long diff = (System.nanoTime() - now) / 1000000L;
								// Average milliseconds per record, clamped to
								// MIN_WAIT_TIME..MAX_WAIT_TIME: 20 records in 600 ms give 30,
								// which is raised to the default 100.
								diff /= batch.size();
								resolution = (int)MathUtil.limit(diff, MIN_WAIT_TIME, MAX_WAIT_TIME);//add some bounds just in case
								inCommError = false;
							}
							else {
								// Batch mode publishes the whole batch as one message built by a
								// single script evaluation.
								SentState state = processQueued(batch);
								if (SentState.OK != state) {
									if (SentState.COMM_ERROR == state) {
										inCommError = true;
										resolution = RESOLUTION_IN_ERROR;
									}
									//Process but notify in case of error
									if (resend) {
										// On failure, each record of the batch is re-queued or
										// discarded according to its own age; a full queue loses
										// its head to make room.
										for(byte[] tagdata : batch) {
											//If resending, lets manage maximum age
											long createAgoSecs = ((System.nanoTime() - ByteUtil.getLong(tagdata, 0)) / 1000000000L);
											if (createAgoSecs < MAX_RETRY_TIME_SECS) {
												//Add to queue for event when error
												if (!invQueue.offer(tagdata)) {
													//Remove older
													byte[] tmp = invQueue.poll();
													//Try to add again
													invQueue.offer(tagdata);
													if (debug || LogUtil.shouldLogWithTimeFrequency("queuefullmqtt", 10*60*1000))
														MQTTService.log.warn("Queue is full. Ignoring element: " + HexStringX.printHex(tmp));
												}
											}
											else {
												if (debug || LogUtil.shouldLogWithTimeFrequency("discardmqtt", 10*60*1000))
													MQTTService.log.warn("Tag received " + createAgoSecs + " secs ago. Discarding element due to timeout: " + HexStringX.printHex(tagdata));
											}
										}
										
									}
								}
								else {
									// Here the whole batch time is used directly: 2500 ms stays
									// 2500, and 8000 ms is capped at the default 5000.
									long diff = (System.nanoTime() - now) / 1000000L;
									resolution = (int)MathUtil.limit(diff, MIN_WAIT_TIME, MAX_WAIT_TIME);//add some bounds just in case
									inCommError = false;
								}
							}
					}
				
					if(shutdown) return;
					if (inCommError)
						continue; //this is to focus on comms errors (resend if needed)
					
					//Now try to deal with events queue
					counter = 0;

					//Now extract batch and send
					eventBatch.clear();
					// Events are limited to invMaxBatch per cycle, like tag records.
					while(counter++ < invMaxBatch && (eholder = eventQueue.poll()) != null)
						eventBatch.add(eholder);
					if (eventBatch.size() > 0) {
						
						//Send to target
						for(EventHolder eh : eventBatch) {
							if (inCommError) {
								if (resend) {
									//If resending, lets manage maximum age
									long createAgoSecs = ((System.nanoTime() - eh.creation) / 1000000000L);
									if (createAgoSecs < MAX_RETRY_TIME_SECS) {
										//Add to queue for event when error
										if (!eventQueue.offer(eh)) {
											if (debug || LogUtil.shouldLogWithTimeFrequency("queuefullmqtt", 10*60*1000))
												MQTTService.log.warn("Queue is full. Ignoring element: " + HexStringX.printHex(eh.data.data));
										}
									}
									else {
										if (debug || LogUtil.shouldLogWithTimeFrequency("discardmqtt", 10*60*1000))
											MQTTService.log.warn("Tag received " + createAgoSecs + " secs ago. Discarding element due to timeout: " + HexStringX.printHex(eh.data.data));
									}
								}
								continue;
							}
							//Try to process a single event
							SentState state = processEventQueued(eh);
							if (SentState.OK != state) {
								if (SentState.COMM_ERROR == state) {
									inCommError = true;
									resolution = RESOLUTION_IN_ERROR;
								}
								if (resend) {
									//If resending, lets manage maximum age
									long createAgoSecs = ((System.nanoTime() - eh.creation) / 1000000000L);
									if (createAgoSecs < MAX_RETRY_TIME_SECS) {
										// If reached here, failed to send but lets store for re-try
										if (!eventQueue.offer(eh)) {
											//Remove older
											EventHolder tmp = eventQueue.poll(); //removes head
											//Try to add
											if (!eventQueue.offer(eh))
												if (debug || LogUtil.shouldLogWithTimeFrequency("queuefullmqtt", 10*60*1000))
													MQTTService.log.warn("Queue is full. Ignoring element: " + HexStringX.printHex(tmp.data.data));
										}
									}
									else {
										if (debug || LogUtil.shouldLogWithTimeFrequency("discardmqtt", 10*60*1000))
											MQTTService.log.warn("Tag received " + createAgoSecs + " secs ago. Discarding element due to timeout: " + HexStringX.printHex(eh.data.data));
									}
								}
							}
							else {
								// Measured from the start of the whole send phase, so after many
								// events the resolution grows toward MAX_WAIT_TIME.
								long diff = (System.nanoTime() - now) / 1000000L;
								resolution = (int)MathUtil.limit(diff, MIN_WAIT_TIME, MAX_WAIT_TIME);//add some bounds just in case
								//Now we assume there were no errors
								inCommError = false; //for the receive thread at least
							}
						}
					}
				
					if(shutdown) return;
					
					//now check for exit
					if (exit)
						return;
				}
				catch (InterruptedException e) {
					return;
				}
				catch (OutOfMemoryError e) {
					// Out of memory ends the process with exit status 45 instead of leaving a
					// half-working dispatcher running.
					log.error(e.getMessage(), e);
					System.exit(45);
				}	
				catch (ScriptException e) {
					// Errors are counted per class and message; the log entry and status message
					// for each key are throttled to once every three minutes.
					String key = e.getClass().getName() + "::" + e.getMessage();
					Long t = errors.get(key);
					if (t == null)
						errors.put(key, 1L);
					else 
						errors.put(key, t + 1L);
					if(LogUtil.shouldLogWithTimeFrequency(getClass().getName() + key, 3*60*1000)) {
						String msg = MQTTService.log.getClassname() + ". Javascript engine error when sending data to: "
								+ broker + " Error[" + e.getClass().getName() + "]: " +  e.getMessage()
								+ ". Not all errors will be reported. Errors found since start time: " + errors;
						MQTTService.log.error("", e);
						
						AdvanNetUtil.getStatus().addMessage(
								AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM, (String)null, msg, null),
								true, 0);//only 4 my eyes
						
					}
					inCommError = true; //cheat to avoid re-trying
					resolution = RESOLUTION_IN_ERROR;
				}
				catch (Throwable t) {
					// Any other failure, such as a ClassCastException when a script leaves a
					// non-string topic or body, pauses sending for RESOLUTION_IN_ERROR; the report
					// is throttled to once per 30 minutes.
					inCommError = true; //cheat to avoid re-trying
					resolution = RESOLUTION_IN_ERROR;
					//Add message and report error to console
					if (LogUtil.shouldLogWithTimeFrequency(URL_KEY, 30*60*1000)) {
						String msg = "Error in " + getClass().getName();
						log.error(msg, t);
                        AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, t),
								true, 60 * 1000);
					}
				}
			}//while
		}//run
	}

	//Event serialized in a single array: timestamp, then length-prefixed device, epc, type, subtype and uri
	public static class EventHolder {
		/**
		 * Layout of data: an 8-byte timestamp at 0, then a 2-byte length followed by the bytes for
		 * each of device, EPC, type, subtype and URI in turn. With a 2-byte device ID, a 12-byte
		 * EPC and the type "TAG_READ", the device starts at 10, the EPC at 14 (12 + devLength) and
		 * the type at 28, and the array is 40 bytes.
		 */
		ByteArray data;
		
		/**
		 * Field lengths are cached as shorts so the getters can compute offsets without reading
		 * the length prefixes; each field must stay under 32768 bytes for the cast to keep its
		 * value.
		 */
		private short devLength;
		private short epcLength;
		private short typeLength;
		private short subTypeLength;
		private short uriLength;
		/**
		 * System.nanoTime at construction, used only for the dispatcher's retry age; the published
		 * timestamp is the one stored in data.
		 */
		private long creation;
		private boolean useUpperCase;
		
		/**
		 * For SystemEvents, the device comes from DeviceUtil.getTheOnlyDevice, the EPC is empty,
		 * and subtype and URI are written as zero lengths. The timestamp is the current wall-clock
		 * time rather than one taken from the event.
		 */
		public EventHolder(SystemEvent se) {
			this.creation = System.nanoTime();
			
			byte[] uri = null;
			byte[] epc = new byte[0];
			byte[] dev = DeviceUtil.getTheOnlyDevice().getID().getBytes();
			byte[] type = se.getType().toString().getBytes();
			byte[] subtype = null;
			
			this.data = new ByteArray(8 + 2 + dev.length + epc.length + 2 + type.length + 2 + (subtype!=null? subtype.length : 0) + 2 + (uri!=null? uri.length : 0) + 2);
			
			this.devLength = (short)dev.length;
			this.epcLength = (short)epc.length;
			this.typeLength = (short)type.length;
			this.subTypeLength = (short)(subtype!=null? subtype.length : 0);
			this.uriLength = (short)(uri!=null? uri.length : 0);
			this.data.setu64(System.currentTimeMillis());
			
			//device
			this.data.setu16(dev.length);
			this.data.setBytes(dev);
			//epc
			this.data.setu16(epc.length);
			this.data.setBytes(epc);
			//type
			this.data.setu16(type.length);
			this.data.setBytes(type);
			//subtype
			if (subtype != null) {
				this.data.setu16(subtype.length);
				this.data.setBytes(subtype);
			}
			else
				this.data.setu16(0);
			//uri
			if (uri == null)
				this.data.setu16(0);
			else {
				this.data.setu16(uri.length);
				this.data.setBytes(uri);
			}
		}
		
		public EventHolder(DeviceEvent de, byte[] epc, boolean useUpperCase) {
			this.useUpperCase = useUpperCase;
			this.creation = System.nanoTime();
			
			byte[] uri = null;
			// When the EPC cannot be decoded, the URI stays null and is stored with length 0.
			EPCDecoded decoded = TagUtil.decode(epc, "auto");
			if(decoded != null) {
				uri = GS1Util.getURI(decoded, TEMERA_HACK);
			}
			
			byte[] dev = de.getDeviceId().getBytes();
			byte[] type = de.getType().toString().getBytes();
			byte[] subtype = null;
			// Only TAG_ALARM events carry a subtype, the alarm type name; the cast relies on every
			// TAG_ALARM event being a TagAlarmEvent.
			if(DeviceEvent.EventType.TAG_ALARM==de.getType()) {
				TagAlarmEvent ta = (TagAlarmEvent)de;
				subtype = ta.getAlarmType().toString().getBytes();
			}
			
			this.data = new ByteArray(8 + 2 + dev.length + epc.length + 2 + type.length + 2 + (subtype!=null? subtype.length : 0) + 2 + (uri!=null? uri.length : 0) + 2);
			
			this.devLength = (short)dev.length;
			this.epcLength = (short)epc.length;
			this.typeLength = (short)type.length;
			this.subTypeLength = (short)(subtype!=null? subtype.length : 0);
			this.uriLength = (short)(uri!=null? uri.length : 0);
			// Unlike the SystemEvent constructor, this one takes the timestamp from the event
			// itself.
			this.data.setu64(de.getTimeStamp());
			
			//device
			this.data.setu16(dev.length);
			this.data.setBytes(dev);
			//epc
			this.data.setu16(epc.length);
			this.data.setBytes(epc);
			//type
			this.data.setu16(type.length);
			this.data.setBytes(type);
			//subtype
			if (subtype != null) {
				this.data.setu16(subtype.length);
				this.data.setBytes(subtype);
			}
			else
				this.data.setu16(0);
			//uri
			if (uri == null)
				this.data.setu16(0);
			else {
				this.data.setu16(uri.length);
				this.data.setBytes(uri);
			}
		}

		public long getDate() { return getTime(); }
		
		/**
		 * Reads back the 8-byte timestamp at offset 0.
		 */
		public long getUTC() {
			return this.data.getu64at(0);
		}
		
		/**
		 * Adds the static timeZoneOffset; with an offset of +2 hours, 7,200,000 ms are added to
		 * the UTC value.
		 */
		public long getTime() {
			return getUTC() + MQTTService.timeZoneOffset;
		}
		
		public byte[] getDevidBytes() {
			// The device ID starts at 10, after the timestamp and its own 2-byte length.
			return this.data.getBytes(10, this.devLength);
		}
		
		public String getDevIdString() {
			return new String(getDevidBytes());
		}
		
		public byte[] getEPCBytes() {
			return this.data.getBytes(12  + this.devLength, this.epcLength);
		}
		
		public String getHexEPC() {
			// The case follows the flag passed at construction, not the current service setting.
			return this.useUpperCase ? HexStringX.printHex(getEPCBytes()).toUpperCase() : HexStringX.printHex(getEPCBytes());
		}
		
		/**
		 * The type starts after the timestamp, device, EPC and three 2-byte lengths: 8 + 2 +
		 * devLength + 2 + epcLength + 2.
		 */
		public byte[] getTypeBytes() {
			return this.data.getBytes(12 + this.devLength + this.epcLength + 2, this.typeLength);
		}
		
		public String getTypeString() {
			return new String(getTypeBytes());
		}
		
		public byte[] getSubTypeBytes() {
			return this.data.getBytes(12 + this.devLength + this.epcLength + 2 + this.typeLength + 2, this.subTypeLength);
		}
		
		public String getSubTypeString() {
			return new String(getSubTypeBytes());
		}
		
		public byte[] getURIBytes() {
			return this.data.getBytes(12 + this.devLength + this.epcLength + 2 + this.typeLength + 2 + this.subTypeLength + 2, this.uriLength);
		}
		
		public String getURIString() {
			return new String(getURIBytes());
		}
	}
	
	//Post content to target host
	public SentState processQueued(List<byte[]> list) throws ScriptException, UnsupportedEncodingException, TagDataException {
		
		//Re-create the transport if it was dropped after an error
		if (transport == null) {
			// The transport is dropped after a communication error; building it here reconnects
			// synchronously before the script runs.
			loadTransport();
		}
		
		long startTime = System.currentTimeMillis();
		
		// With no TAG_READ entry the result is null, and the batch is reported as OK and so
		// discarded.
		String[] ss = evalData(list);
		
		if (ss != null) { 
			// ss[0] is the topic and ss[1] the body; the body is encoded with BYTE_ENCODING before
			// publishing.
			SentState success = requestPost(ss[0], ss[1].getBytes(BYTE_ENCODING), list.size());
			//If errors, try to re-send, hoping when re-create connection it will be available
			if (SentState.OK == success) {
				// Send time is recorded only for successful publishes.
				sendTime.record(System.currentTimeMillis() - startTime);
				if(debug) MQTTService.log.info("Inventory[" + list.size() + "] sent in: " + (System.currentTimeMillis() - startTime) + " ms");
			}
			else if (SentState.COMM_ERROR == success) { //if error and not acumulating errors we should re-connect if possible (after changing config)
				MQTTService.log.info("Inventory[" + list.size() + "] not send due to IO error");
				try
				{
					// Dropping the client forces a fresh connect on the next call; nulling it in
					// finally does this even when shutdown throws.
					transport.shutdown();
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
				finally {
					transport = null;
				}
			}
			return success;
		}
		
		return SentState.OK; //nothing to see here
	}
	
	//Post content to target host
	public SentState processQueued(byte[] data) throws ScriptException, UnsupportedEncodingException, TagDataException {
		// Wraps one record in a list so one-by-one mode uses the batch path and its TAG_READ
		// script.
		return processQueued(Collections.singletonList(data));
	}
	
	//Post events to target host
	public SentState processEventQueued(EventHolder eh) throws ScriptException, UnsupportedEncodingException {
		
		//Re-create the transport if it was dropped after an error
		if (transport == null) {
			loadTransport();
		}
		
		long startTime = System.currentTimeMillis();
		
		// Null when no config entry matches the event's type; the event then counts as sent and is
		// discarded.
		String[] ss =  evalEventData(eh);
		
		if (ss != null) { 
			SentState success = requestPost(ss[0], ss[1].getBytes(BYTE_ENCODING), eh);
			//If errors, try to re-send, hoping when re-create connection it will be available
			if (SentState.OK == success) {
				sendTime.record(System.currentTimeMillis() - startTime);
				if(debug) MQTTService.log.info("Event sent in: " + (System.currentTimeMillis() - startTime) + " ms");
			}
			else if (SentState.COMM_ERROR == success) { //if error and not acumulating errors we should re-connect if possible (after changing config)
				MQTTService.log.info("Event not send due to IO error");
				try
				{
					transport.shutdown();
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
				finally {
					transport = null;
				}
			}
			return success;

		}
		
		return SentState.OK; //nothing to see here
	
	}
	
	/**
	 * Silent mode and a missing transport both report OK without publishing, so the dispatcher
	 * neither retries nor re-queues. On success, sentEpcs counts the items in the batch.
	 */
	private SentState requestPost(String topic, byte[] content, int items) {
		if (silent) {
			MQTTService.log.info("[SILENT] Sent " + items + " events");
			return SentState.OK;//act as all ok
		}
		
		if (transport != null) {
			return transport.send(topic, content,
				//On success
				s -> {
					if (debug) {
						MQTTService.log.info("Sent:" + items + " read events to: " + broker);
					}
					if (verbose) {
						MQTTService.log.info("Body: " + new String(content));
					}
					//Record stats
					sentEpcs.record(items);
					s.state = SentState.OK;
				},
				//On error
				error -> {
					if (debug || LogUtil.shouldLogWithTimeFrequency(CONN_ERROR, 10 * 60 * 1000)) {
						String msg = MQTTService.log.getClassname() + ". Error POSTting data. broker: " + broker + " clientId: " + clientId + " Error: " + error.getMessage();
						msg += StringUtil.LINE_FEED + "Please make sure the remote service[" + broker + "," + clientId + "] is enabled";

						if (debug || MQTTService.log.isDebugEnabled()) {
							MQTTService.log.error("", error);
						}

						//Lets record a short message to user on Alarms/Messages
						AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, error),
								true, 60 * 1000);
					}
				}
			);
		}
		else
			return SentState.OK;
	}
	
	/**
	 * Event variant of requestPost; a successful publish adds one to sentEvents.
	 */
	private SentState requestPost(String topic, byte[] content, EventHolder eh) {
		if (silent) {
			MQTTService.log.info("[SILENT] Sent event[" + eh.getTypeString()  + "] to: " + topic + " content: " + content);
			return SentState.OK;//act as all ok
		}
		
		if (transport != null) {
			return transport.send(topic, content,
				//On success
				s -> {
					if (debug) {
						MQTTService.log.info("Sent event[" + eh.getTypeString() + "]  to: " + broker);
					}
					if (verbose) {
						MQTTService.log.info("Body: " + new String(content));
					}
					//Record stats
					sentEvents.record(1);
					s.state = SentState.OK;
				},
				//On error
				error -> {
				if (debug || LogUtil.shouldLogWithTimeFrequency(CONN_ERROR, 10 * 60 * 1000)) {
					String msg = MQTTService.log.getClassname() + ". Error POSTing data.broker: " + broker + " clientId: " + clientId + " Error: " + error.getMessage();
					msg += StringUtil.LINE_FEED + "Please check make sure the remote service[" + broker + "," + clientId + "] is enabled";

					if (debug || MQTTService.log.isDebugEnabled()) {
						MQTTService.log.error("", error);
					}

					//Lets record a short message to user on Alarms/Messages
					AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, error),
							true, 60 * 1000);
				}
				}
			);
		}
		else
			return SentState.OK;
	}
	
	static {
		// Builds the sample tags for checkScripts. The same DefaultTagDataX is refilled for each
		// sample and exported into a separate wrapper, so the three wrappers hold independent tag
		// data.
		TEST_TAGSNO = "3";
		TEST_TAGS=new ArrayList<QueueDataWrapper>();
		try {
			TagDataX tag = new DefaultTagDataX();
			TagDataUtil.createTagDataX(tag, new byte[]{0,0,0,1}, 1, 1, 0, -50, true);
			QueueDataWrapper data = new QueueDataWrapper(true);
			
			data.setByteData(tag.export(),0);
			TEST_TAGS.add(data);		
			
			TagDataUtil.createTagDataX(tag, new byte[]{0,0,0,2}, 2, 1, 0, -55, true);
			data = new QueueDataWrapper(true);
			data.setByteData(tag.export(),0);
			TEST_TAGS.add(data);		
			
			TagDataUtil.createTagDataX(tag, new byte[]{0,0,0,3}, 3, 0, 0, -57, true);
			data = new QueueDataWrapper(true);
			data.setByteData(tag.export(),0);
			TEST_TAGS.add(data);		
			
			TEST_TAGSNO = "3";
		}
		catch (Exception e) {
			// A failure leaves TEST_TAGS with fewer samples; checkScripts still runs with whatever
			// was added.
			e.printStackTrace();
		}
		
		//Time zone offset (for TAGS)
		timeZoneOffset = 0;
	}
	
	/**
	 * Script-facing view of one queued tag record. evalData reuses a fixed list of these, loading
	 * record bytes into each one, and scripts call the getters through ctx_tags.
	 */
	public static class QueueDataWrapper {
		private DefaultTagDataX tag;
		private boolean valid;
		private boolean useUpperCase;
		
		public QueueDataWrapper(boolean useUpperCase) {
			tag = new DefaultTagDataX();
			this.useUpperCase = useUpperCase;
		}	
		
		/**
		 * evalData passes offset 8 to skip the nanoTime prefix that addToQueue(TagDataX) writes
		 * before the tag data.
		 */
		public void setByteData(byte[] bytes, int offset) throws TagDataException {
			tag.load(bytes, offset);
			this.valid = true;
		}
		
		/**
		 * Only the flag is reset, and the previous tag data stays loaded. Because ctx_tags is the
		 * whole wrapper list, scripts must use ctx_tagno, not the list's size, to know how many
		 * entries belong to the current batch: with invMaxBatch 256 and 3 records, ctx_tags has
		 * 256 entries and ctx_tagno is 3.
		 */
		public void clear() {
			this.valid = false;
		}
		
		public byte[] getEPCBytes() {
			return tag.getEPC().createByteArray();
		}
		
		public String getEPC() {
			if (this.useUpperCase)
				return tag.getEPC().toHexString().toUpperCase();
			return tag.getEPC().toHexString();
		}
		
		/**
		 * Returns null when the tag has no TID memory bank loaded.
		 */
		public byte[] getTIDBytes() {
	        EPCgen2Memory mem = tag.getMemory(EpcGen2.BANK.TID);
	        
	        if (mem != null)
                return mem.toByteArray();
	        else
	            return null;
		}
		
		public String getTID() {
			return HexStringX.printHex(getTIDBytes());
		}
		
		private byte[] getURIBytes() {
			return null; //TODO we didn't add this to the tag itself and not clear is we should
		}
		
		public String getURI() {
			return null; //TODO we didn't add this to the tag itself and not clear is we should
		}
		
		/**
		 * Tag timestamp plus the static timeZoneOffset, matching EventHolder.getTime.
		 */
		public long getTime() {
			return getUTC() + MQTTService.timeZoneOffset;
		}
		
		public long getUTC() {
			return tag.getTimestamp();
		}
		
		/**
		 * Formatted with TIME_FORMAT, default yyyyMMddHHmmss.SSS; getUTCFormatted applies the UTC
		 * zone explicitly.
		 */
		public String getTimeFormatted() {
			return DateUtil.toNiceDateString(getUTC(), TIME_FORMAT);
		}
		
		public String getUTCFormatted() {
			return DateUtil.toNiceDateString(getUTC(), TIME_FORMAT, TimeZone.getTimeZone("UTC"));
		}
		
		public int getAntenna() {
			return tag.getAntenna();
		}
		
		public short getRSSI() {
			return tag.getRssi();
		}

		//Should be converted to a map with interface
		//PLEASE AMEND ANY CHANGE
		public String getREPUVE() {
			// Reads the first 8 EPC bytes as characters, replacing any below 32 with '?'; an EPC
			// shorter than 8 bytes throws ArrayIndexOutOfBoundsException.
			byte[] epc = getEPCBytes();
			//Should be at least 8 bytes (16 chars, length in specs included)
			StringBuffer sb = new StringBuffer();
			for(int i =0; i< 8;i++) {
				char c = (char)epc[i];
				sb.append( c >= 32 ? c : '?');
			}
			return sb.toString();
		}
		
		/**
		 * Reads the first 17 TID bytes as characters with the same '?' substitution; a missing or
		 * shorter TID gives an empty string.
		 */
		public String getNIV() {
			byte[] mem = getTIDBytes();
			if (mem == null || mem.length < 17)
				return "";
			StringBuffer sb = new StringBuffer();
			for(int i =0; i< 17;i++) {
				char c = (char)mem[i];
				sb.append( c >= 32 ? c : '?');
			}
			return sb.toString();
		}
	}
	
	/**
	 * Shared wrapper list bound as ctx_tags; init keeps its size equal to invMaxBatch.
	 */
	private List<QueueDataWrapper> wrapper = new ArrayList<QueueDataWrapper>();
	
	/**
	 * Evaluates only the first TAG_READ entry and returns {topic, body}, or null when there is
	 * none. Device variables are looked up once and stay in the shared bindings until another
	 * evaluation clears them.
	 */
	private String[] evalData(List<byte[]> list) throws ScriptException, TagDataException {
	    //Evaluate the first TAG_READ script with the batch of tags
		for(Map m : this.config) {
			String ev = ObjectHelper.getString("event", m, null);
			if (!"TAG_READ".equals(ev))
				continue;
			
			String topic = ObjectHelper.getString("topic", m, null); 
			String body = ObjectHelper.getString("body", m, null); 
            
            //First load bindings context (device data is kept between calls)
            if (!bindings.containsKey(CTX_DEVID)) {
            	// If the device cannot be read, empty strings are bound so that scripts still find
            	// the variables.
            	try {
	            	Device device = DeviceUtil.getTheOnlyDevice();
	            	
	        		bindings.put(CTX_DEVID, device.getID());
	        		bindings.put(CTX_DEVIP, device.getIP());
	        		bindings.put(CTX_DEVMAC,NetworkUtil.toFormattedString(DeviceUtil.getMac(device), true));
            	}
            	catch(Exception e) {
            		bindings.put(CTX_DEVID, "");
            		bindings.put(CTX_DEVIP, "");
            		bindings.put(CTX_DEVMAC,"");
            	}
        	}

            	bindings.put(CTX_TYPE, "TAG_READ");
            	
            	// list.size() is at most invMaxBatch, the wrapper count, because the dispatcher
            	// drains no more than that per cycle.
            	for(int i =0;i<list.size();i++) //add items from list
            		this.wrapper.get(i).setByteData(list.get(i), 8);
            	for(int i =list.size();i<this.wrapper.size();i++) //clear old
            		this.wrapper.get(i).clear();
        		bindings.put(CTX_TAGS, this.wrapper);
        		bindings.put(CTX_TAGSNO, list.size());
            	
        	//now do evaluation
            engine.setBindings(bindings, ScriptContext.GLOBAL_SCOPE );
        	engine.eval(body);
        	engine.eval("topic=" + topic);
        	
        	// The casts require the script to leave string values in topic and body; any other
        	// type throws ClassCastException, which reaches the dispatcher's general error
        	// handler.
        	return new String[] {(String)engine.eval("topic"), (String)engine.eval("body")};
		}
		
		return null;
	}
	
	/**
	 * Evaluates the first config entry whose event equals the holder's type and returns {topic,
	 * body}, or null when none matches. The bindings are rebuilt from the holder on each call.
	 */
	private String[] evalEventData(EventHolder eh) throws ScriptException {
		
        String type = eh.getTypeString();
        
        String subType = eh.getSubTypeString();
        if (subType == null) {
        	subType = "";
        }
        
        bindings.clear(); //to be able to change between multi events (multi types and subtypes)
        
		for(Map m : this.config) {
			String ev = ObjectHelper.getString("event", m, null);
			if (!eh.getTypeString().equals(ev))
				continue;
			
			String topic = ObjectHelper.getString("topic", m, null); 
			String body = ObjectHelper.getString("body", m, null); 
            
            //First load bindings context
        	bindings.put(CTX_DEVID, eh.getDevIdString());
            // The bindings were cleared above, so the device IP and MAC lookup runs on every call
            // that finds a matching entry.
            if (!bindings.containsKey(CTX_DEVIP)) {
            	try {
	            	Device device = DeviceUtil.getTheOnlyDevice();
	            	
	        		bindings.put(CTX_DEVIP, device.getIP());
	        		bindings.put(CTX_DEVMAC,NetworkUtil.toFormattedString(DeviceUtil.getMac(device), true));
            	}
            	catch(Exception e) {
            		bindings.put(CTX_DEVIP, "");
            		bindings.put(CTX_DEVMAC,"");
            	}
        	}
            
        	bindings.put(CTX_EPC, eh.getHexEPC());
        	bindings.put(CTX_TYPE, type);
        	bindings.put(CTX_SUBTYPE, subType);
        	// Both timestamps are longs in milliseconds; ctx_timestamp is the UTC value plus
        	// timeZoneOffset.
        	bindings.put(CTX_UTC_TIMESTAMP, eh.getUTC());
        	bindings.put(CTX_TIMESTAMP, eh.getTime());
        	bindings.put(CTX_URI, eh.getURIString());
        	// Looked up live for the single device on each event, and only when the config text
        	// mentions ctx_devstatus.
        	if (this.isThereCtxDevStatus)
        		bindings.put(CTX_DEVSTATUS, DeviceManager.getGlobal().getMonitor().getStatusForDevice(DeviceUtil.getTheOnlyDevice()).getStatus().toString());
        	if (this.isThereCtxAlarms) {
	        	// The alarm list is rebuilt at most every 20 s; each alarm key becomes one
	        	// "key=v1,v2" string with its values joined by commas.
	        	if ( System.currentTimeMillis() - this.alarmCacheTimestamp > MQTTService.ALARM_CACHE_REFRESH_RATE) {
					alarmCache.clear();
				((AdvanNetAlarmManagement) AdvanNetManager.getGlobal().getAlarmManagement()).getAlarms()
						.entrySet().stream()
						.collect(Collectors.toMap(
								e -> e.getKey().toString(),
								x -> x.getValue().stream().collect(Collectors.joining(","))
								)
						).entrySet().stream().map(x -> x.getKey() + "=" + x.getValue())
						.forEach(alarmCache::add);
					alarmCacheTimestamp = System.currentTimeMillis();
				}
	        	bindings.put(CTX_ALARMS, this.alarmCache);
        	}
	
        	//now do evaluation
            engine.setBindings(bindings, ScriptContext.GLOBAL_SCOPE );
        	engine.eval(body);
        	engine.eval("topic=" + topic);
        	
        	return new String[] {(String)engine.eval("topic"), (String)engine.eval("body")};
		}
		
		return null;
	}
	
	/**
	 * Writes the settings that fromXMap reads back, under the same keys.
	 */
	@Override
	public Map toXMap() {
		//TODO: more fields
		Map m = super.toXMap();
		
		XMLMarshallableUtil.setString(m, "broker", broker);
		XMLMarshallableUtil.setString(m, "clientId", clientId);
		XMLMarshallableUtil.setInt(m, "qos", qos);
		XMLMarshallableUtil.setInt(m, "connTimeout", connectionTimeout);
		XMLMarshallableUtil.setInt(m, "timeout", timeoutSecs);
		XMLMarshallableUtil.setString(m, "config", this.jsonConfig);
		XMLMarshallableUtil.setString(m, "user", this.user);
		XMLMarshallableUtil.setString(m, "pass", this.password == null ? "" : new String(this.password));
		XMLMarshallableUtil.setInt(m, "invMaxSize", this.invMaxSize);
		XMLMarshallableUtil.setInt(m, "invMaxBatch", this.invMaxBatch);
		XMLMarshallableUtil.setInt(m, "eventMaxSize", this.eventMaxSize);
		XMLMarshallableUtil.setBoolean(m, "silent", this.silent);
		XMLMarshallableUtil.setBoolean(m, "invOneByOne", this.invOneByOne);
		XMLMarshallableUtil.setBoolean(m, "resend", this.resend);
		XMLMarshallableUtil.setInt(m, "tagTTLSecs", this.tagTTLSecs);
		XMLMarshallableUtil.setString(m, "adConf", adConf);
		return m;
	}
	
	/**
	 * Reconfiguration path: reads every setting and sets missing booleans to false. When enabled,
	 * it registers as a tag batch consumer, applies adConf, and runs loadTransport, loadConfig and
	 * startDispatcher in that order before testing the connection. Both queues are cleared at the
	 * end, discarding anything pending.
	 */
	@Override
	public void fromXMap(Map m) throws InvalidFormatException
	{
		//TODO: final check if valid
		super.fromXMap(m);
		
		//Check broker modification
		String tmp = XMLMarshallableUtil.getString(m, "broker");
		
		//Count as data change when no flag set
		if (this.broker == null || !this.broker.equals(tmp)) { //Add more if changed
			broker = tmp;
			initMetrics();
		}
		clientId = XMLMarshallableUtil.getString(m, "clientId");
		qos = XMLMarshallableUtil.getInt(m, "qos", DEF_MQTT_QOS);
		//time out
		connectionTimeout =  XMLMarshallableUtil.getInt(m, "connTimeout", DEF_MQTT_CONNECTION_TIMEOUT_SECS);
		// Unlike onInit, this uses DEF_MQTT_TCP_TIMEOUT_SECS as the default.
		timeoutSecs =  XMLMarshallableUtil.getInt(m, "timeout", DEF_MQTT_TCP_TIMEOUT_SECS);
		user = XMLMarshallableUtil.getString(m, "user");
		tmp = XMLMarshallableUtil.getString(m, "pass");
		// An empty or missing password is stored as null, so loadTransport and the client skip it.
		if (ObjectHelper.isNotVoid(tmp))
			this.password = tmp.toCharArray();
		else
			this.password = null;
		
		jsonConfig = XMLMarshallableUtil.getString(m, "config");
		invMaxSize = XMLMarshallableUtil.getInt(m, "invMaxSize", DEF_INV_QUEUE_MAX);
		invMaxBatch = XMLMarshallableUtil.getInt(m, "invMaxBatch", DEF_INV_BATCH_SIZE);		
		eventMaxSize = XMLMarshallableUtil.getInt(m, "eventMaxSize", DEF_EVENT_QUEUE_MAX);
		tagTTLSecs = XMLMarshallableUtil.getInt(m, "tagTTLSecs", DEF_TAGTTL_SECS);
		adConf = XMLMarshallableUtil.getString(m, "adConf");
		
		if(m.containsKey("silent"))
			silent = XMLMarshallableUtil.getBoolean(m, "silent");
		else
			silent = false;

		if(m.containsKey("resend"))
			resend = XMLMarshallableUtil.getBoolean(m, "resend");
		else
			resend = false;

		if(m.containsKey("invOneByOne"))
			invOneByOne = XMLMarshallableUtil.getBoolean(m, "invOneByOne");
		else
			invOneByOne = false;
		
		//Now load config
		if (this.enabled) {
			
			//Register as a batch processor
			AdvanNetManager.getGlobal().getTagDataEngine().addBatchConsumer(this);
			
			//First check advanced parameters
			if (ObjectHelper.isNotVoid(adConf)) {
				// A bad adConf is logged and posted as a status message but does not stop the rest
				// of the load.
				try {
					parseADConf(adConf);
				}
				catch(Exception e) {
					String msg = "Error parsing Advanced JSON conf: " + adConf;
					log.error(msg, e);
					if (log.isDebugEnabled())
						log.debug("", e);
					AdvanNetUtil.getStatus()
							.addMessage(
								AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", "Conf Error (" + msg + ")", e),
								true, 10 * 1000);			
				}
			}
			
			//Load transport
			loadTransport();
			
			//Load configuration
			loadConfig();
			
			//Start dispatcher
			startDispatcher();
			
			//Test server connectivity
			checkConnection();
			
			//Tag cache
			if (tagTTLSecs > 0) {
				this.cache = new Z0TagDataXValueLessExpireCache.Builder().doUseAntenna(true)
						.withInitialCapacity(DEF_TAGCACHE_SIZE).withTTLNS(TimeUnit.SECONDS.toNanos(tagTTLSecs)).build();
			}
			
			//Cron spec
			if (!ObjectHelper.isVoid(cronSpec)) {
				//Remove existing cron handler (to update to new definition)
				if (cronHandler != null)
					CronManager.getGlobal().removeSpecification(cronHandler);
				
				cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
			}
		}
		
		//just in case
		this.timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis() );
		
		//Clear queues in case something has changed
		if (this.eventQueue != null)
			this.eventQueue.clear();
		// Both queues are emptied after reconfiguration; their records are discarded, not sent.
		if (this.invQueue != null)
			this.invQueue.clear();
		
		//Reset logs
		LogUtil.reset(CONN_ERROR);
		LogUtil.reset(MQTT_CLIENT_KEY);
		LogUtil.reset(URL_KEY);		
	}

	/**
	 * Cron tick: logs totals from the send metrics when enabled. The metrics must already exist,
	 * and initMetrics creates them.
	 */
	public boolean callback(CronHandler handler) {
		//Stats for sent data
		if (enabled) {
			log.info("[STATS] Sent EPC reads: " + this.sentEpcs.getMetrics().get(Metric.MetricValue.TotalSamples)
					+ ". Sent events: " + this.sentEvents.getMetrics().get(Metric.MetricValue.TotalSamples)
					+ ". Send (samples:"
						+ this.sendTime.getMetrics().get(Metric.MetricValue.TotalSamples)
					+ ") time(50p): "
						+ this.sendTime.getMetrics().get(Metric.MetricValue.Percentile_50)
					+ " ms. Send time(99.99p): "
						+ this.sendTime.getMetrics().get(Metric.MetricValue.Percentile_99_99)
					+ " ms. Send time(99.999p): "
						+ this.sendTime.getMetrics().get(Metric.MetricValue.Percentile_99_999) + " ms");
		}
		return true;
	}

	/**
	 * Tag batch entry; only the first length entries of tags are used. With a cache, a tag it
	 * already holds is skipped. Without one, the oldest record is dropped first once the queue has
	 * reached invMaxSize. The dispatcher is woken once per batch.
	 */
	public void process(TagDataX[] tags, int length) {
		if (!enabled || !this.processedReads || length == 0)
			return;
		for(int i = 0;i<length;i++) {
			TagDataX tag = tags[i];
			if (cache != null && tagTTLSecs > 0) {
				//Add to queue only if not already seen (in time)
				if (cache.addIfAbsent(tag))
					addToQueue(tag);
			}
			else {
	            if(this.invQueue.size()>=this.invMaxSize)
					this.invQueue.poll(); //be sure to remove older element
				addToQueue(tag);
			}

		}
		//hopefully serialized (only inventory thread, not re-process thread called)-> hint notify already got it
		synchronized (invQueue) {
			// Both queues share the invQueue monitor, which the dispatcher waits on when idle.
			invQueue.notify();
		}
	}
	
	/**
	 * Record layout: 8 bytes of System.nanoTime, then the tag's exported data; a tag with 40 bytes
	 * of data gives a 48-byte record.
	 */
	private void addToQueue(TagDataX tag) {
		//Prepare array (long for creation time, tag data)
    	byte[] buf = new byte[tag.getDataLength() + 8];
		//Register generating time
		ByteUtil.setLong(buf, System.nanoTime(), 0);
		//set data from tag, skiping long
		tag.exportToArray(buf, 8);
		
		//Add to queue
    	if (!invQueue.offer(buf)) {
    		// A full queue loses its oldest record so that this newer read is kept.
    		if (debug || LogUtil.shouldLogWithTimeFrequency("INV_QUEUE_FULL", 10*60*1000)) {
	            log.warn("Inventory queue is full. Discarded epc: " + tag.getEPC().toHexString());                	
    		}
    		//clean old and try to store again
    		invQueue.poll(); //remove head element
    		invQueue.offer(buf);
    	}
		
	}

	/**
	 * Manual check: connects to the broker given as the first argument, or a default, tests the
	 * connection and publishes ten JSON payloads one second apart. Optional second and third
	 * arguments are the user and password.
	 */
	public static void main(final String[] args) {
		String broker = "ssl://test.mosquitto.org:8883";
		String user = null;
		String pass = null;
		
		if ( args.length > 0 ){
			broker = args[0];
		}
		
		if ( args.length > 1 ){
			user= args[1];
		}
		
		if ( args.length > 2 ){
			pass= args[2];
		}
		
		
		try{
			System.out.println("Connecting to: " + broker + " user: " + user + " pass: " + (pass != null ? "******" : null));
			// A fresh outer instance has timeoutSecs 0, so the socket factories set a read timeout
			// of 0, which Socket treats as no timeout.
			PahoMQTTClientImpl conn = new MQTTService().new PahoMQTTClientImpl(broker, "tests", 1, user, (pass != null ? pass.toCharArray() : null));
			System.out.println("Connected.");
			conn.testServer();
			
			for(int i =0;i<10;i++) {
				// Only the digit before the final 0 of the epc changes with i.
				String payload="{\"firstSeenMsec\":1507333432400,\"epc\":\"30080000000000000000" + i + "0\"}";
				System.out.println("Sending: " + payload);
				conn.send(
						"/stores/id_store/section/space/fitting_room/clothes_rack/added",
					payload.getBytes(), 
					new MQTTOnCompletionHandler() {
						public void onComplete(CallStatus cs) {
							System.out.println("Sent okay");
						}
					},
					new MQTTOnErrorHandler() {
						public void onError(Throwable t) {
							t.printStackTrace();
						}
					});
				Thread.sleep(1000);
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Further manual checks: a single publish to the default broker, one to a local broker,
	 * printing of fixed byte strings in the getREPUVE and getNIV style, extraction of a content
	 * type, reading a local JSON file, and two sample scripts run through the engine.
	 */
	public static void main2(final String[] args) {
		String broker = "ssl://test.mosquitto.org:8883";
		String user = null;
		String pass = null;
		
		if ( args.length > 0 ){
			broker = args[0];
		}
		
		if ( args.length > 1 ){
			user= args[1];
		}
		
		if ( args.length > 2 ){
			pass= args[2];
		}
		
		
		try{
			System.out.println("Connecting to: " + broker + " user: " + user + " pass: " + (pass != null ? "******" : null));
			PahoMQTTClientImpl conn = new MQTTService().new PahoMQTTClientImpl(broker, "tests", 1, user, (pass != null ? pass.toCharArray() : null));
			System.out.println("Connected.");
			conn.testServer();
			conn.send(
					"/stores/id_store/section/space/fitting_room/clothes_rack/added",
				"{\"firstSeenMsec\":1507333432400,\"epc\":\"300800000000000000000002\"}".getBytes(), 
				new MQTTOnCompletionHandler() {
					public void onComplete(CallStatus cs) {
						System.out.println("Sent okay");
					}
				},
				new MQTTOnErrorHandler() {
					public void onError(Throwable t) {
						t.printStackTrace();
					}
				});
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			PahoMQTTClientImpl conn = new MQTTService().new PahoMQTTClientImpl("tcp://localhost:1883", "tests", 1, null, null);
			conn.testServer();
			conn.send("topic", new byte[]{0,0,0,0}, new MQTTOnCompletionHandler() {
				public void onComplete(CallStatus cs) {
					System.out.println("Sent okay");
				}
			},
			new MQTTOnErrorHandler() {
				public void onError(Throwable t) {
					t.printStackTrace();
				}
			});
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		
		byte[] epc = HexStringX.getArrayFromHexString("313039353833303020202020");
		StringBuffer sb = new StringBuffer();
		// Same 8-character read as getREPUVE, without the '?' substitution.
		for(int i =0; i< 8;i++) {
			sb.append((char)epc[i]);
		}
		System.out.println(sb.toString());

		epc = HexStringX.getArrayFromHexString("393343434c38303034434231323930353320000000000000");
		sb.setLength(0);	
		for(int i =0; i< 17;i++) {
			sb.append((char)epc[i]);
		}
		System.out.println(sb.toString());

		
    	//extract content type
    	String contentType = "Text";
    	String contentTypeReal = "";
    	// Takes the text between the parentheses when present, so "Json(application/json)" would
    	// give "application/json"; "Text" is printed unchanged.
    	if (contentType.contains("(")) {
    		int in = contentType.indexOf("(");
    		int fi = contentType.indexOf(")");
    		contentTypeReal = contentType.substring(in+1, fi);
    	}
    	else
    		contentTypeReal = contentType;
    	System.out.println(contentTypeReal);
		
		String file = "/home/testuser/tmp/test.json";
		String json = FileUtil.fileToString(new File(file));
		Object j = JSONUtil.fromJSON(json);
		System.out.println("json: " + j);
		
		try {
			//Tests
			MQTTService app = new MQTTService();
			app.engine.eval("function sum(a, b) { return a + b; }");
			System.out.println(app.engine.eval("sum(1, 2);"));
			
			// Sample config entry: the body script builds a JSON string from ctx_tags[0] and the
			// topic is a quoted literal; both are evaluated in the same order as in evalData.
			String json1 = "[{\"event\":\"TAG_ADPY_PAYMENT\",\"topic\":\"'/stores/#id_store/#section/#space/#fitting_room/#clothes_rack/'\",\"body\":\"var body='{\\\"firstSeenMsec\\\":'+ctx_tags[0].getUTC()+',\\\"lastSeenMsec\\\":'+ctx_tags[0].getUTC()+',\\\"epc\\\":\\\"'+ctx_tags[0].getEPC()+'\\\"}';\"}]";
			List<Map> exprs = (List<Map>)JSONUtil.fromJSON(json1);
			
			Bindings bindings = new SimpleBindings();
			
			String type, topic, body;
	        for(Map m : exprs) {
	            type = (String)m.get("event");
	            topic = (String)m.get("topic");
	            body = (String)m.get("body");
	            
	            System.out.println("Event expression: " + type);
				System.out.println("Topic expression: " + topic);
				System.out.println("Body expression: " + body);
				
				bindings.put(MQTTService.CTX_DEVID, MQTTService.TEST_DEV_ID);
	        	bindings.put(MQTTService.CTX_EPC, MQTTService.TEST_EPC);
            	bindings.put(MQTTService.CTX_TYPE, MQTTService.TEST_TYPE);
            	bindings.put(MQTTService.CTX_SUBTYPE, MQTTService.TEST_SUBTYPE);
	        	bindings.put(MQTTService.CTX_TAGS, MQTTService.TEST_TAGS);
	        		
		        	//now do evaluation
		        	app.engine.setBindings(bindings, ScriptContext.GLOBAL_SCOPE );
		        	app.engine.eval(body);
		        	app.engine.eval("topic=" + topic);
		        	
		        	System.out.println("Event: " + type);
		        	System.out.println("Topic: " + app.engine.eval("topic"));
		        	System.out.println("Body: " + app.engine.eval("body"));
		        	System.out.println("Object2: " + app.engine.eval("body").getClass().getName());
	        }

			// Second sample: the topic joins ctx_type and ctx_epc, and the body loops over every
			// tag, calling the wrapper getters.
			String json2 = "[{\"event\":\"TAG_ADPY_PAYMENT\",\"topic\":\"'/topic/to/'+ctx_type+'/'+ctx_epc\",\"body\":\"var body='l:'+ctx_tags.length+'[';"
					+ "\tvar i=0;"
					+ "\tfor(i=0;i<ctx_tags.length;i++){"
					+ "\t\tbody+='{';"
					+ "\t\tbody+='\\\"epc\\\":\\\"'+ctx_tags[i].getEPC()+'\\\"';"
					+ "\t\tbody+=',\\\"tid\\\":\\\"'+ctx_tags[i].getTID()+'\\\"';"
					+ "\t\tbody+=',\\\"uri\\\":\\\"'+ctx_tags[i].getURI()+'\\\"';"
					+ "\t\tbody+=',\\\"antenna\\\":'+ctx_tags[i].getAntenna();"
					+ "\t\tbody+=',\\\"rssi\\\":'+ctx_tags[i].getRSSI();"
					+ "\t\tbody+=',\\\"ts\\\":'+ctx_tags[i].getTime();"
					+ "\t\tbody+='}';"
					+ "\t\tif(i<(ctx_tags.length-1)) body+=',';"
					+ "\t}"
					+ "\tbody+=encodeURI(body);"
					+ "\tbody+=']';\"}]";
			List<Map> exprs1 = (List<Map>)JSONUtil.fromJSON(json2);
			

			Bindings bindings1 = new SimpleBindings();
				        
	        for(Map m : exprs1) {
	            type = (String)m.get("event");
	            topic = (String)m.get("topic");
	            body = (String)m.get("body");
	            
	            System.out.println("Event expression: " + type);
				System.out.println("Topic expression: " + topic);
				System.out.println("Body expression: " + body);
				
				bindings1.put(MQTTService.CTX_DEVID, MQTTService.TEST_DEV_ID);
	        	bindings1.put(MQTTService.CTX_EPC, MQTTService.TEST_EPC);
            	bindings1.put(MQTTService.CTX_TYPE, MQTTService.TEST_TYPE);
            	bindings1.put(MQTTService.CTX_SUBTYPE, MQTTService.TEST_SUBTYPE);
	        	bindings1.put(MQTTService.CTX_TAGS, MQTTService.TEST_TAGS);
		        
	        	//now do evaluation
	        	app.engine.setBindings(bindings1, ScriptContext.GLOBAL_SCOPE );
	        	app.engine.eval(body);
	        	app.engine.eval("topic=" + topic);
	        	
	        	System.out.println("Event: " + type);
	        	System.out.println("topic: " + app.engine.eval("topic"));
	        	System.out.println("Body: " + app.engine.eval("body"));
	        	System.out.println("Object2: " + app.engine.eval("body").getClass().getName());
	        }	
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
