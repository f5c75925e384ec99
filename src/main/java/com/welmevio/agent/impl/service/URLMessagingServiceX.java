/*
 * Forwards RFID tag reads and device or system events to a remote HTTP server, building each
 * request's path, query and body from Javascript snippets in a JSON configuration that run on the
 * Nashorn script engine. Tag batches arrive through process and events through notify. Both are
 * packed into compact byte holders and pushed onto two bounded JCTools queues, and each enqueue
 * path notifies on the read queue's monitor to wake the single URLDispatcher thread. The
 * dispatcher drains a batch per round, runs the matching script through evalData or evalEventData,
 * posts through the HTTPTransport and re-queues failures when resend is on. fromXMap and onInit
 * apply the configuration, while start only prepares the queues, engine and metrics.
 */
package com.welmevio.agent.impl.service;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.impl.alarm.AdvanNetAlarmManagement;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AdvanNetMsgEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DirectionEvent;
import com.welmevio.spec.event.EPCEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.MultiEPCEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.EPCgen2Memory;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBatchProcessor;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ByteArray;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.GS1Util;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.collections.Object2ObjectHashMap;
import com.welmevio.util.collections.Z0ByteLongValueExpireCache;
import com.welmevio.util.hashing.HashUtil;
import com.welmevio.util.net.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageService;
import net.ihg.impl.services.AbstractService;
import net.ihg.mutil.FileUtil;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.ValueCache;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.agrona.BitUtil;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.jctools.queues.MpmcArrayQueue;

/**
 * Sends tag reads and events over HTTP, building path, params and body with Javascript scripts.
 */
public class URLMessagingServiceX extends AbstractService 
	implements MessageService, EventListener, CronCallback, TagDataXBatchProcessor {

	protected static final ClassLog log = ClassLogFactory.getLog("[HTTP_SERVICE]");

	/**
	 * Static, so whichever instance last parses an adConf sets it for every instance; it is passed
	 * as a flag to GS1Util.getURI when the URI of a read or event is built.
	 */
	private static boolean TEMERA_HACK = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.gs1.TEMERA_HACK", "com.welmevio.gs1.TEMERA_HACK", false);
	private static boolean BASIC_AUTH_HACK = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.http.BASIC_AUTH_HACK", "com.welmevio.http.BASIC_AUTH_HACK", false);
	/**
	 * parseADConf sets this to the Base64 of "user:password" when basicAuthPatch is on and a user
	 * is configured, and to null otherwise; POST and PUT add a Basic Authorization header only
	 * while it is non-empty.
	 */
	private static String BASIC_AUTH_DIGEST;

	private static final int DEF_HTTP_POST_PORT=80;
	private static final int DEF_HTTPS_POST_PORT=443;
	/**
	 * Both timeouts are in milliseconds and feed the RequestConfig of the Apache client, first the
	 * connect timeout and then the socket read timeout; fromXMap falls back to them when its map
	 * has no value.
	 */
	private static final int DEF_HTTP_POST_TIMEOUT=1500;
	private static final int DEF_HTTP_POST_SOCKET_TIMEOUT=5000;
	/**
	 * BitUtil rounds 20000 up to the power of two 32768, and the event default below rounds 10000
	 * up to 16384, so the default capacities already match the power-of-two sizing of the array
	 * queues.
	 */
	private static final int DEF_INV_QUEUE_MAX=BitUtil.findNextPositivePowerOfTwo(20000);
	private static final int DEF_INV_BATCH_SIZE=1000;
	private static final int DEF_EVENT_QUEUE_MAX=BitUtil.findNextPositivePowerOfTwo(10000);
	private static final String DEF_HTTP_METHOD="POST";
	private static final String DEF_CONTENT_TYPE="Text";
	/**
	 * Lifetime of pooled connections in seconds; the value, the pool limit and the retry window
	 * are all read once from the global configuration when the class loads.
	 */
	public static final int HTTPCLIENT_TTL_SECS=ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.httpclient.TTL","com.welmevio.URLMessagingServiceX.httpclient.TTL",30);
	public static final int HTTPCLIENT_MAX_CONN=ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.httpclient.MaxCon","com.welmevio.URLMessagingServiceX.httpclient.MaxCon",10);
	/**
	 * Retry window in seconds: a failed read or event older than this, measured from the holder's
	 * creation, is logged and discarded instead of being queued again.
	 */
	public static final int MAX_RETRY_TIME_SECS=ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.MaxRetryTimeSecs","com.welmevio.URLMessagingServiceX.MaxRetryTimeSecs",600);
	private static final String TIME_FORMAT=ConfigurationHelper.getGlobal().getStringX("com.welmevio.URLMessagingServiceX.TimeFormat","com.welmevio.URLMessagingServiceX.TimeFormat","yyyyMMddHHmmss.SSS");
	/**
	 * Milliseconds the dispatcher sleeps after a communication, response or script error. After a
	 * good round it sleeps for the measured send time clamped between MIN_WAIT_TIME and
	 * MAX_WAIT_TIME, 100 and 5000 ms by default.
	 */
	private static final int RESOLUTION_IN_ERROR=ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.ErrorWaitTime","com.welmevio.URLMessagingServiceX.ErrorWaitTime",30000);
	private static final int MAX_WAIT_TIME=ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.MaxWaitTime","com.welmevio.URLMessagingServiceX.MaxWaitTime", 5000);
	private static final int MIN_WAIT_TIME=ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.MinWaitTime","com.welmevio.URLMessagingServiceX.MinWaitTime", 100);
	/**
	 * Default duplicate-suppression window in seconds for reads; a tag key seen within this window
	 * is not queued again.
	 */
	private static final int MAX_TAGTTL_SECS=ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.MaxTagTTLSecs","com.welmevio.URLMessagingServiceX.MaxTagTTLSecs", 60);
	private static final int DEF_TAGCACHE_SIZE=ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.DefTagCacheSize","com.welmevio.URLMessagingServiceX.DefTagCacheSize", 1024);
	/**
	 * Milliseconds that the alarm summary in alarmCache stays valid before evalEventData rebuilds
	 * it.
	 */
	private static final int ALARM_CACHE_REFRESH_RATE=20 * 1000;
	/**
	 * Extra milliseconds the dispatcher sleeps after waking, so that reads arriving shortly after
	 * the first one join the same batch; 0 skips the pause.
	 */
	private static final int WAIT_AFTER_FIRST_READ=ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.WaitAfterFirstRead","com.welmevio.URLMessagingServiceX.WaitAfterFirstRead", 0);

	/**
	 * Placeholder values bound by checkScripts so that every configured script can be test-run at
	 * load time without a real device, tag or event.
	 */
	private static final String TEST_DEV_ID="_test_id_";
	private static final String TEST_DEV_IP="_test_ip_";
	private static final String TEST_DEV_MAC="_test_mac_";
	private static final String TEST_TYPE="_test_event_type_";
	private static final String TEST_SUBTYPE="_test_event_subtype_";
	private static final String TEST_EPC="10101010101010101010101010";
	private static final String TEST_SKU="84234999999";
	private static final String TEST_SERIAL="25424";
	private static final String TEST_URI="urn:epc:tag:sgtin-96:1.9999999.999999.9999";
	private static final String TEST_DATE="0";
	private static final String TEST_STATUS="_test_status_";
	/**
	 * Names of the global variables that the scripts read. loadConfig also searches the raw
	 * configuration text for the device-status and alarm names, and the lookups behind them run
	 * only when they appear.
	 */
	private static final String CTX_DEVID="ctx_devid";
	private static final String CTX_DEVIP="ctx_devip";
	private static final String CTX_DEVMAC="ctx_devmac";
	private static final String CTX_EPC="ctx_epc";
	private static final String CTX_SKU="ctx_sku";
	private static final String CTX_SERIAL="ctx_serial";
	private static final String CTX_TYPE="ctx_type";
	private static final String CTX_SUBTYPE="ctx_subtype";
	private static final String CTX_URI="ctx_uri";
	private static final String CTX_TAGS="ctx_tags";
	private static final String CTX_TIME="ctx_time";
	private static final String CTX_DATE="ctx_date";
	private static final String CTX_UTC="ctx_utc";
	private static final String CTX_DEVSTATUS="ctx_devstatus";
	private static final String CTX_ALARMS="ctx_alarms";
	/**
	 * Keys of the time-throttled log messages; fromXMap resets them so the first error after a
	 * reconfiguration is logged at once.
	 */
	private static final String CONN_ERROR="HTTP_SERVICE_CONN_ERR";
	private static final String HTTP_CLIENT_KEY="HTTPClientImpl.XXX";
	private static final String URL_KEY="URLXT";
	private static final long CACHE_LONG_NULL_VALUE=-1L;
	/**
	 * Three sample reads built in the static initializer and bound as ctx_tags when checkScripts
	 * test-runs the TAG_READ and INVENTORY_READ scripts.
	 */
	private static List<TagDataHolder> TEST_TAGS;
	
	/**
	 * Outcome of one HTTP call. OK also covers a mismatched response that is deliberately dropped,
	 * COMM_ERROR comes from IO or URI failures, RESPONSE_ERROR from a status or body mismatch, and
	 * INVALID_CREDENTIALS from a 401 or a failed token request.
	 */
	private enum SentState{
		OK,COMM_ERROR,INVALID_CREDENTIALS, RESPONSE_ERROR
	};

	/**
	 * Created lazily by init. The single bindings object is shared by checkScripts, evalData and
	 * evalEventData, so entries one of them puts can still be present when another runs.
	 */
	private ScriptEngineManager engineManager=null;
	private ScriptEngine engine=null;
	private Bindings bindings=null;

	static {
		// All three samples share one base time and sit about 12 and 45 seconds apart, so scripts
		// that print ctx_tags[i].getTime() see distinct timestamps.
		long now=System.currentTimeMillis();
		TEST_TAGS=new ArrayList<TagDataHolder>();
		TEST_TAGS.add(new TagDataHolder(
				new byte[]{1,2,3,4,5,6,7,8},
				new byte[]{0,0,0,1},
				(byte)1,
				(byte)0,
				(byte)0,
				(byte)-62,
				now,
				"urn:epc:tag:sgtin-96:1.0803049.056910.1000".getBytes()
				));
		TEST_TAGS.add(new TagDataHolder(
				new byte[]{1,2,3,4,5,6,7,9},
				new byte[]{0,0,0,2},
				(byte)1,
				(byte)0,
				(byte)0,
				(byte)-62,
				now + 12323,
				"urn:epc:tag:sgtin-96:1.0803050.056910.1000".getBytes()
				));
		TEST_TAGS.add(new TagDataHolder(
				new byte[]{1,2,3,4,5,6,7,10},
				new byte[]{0,0,0,3},
				(byte)1,
				(byte)0,
				(byte)0,
				(byte)-62,
				now + 45232,
				"urn:epc:tag:sgtin-96:1.0803051.056910.1000".getBytes()
				));
	}

	private String protocol,host;
	private int port;
	/**
	 * Dispatcher sleep in milliseconds between rounds; each round resets it to 100 and then sets
	 * it from the measured send time or from RESOLUTION_IN_ERROR.
	 */
	private int resolution=100;
	private boolean silent;
	/**
	 * When true, reads and events that failed to send go back on their queue until they are older
	 * than MAX_RETRY_TIME_SECS; when false they are dropped.
	 */
	private boolean resend;
	/**
	 * Both queues are created once by init and then keep their capacity even if invMaxSize or
	 * eventMaxSize change later.
	 */
	private Queue<TagDataHolder> queue;
	private Queue<EventHolder> eventQueue;
	/**
	 * Counts each distinct script error, keyed by exception class and message, and the whole map
	 * is appended to the throttled error report.
	 */
	private Map<String,Long> errors=new HashMap<String, Long>();
	
	private URLDispatcher dispatcher;
	private Metric sendTime,sentEvents,sentEpcs;
	
	/**
	 * Filled by EventUtil.parseSendableEvents and consulted through EventUtil.isSendable when
	 * notify first sees an event type.
	 */
	private Map<Class, Collection<String>> eventTypes=new HashMap<Class, Collection<String>>();
	private Set<String> blockedMessageTypes=new HashSet<String>();
	/**
	 * Parsed configuration, a list of maps whose event, path, params and body values are strings.
	 * It is null while no configuration is defined, and notify then ignores every event.
	 */
	private List<Map> config;
	private HTTPTransport transport;

	private int timeout;
	private int socketTimeout;
	private int invMaxSize;
	private int eventMaxSize;
	private int invMaxBatch;
	private boolean invOneByOne;
	/**
	 * Set when no JSON configuration is defined; start then logs and returns without preparing the
	 * queues or metrics.
	 */
	private boolean configError;
	private String jsonConfig;
	private String user;
	private String password;
	private String method;
	private String contentType;
	/**
	 * 0 accepts any status except 401, which the transport handles itself; any other value must
	 * equal the response status. A non-empty responseOKEntity must also appear as a substring of
	 * the response body.
	 */
	private int responseOKCode=0;
	private String responseOKEntity=null;
	/**
	 * Hashes of the last applied configuration and transport settings. An unchanged hash skips
	 * re-parsing or rebuilding, and stop sets transportHash to 0 so the next load always builds a
	 * new client.
	 */
	private long jsonConfigHash=0;
	private long transportHash=0;
	/**
	 * True only while onInit runs; loadConfig then logs configuration errors without also posting
	 * them to the global status.
	 */
	private boolean loading=false;
	/**
	 * Expiring set of recently seen tag keys, used only as a presence check; the Long value stored
	 * is always 0.
	 */
	private ValueCache<byte[], Long> cache;
	private String cronSpec;
	/**
	 * Handle of the registered cron schedule, kept so a reconfiguration can remove the old
	 * schedule before adding a new one and avoid duplicate stats logs.
	 */
	private CronHandler cronHandler;
	private int tagTTLSecs;
	/**
	 * When true the de-duplication key includes antenna, mux1 and mux2, so the same tag seen on
	 * two antennas is queued twice within the TTL.
	 */
	private boolean useAntennaInCache;
	private String adConf;
	private boolean debugTransport; //enable debug transport
	/**
	 * Decides whether a response with an unexpected status or body counts as RESPONSE_ERROR and is
	 * retried, or as OK and is discarded.
	 */
	private boolean reQueueMismatchedRequests;
	private String customContentType;
	/**
	 * Header name and value pairs from adConf, each produced by splitting a "name:value" string on
	 * ':'. They are set on every POST and PUT after the Content-Type.
	 */
	private List<String[]> customHeaders;
	private boolean useREPUVE;
	/**
	 * When true, reads without user memory are not queued at all; when false, such reads fall back
	 * to the TID bank.
	 */
	private boolean sendREPUVEWithMemOnly;

	private boolean tmrAuth;
	/**
	 * The token starts empty and is fetched on the first post, then fetched again after a 401.
	 */
	private String tmrAuthURL, tmrAuthToken, tmrAuthContentType, tmrAuthUsername, tmrAuthQuerystring, tmrAuthPassword;

	/**
	 * Static and shared by every holder, the local offset in milliseconds added to UTC timestamps;
	 * updateTimeZoneOffset recomputes it once the time since lastTimeZoneOffsetCheck exceeds the
	 * three-minute period.
	 */
	private static long timeZoneOffset;
	private static long lastTimeZoneOffsetCheck;
	private static long timeZoneOffsetCheckPeriod = TimeUnit.MINUTES.toNanos(3);

	/**
	 * When true, every successful send also queues an HTTP_SERVICE_SENT event with the global
	 * event management.
	 */
	private boolean generateHTTPEvents = false;

	/**
	 * Reads the service settings from the ConfigurationHelper, registers the statistics cron
	 * schedule and, if enabled, loads the transport and scripts, starts the dispatcher and builds
	 * the duplicate cache. The finally block clears loading even when a step throws, so later
	 * configuration errors are again posted to the status.
	 */
	@Override
	public void onInit() {
		loading=true;
		try{
			super.onInit();
			ConfigurationHelper ch=getConfigurationHelper();
			protocol=ch.getString("protocol","http");
			host=ch.getString("host","localhost");
			port=ch.getInt("port",0);
			timeout=ch.getIntX("timeout", "com.welmevio.http.ConnTimeout", DEF_HTTP_POST_TIMEOUT);
			socketTimeout=ch.getIntX("socketTimeout", "com.welmevio.http.SocketTimeout", DEF_HTTP_POST_SOCKET_TIMEOUT);
			method=ch.getString("method",DEF_HTTP_METHOD);
			contentType=ch.getString("contentType",DEF_CONTENT_TYPE);
			silent=ch.getBoolean("silent",false);
			invOneByOne=ch.getBoolean("invOneByOne",false);
			resend=ch.getBoolean("resend",false);
			tagTTLSecs=ch.getInt("tagTTLSecs", MAX_TAGTTL_SECS);
			useAntennaInCache=ch.getBoolean("useAntennaInCache", false);
			EventUtil.parseSendableEvents(ch, eventTypes);
			blockedMessageTypes=EventUtil.parseBlockedEvents(ch);
			invMaxSize=ch.getInt("invMaxSize", DEF_INV_QUEUE_MAX);
			invMaxBatch=ch.getInt("invMaxBatch", DEF_INV_BATCH_SIZE);
			eventMaxSize=ch.getInt("eventMaxSize", DEF_EVENT_QUEUE_MAX);
			cronSpec=ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0,10,20,30,40,50 * * * *");
			// An existing handler is removed first so that repeated initialisation does not leave
			// two schedules calling callback.
			if(!ObjectHelper.isVoid(cronSpec)){
				if(cronHandler!=null){
					CronManager.getGlobal().removeSpecification(cronHandler);
				}
				cronHandler=CronManager.getGlobal().addSpecification(cronSpec, this);
			}

			if(enabled){
				loadTransport();
				loadConfig();
				startDispatcher();
				// Only a positive TTL builds the cache. For example, 60 seconds gives an entry
				// lifetime of 60,000,000,000 ns, and -1 is the cache's null value.
				if(tagTTLSecs>0)cache=(ValueCache)new Z0ByteLongValueExpireCache(DEF_TAGCACHE_SIZE, TimeUnit.SECONDS.toNanos(tagTTLSecs), .5f, -1L);
			}
			// Seeds the shared offset and the time of its last check, the values that
			// updateTimeZoneOffset compares against.
			timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
			lastTimeZoneOffsetCheck = System.nanoTime();
		}finally{
			loading=false;
		}
	}

	/**
	 * Applies the advanced JSON options in adConf. An empty parse result changes nothing, and a
	 * value that is not an object throws InvalidFormatException, which fromXMap catches and
	 * reports as a configuration problem.
	 */
	private void parseADConf(String jsonConf) {
		Object o = JSONUtil.fromJSON(jsonConf);
		if(o == null)
			return;

		if(!(o instanceof Map))
			throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());

		Map m = (Map)o;
		debug = ObjectHelper.getBoolean("debug", m, false);
		verbose = ObjectHelper.getBoolean("verbose", m, false);
		debugTransport=ObjectHelper.getBoolean("debugTransport", (Map)o, false); //enable debug transport
		if(m.containsKey("Content-type")){
			customContentType=ObjectHelper.getString("Content-type", m, null);
		}
		// The list is rebuilt on each parse. Each item must be an object with a "header" string
		// such as "X-Site:north", which splits into the name "X-Site" and the value "north"; items
		// that are not objects are logged and skipped.
		if(m.containsKey("customHeaders")){
			Object h = m.get("customHeaders");
			if(customHeaders==null){
				customHeaders=new ArrayList<String[]>();
			}else{
				customHeaders.clear();
			}
			if(h instanceof List){
				try{
					List headerList = (List)h;
					Iterator i = headerList.iterator();
					while(i.hasNext()){
						Object o2 = i.next();
						if(o2 instanceof Map){
							customHeaders.add(((String) ((Map) o2).get("header")).split(":"));
						}else{
							log.warn("Invalid customHeaders header definition: " + o2);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					log.warn("Invalid customHeaders definition: " + h);
				}
			}else{
				log.warn("Invalid customHeaders definition: " + h);
			}
		}

		reQueueMismatchedRequests=ObjectHelper.getBoolean("reQueueMismatchedRequests", (Map)o, false);
		TEMERA_HACK = ObjectHelper.getBoolean("uriTemeraPatch", m, false);
		BASIC_AUTH_HACK = ObjectHelper.getBoolean("basicAuthPatch", m, false);
		// user and password are already set by fromXMap, which runs before this method. A user "u"
		// with password "p" gives the bytes "u:p", which are then Base64 encoded; password must be
		// non-null here because getBytes is called on it.
		if(BASIC_AUTH_HACK && ObjectHelper.isNotVoid(user)){
			//prepare basic auth: "user:password"
			byte[] userBytes = user.getBytes();
			byte[] passwordBytes = password.getBytes();
			byte[] digestBytes = new byte[userBytes.length + 1 + passwordBytes.length];
			System.arraycopy(userBytes, 0, digestBytes, 0, userBytes.length);
			digestBytes[userBytes.length] = ':';
			System.arraycopy(passwordBytes, 0, digestBytes, userBytes.length + 1, passwordBytes.length);
			BASIC_AUTH_DIGEST = Base64.getEncoder().encodeToString(digestBytes);
		}else{
			BASIC_AUTH_DIGEST = null;
		}
		// These are JVM-wide system properties, so the choice switches commons-logging to
		// SimpleLog and sets the org.apache.http level to DEBUG or ERROR for the whole process,
		// not just this service.
		if(debugTransport){
			System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.showdatetime","true");
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "DEBUG");
		}else{
			System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.showdatetime","true");
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "ERROR");
		}
		useREPUVE=ObjectHelper.getBoolean("useREPUVE", (Map)o, false);
		sendREPUVEWithMemOnly=ObjectHelper.getBoolean("sendREPUVEWithMemOnly", (Map)o, false);
		tmrAuth=ObjectHelper.getBoolean("tmr-auth", m, false);
		// The token endpoint settings are read only when tmr-auth is on; otherwise the previous
		// values stay in place.
		if(tmrAuth){
			tmrAuthURL=ObjectHelper.getString("tmr-auth-url", m, "/authentication.api/auth/startSession");
			tmrAuthContentType=ObjectHelper.getString("tmr-auth-content-type", m, "application/x-www-form-urlencoded");
			tmrAuthQuerystring=ObjectHelper.getString("tmr-auth-querystring", m, null);
			tmrAuthUsername=ObjectHelper.getString("tmr-auth-username", m, null);
			tmrAuthPassword=ObjectHelper.getString("tmr-auth-password", m, null);
		}
	}

	/**
	 * Builds the two queues and the script engine the first time it runs. Capacities below 2 are
	 * raised to 2, and later calls reuse what exists, so checkScripts and the dispatcher always
	 * find the same queues and engine.
	 */
	private void init() {
		if(queue==null){
			queue=new MpmcArrayQueue<TagDataHolder>(Math.max(invMaxSize, 2));
			eventQueue=new MpmcArrayQueue<EventHolder>(Math.max(eventMaxSize, 2));
		}
		if(engineManager==null){
			engineManager = new ScriptEngineManager();
			engine = engineManager.getEngineByName("nashorn");
			bindings = new SimpleBindings();
		}
	}

	/**
	 * Registers the send-time percentile metric and the EPC and event counters under a path
	 * containing the host. The sendTime null check makes this a one-time step per instance.
	 */
	private void initMetrics(){
		if(sendTime == null){
			sendTime =MetricsManager.getGlobal().getManagement().
				registerOrOpenMetric("/advannet/url/"+host+"/sendTime", Metric.MetricType.Percentile, null, true);
			sentEpcs =MetricsManager.getGlobal().getManagement().
				registerOrOpenMetric("/advannet/url/"+host+"/sentEpcs", Metric.MetricType.Counter, null, true);
			sentEvents =MetricsManager.getGlobal().getManagement().
				registerOrOpenMetric("/advannet/url/"+host+"/sentEvents", Metric.MetricType.Counter, null, true);
		}
	}

	/**
	 * Rebuilds the client only when the hash of protocol, host, resolved port, method, user and
	 * password changes; for example, a new password alone shuts down the old client and creates a
	 * new one.
	 */
	private void loadTransport(){
		int realPort=getRealPort();
		long tmp=HashUtil.hash((protocol + host + realPort + method + user + password).toCharArray());
		if(transportHash!=tmp){
			transportHash=tmp;
			if(transport!=null) transport.shutdown();
			transport=getTransport(protocol,host,realPort,user,password);
		}
	}

	/**
	 * A port of 0 or below resolves to 443 for "https" in any letter case and to 80 for anything
	 * else; a positive port is used as given.
	 */
	private int getRealPort(){
		if(port <= 0)
			return "https".equalsIgnoreCase(protocol)?DEF_HTTPS_POST_PORT:DEF_HTTP_POST_PORT;
		return port;
	}

	/**
	 * Creates the dispatcher thread at most once while enabled. Starting a thread that was already
	 * started throws IllegalThreadStateException, which is logged and ignored; when disabled, an
	 * existing dispatcher is flagged to stop and dropped.
	 */
	private void startDispatcher(){
		if(enabled){
			if(dispatcher==null){
				dispatcher=new URLDispatcher();
			}
			if(!dispatcher.isAlive()){
				try{
					log.info("Starting dispatcher...");
					dispatcher.start();
				}catch(IllegalThreadStateException e){
					log.info("Dispatcher seems to be already started: "+e.getMessage());
				}
			}
		}else if(dispatcher!=null){
			dispatcher.shutdown();
			dispatcher=null;
		}
	}

	private void loadConfig(){
		init(); // the script engine and queues that checkScripts and the dispatcher use
		// With no configuration the device-status and alarm flags are cleared and configError is
		// set, so start refuses to run.
		if(ObjectHelper.isVoid(jsonConfig)){
			config=null;
			isThereCtxDevStatus = false;
			isThereCtxAlarms = false;
			String msg="Config is not defined. Service is disabled.";
			log.info(msg);
			configError=true;
		}else{
			configError=false;
			try{
				// A configuration with the same hash as the last loaded one is not parsed,
				// validated or test-run again.
				long tmp=HashUtil.hash(jsonConfig.toCharArray());
				if(jsonConfigHash!=tmp){
					jsonConfigHash=tmp;
					config=(List<Map>)JSONUtil.fromJSON(jsonConfig);
					validateConfig(config);
					checkScripts();
					// A plain substring search, so the names also count when they appear only
					// inside a string or comment of a script.
					isThereCtxDevStatus = jsonConfig.contains(CTX_DEVSTATUS);
					isThereCtxAlarms = jsonConfig.contains(CTX_ALARMS);
				}
			}catch(Exception e){
				log.warn("Error loading configuration.",e);
				// During onInit the error is only logged; otherwise it is also posted to the
				// global status for one minute.
				if(!loading)
					AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
							AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,e.getMessage(),e),
							true,
							1000 * 60
							);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void validateConfig(List<Map> l){
		if(l==null || l.size()==0){
		}else{
			for(Map<?,?> m:l){
				for(Map.Entry<?,?> entry:m.entrySet()){
					if(!(entry.getKey() instanceof String)){
						throw new InvalidFormatException("INVALID_KEY_TYPE " + entry.getKey().getClass().getName());
					}
					if(entry.getValue() instanceof List){
						List<Map> tmp=(List<Map>)entry.getValue();
						validateConfig(tmp);
						continue;
					}else if(entry.getValue() instanceof Map){
						Map tmp=(Map)entry.getValue();
						validateConfig(Collections.singletonList(tmp));
						continue;
					}else if(!(entry.getValue() instanceof String)){
						throw new InvalidFormatException("INVALID_VALUE_TYPE " + entry.getValue().getClass().getName());
					}
				}
			}
		}
	}
	
	/**
	 * Scratch list reused by notify for AdvanNetEventUtil.loadMessages; it is cleared before each
	 * use.
	 */
	List<Message> messages=new ArrayList<Message>();
	
	@Override
	public void notify(EventBase event) {
		if (!enabled || config == null) {
			return;
		}
		if (event instanceof AdvanNetEvent) {
			AdvanNetEvent de = (AdvanNetEvent) event;
			Boolean sendable = getCacheValue(de.getType());
			if (sendable == null) {
				sendable = true;
				// The labeled block lets the loop exit both the loop and the check as soon as a
				// single blocked message is found.
				resolve: {
					if (EventUtil.isSendable(de, eventTypes)) {
						try {
							messages.clear();
							AdvanNetEventUtil.loadMessages(de, messages);
							for (Message m : messages) {
								EventMessage em = (EventMessage) m;
								if (isBlocked(m)) {
									sendable = false;
									break resolve;
								}
							}
						} catch (MessageException e) {
							log.error("Error sending event to", e);
						}
					} else {
						sendable = false;
					}
				}
				putInCache(de.getType(), sendable);
			}
			if (sendable) {
				try {
					messages.clear();
					AdvanNetEventUtil.loadMessages(de, messages);
					for (Message m : messages) {
						EventMessage em = (EventMessage) m;
						AdvanNetEvent internalEvent = em.getEvent();
						// The network id and device id are set on the message objects, while only
						// the inner event goes to the queue.
						if (m instanceof AdvanNetMessage) {
							((AdvanNetMessage) m)
									.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
						}
						if (m instanceof DeviceMessage && de instanceof DeviceEvent) {
							((DeviceMessage) m).setDeviceId(((DeviceEvent) de).getDeviceId());
						}

						addToQueue(internalEvent);
					}
				} catch (MessageException e) {
					log.error("Error sending event to", e);
				}
			}
		} else if (event instanceof SystemEvent) {
			SystemEvent se = (SystemEvent) event;
			Boolean sendable = getCacheValue(se.getType());
			if (sendable == null) {
				sendable = EventUtil.isSendable(se, eventTypes);
				putInCache(se.getType(), sendable);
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
	 * Keyed by event type and holding the cached sendable answer; nothing in this class removes
	 * entries, so reloading eventTypes does not change answers already cached.
	 */
	private Object2ObjectHashMap<EventBaseType,Boolean> eventsCache=new Object2ObjectHashMap<EventBaseType,Boolean>();

	protected Boolean getCacheValue(EventBaseType type){
		return eventsCache.get(type);
	}
	
	protected void putInCache(EventBaseType event,boolean sendable){
		eventsCache.put(event,sendable);
	}
	
	/**
	 * A message is blocked if its own type name is listed, or, for an EventMessage, if the type
	 * name of its inner event is listed.
	 */
	private boolean isBlocked(Message m) {
		String type=m.getType();
		if(blockedMessageTypes.contains(type)){
			return true;
		}
		if(m instanceof EventMessage){
			type=((EventMessage)m).getEvent().getType().toString();
		}
		return blockedMessageTypes.contains(type);
	}

	@Override
	public void start() {
		if(configError){
			log.info("Service is in error. Check config and restart application.");
			return;
		}
		init();
		initMetrics();
		super.start();
	}

	/**
	 * Sends a test request unless silent is on, and turns failures into one-minute status
	 * messages. For an IOException it first checks general Internet access within 1500 ms, so a
	 * down link is reported as that rather than as a remote service fault.
	 */
	private void checkConnection() {
		if (silent) {
			return;
		}
		try {
			long now = System.nanoTime();
			transport.testServer();
			log.info("Server tested successfuly in " + ((System.nanoTime() - now) / 1000) + " us");
		} catch (MalformedURLException e) {
			String msg = getServiceName() + ". Server test. Malformed URL. Protocol: " + protocol + " Host: " + host
					+ " Port: " + getRealPort();
			msg = msg + StringUtil.LINE_FEED
					+ "Please check protocol/host/port configuration of " + getServiceName();

			log.error(msg);
			AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
					AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, e), true,
					1000 * 60);
		} catch (IOException e) {
			if (!NetworkUtil.estimateInternetAccess(1500)) {
				String msg = getServiceName() + ". Server test. It seems Internet is unavailable.";
				log.error(msg);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
						AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, null),
						true, 1000 * 60);
				return;
			}
			String msg = getServiceName() + ". Server test. IO exception (" + e.getMessage() + ")" + " URL: " + protocol
					+ " " + host + " " + getRealPort();

			msg = msg + StringUtil.LINE_FEED + "Please make sure the remote service[" + protocol + "," + host
					+ "," + getRealPort() + "] is enabled";

			log.error(msg);
			AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
					AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, e), true,
					1000 * 60);
		}
	}
	
	/**
	 * Test-runs every configuration entry with placeholder bindings. Body is evaluated as a
	 * statement block that must define the global body, while path and params are expressions
	 * assigned to globals. Entries missing event, path or body, and every script error, are
	 * collected, then reported together in one ScriptException.
	 */
	private void checkScripts() throws ScriptException {
		if(config==null){
			String msg=getServiceName()+". Script is not defined.";
			msg = msg + StringUtil.LINE_FEED + "Please check scripts configuration of " + getServiceName();
			log.warn(msg);			
			throw new ScriptException(msg);
		}
		StringBuilder scriptErrors=new StringBuilder();
		String ev=null;
		String path=null;
		String params=null;
		String body=null;
		for(Map m:config){
			ev=ObjectHelper.getString("event", m, null);
			path=ObjectHelper.getString("path", m, null);
			params=ObjectHelper.getString("params", m, null);
			body=ObjectHelper.getString("body", m, null);
			if(ObjectHelper.isVoid(ev) || ObjectHelper.isVoid(path) || ObjectHelper.isVoid(body)){
				scriptErrors.append("Event and/or Path and/or Body is missing from config: "+m);
				scriptErrors.append('\n');
			}else{
				try{
					bindings.clear();
					// Read scripts get the sample tag list and device fields; other event scripts
					// get single-tag placeholders, including an empty alarm list.
					if(DeviceEvent.EventType.TAG_READ.toString().equals(ev) || DeviceEvent.EventType.INVENTORY_READ.toString().equals(ev)){
						bindings.put(CTX_TAGS, TEST_TAGS);
						bindings.put(CTX_DEVID, TEST_DEV_ID);
						bindings.put(CTX_DEVIP, TEST_DEV_IP);
						bindings.put(CTX_DEVMAC, TEST_DEV_MAC);
					}else{
						bindings.put(CTX_DEVID, TEST_DEV_ID);
						bindings.put(CTX_DEVIP, TEST_DEV_IP);
						bindings.put(CTX_DEVMAC, TEST_DEV_MAC);
						bindings.put(CTX_EPC, TEST_EPC);
						bindings.put(CTX_SKU, TEST_SKU);
						bindings.put(CTX_SERIAL, TEST_SERIAL);
						bindings.put(CTX_URI, TEST_URI);
						bindings.put(CTX_TYPE, TEST_TYPE);
						bindings.put(CTX_SUBTYPE, TEST_SUBTYPE);
						bindings.put(CTX_DATE, TEST_DATE);
						bindings.put(CTX_TIME, TEST_DATE);
						bindings.put(CTX_UTC, TEST_DATE);
						bindings.put(CTX_DEVSTATUS, TEST_STATUS);
						bindings.put(CTX_ALARMS, new ArrayList());
					}
					engine.setBindings(bindings, ScriptContext.GLOBAL_SCOPE);
					engine.eval(body);
					engine.eval("path="+path);
					engine.eval("path");
					engine.eval("params="+params);
					engine.eval("params");
					engine.eval("body");
				}catch(ScriptException e){
					scriptErrors.append("Invalid Javascript expression. Event: "+ev+" Path: "+path+" Params: "+params+" Body. "+body+" Error: "+e.getMessage());
					scriptErrors.append('\n');
				}finally{
					// Clearing matters beyond tidiness: evalData binds real device values only
					// when ctx_devid is absent, so leftover test values would otherwise be sent in
					// real requests.
					bindings.clear();
				}
			}
		}
		if(scriptErrors.length()>0){
			String msg=getServiceName()+". "+scriptErrors.toString();
			msg = msg + StringUtil.LINE_FEED + "Please check scripts configuration of " + getServiceName();
			log.error(msg);			
			throw new ScriptException(scriptErrors.toString());
		}
	}
	
	/**
	 * Always returns an Apache HttpClient transport built from the given connection settings.
	 */
	private HTTPTransport getTransport(String protocol, String host, int port, String user,
			String password) {
		return new ApacheHTTPClientImpl(protocol, host, port, user, password);
	}

	@Override
	public void stop() {
		super.stop();
		if (dispatcher != null) {
			dispatcher.shutdown = true;
			dispatcher.interrupt();
			dispatcher = null;
		}

		if (transport != null) {
			transport.shutdown();
		}
		transportHash = 0;
	}

	public void shutdown() {
	}

	@Override
	public void processMessage(Message message) {
		if (!enabled) {
			if (verbose) {
				log.info("not enabled");
			}
			return;
		}
	}

	/**
	 * Tags received are enqueued based on TTL and the tag&antenna as key when TTL>0 or unconditionally when TTL <=0.
	 * If the queue is full, the oldest will be replaced by the newest.
	 * Reads of type TAG_READ are dispatched in batches, other events one by one.
	 */
	@Override
	public void process(TagDataX[] tags, int length) {
		if (!enabled || length <= 0) {
			return;
		}
		addToQueue(tags, length);
	}

	/**
	 * For each tag, reads whose key is still in the TTL cache are skipped, the memory bank is
	 * chosen, the EPC is decoded into a URI and a holder is offered to the read queue. A single
	 * notify after the loop wakes the dispatcher for the whole batch.
	 */
	private void addToQueue(TagDataX[] tags, int length) {
		for (int i = 0; i < length; i++) {
			TagDataX tag = tags[i];
			byte port = tag.getAntenna();
			byte mux1 = tag.getMux1();
			byte mux2 = tag.getMux2();
			byte[] epc = tag.getEPC().createByteArray();

			if (cache != null && tagTTLSecs > 0) {
				// The key is the EPC plus three trailing bytes. For example, a 12-byte EPC gives a
				// 15-byte key ending in mux2, mux1 and antenna, or in three zeros when the antenna
				// is ignored.
				byte[] key = new byte[epc.length + 3];
				System.arraycopy(epc, 0, key, 0, epc.length);
				if (useAntennaInCache) {
					key[key.length - 1] = port;
					key[key.length - 2] = mux1;
					key[key.length - 3] = mux2;
				} else {
					key[key.length - 1] = 0;
					key[key.length - 2] = 0;
					key[key.length - 3] = 0;
				}
				// A hit means the same key was queued within the TTL, so the read is dropped; a
				// miss records it so repeats within the TTL are dropped.
				if (cache.containsKey(key)) {
					continue;
				} else {
					cache.put(key, 0l);// each element TTL = TTLSecs
				}
			}
			// User memory is preferred. With sendREPUVEWithMemOnly set, reads lacking it are
			// skipped entirely; otherwise the TID bank is tried, and a read with neither carries
			// an empty memory field.
			EPCgen2Memory tagMem=tag.getMemory(EpcGen2.BANK.USER);
			if (!sendREPUVEWithMemOnly || tagMem!=null) {
				if(tagMem==null){
					//if no user mem available, try with TID
					tagMem=tag.getMemory(EpcGen2.BANK.TID);
				}
				EPCDecoded decoded = TagUtil.decode(epc, "auto");
				if (verbose) {
					log.info("Adding read to queue");
				}
				TagDataHolder holder = new TagDataHolder(epc,
						tagMem!=null?tagMem.getData():null, port, mux1, mux2, (byte) tag.getRssi(),
						tag.getTimestamp(), (decoded != null ? GS1Util.getURI(decoded, TEMERA_HACK) : null));
				// On a full queue the oldest read is removed so the newest one fits; the warning
				// is throttled to once every ten minutes unless debug is on.
				if (!queue.offer(holder)) {
					// log an error every 10 minutes, otherwise it'll fill the hd unnecessarily
					if (debug || LogUtil.shouldLogWithTimeFrequency("READ_QUEUE_FULL", 10 * 60 * 1000)) {
						log.info("Inventory queue is full[" + queue.size() + "]. Removing oldest element");						
					}
					queue.poll();
					queue.offer(holder);
				}
			}
		}
		// Object.notify must be called while holding the monitor, and the dispatcher waits on this
		// same queue object for both reads and events.
		synchronized (queue) {
			queue.notify();
		}
	}

	/**
	 * Only device events are queued here; other AdvanNetEvents fall through silently. TAG_READ is
	 * excluded because reads reach the service through process, which would otherwise send them
	 * twice.
	 */
	private void addToQueue(AdvanNetEvent event) {
		if (event instanceof DeviceEvent) {
			DeviceEvent de = (DeviceEvent) event;

			// read events are not queued as events
			if(DeviceEvent.EventType.TAG_READ.equals(de.getType()))
				return;

			if (de instanceof EPCEvent) { // Single epc event
				if (verbose) {
					log.info("Adding event(epc) to queue");
				}
				
				EventHolder holder = new EventHolder(de, ((EPCEvent) de).getEPCBytes());
				if (!eventQueue.offer(holder)) {
					// log an error every 10 minutes, otherwise it'll fill the hd unnecessarily
					if (debug || LogUtil.shouldLogWithTimeFrequency("EVENT_QUEUE_FULL", 10 * 60 * 1000)) {
						log.info("Event queue is full[" + eventQueue.size() + "]. Removing oldest element");
					}
					eventQueue.poll();
					eventQueue.offer(holder);
				}
				synchronized (queue) {
					queue.notify();
				}
			} else if (de instanceof MultiEPCEvent) { // EPCList event
				if (verbose) {
					log.info("Adding event(multiepc) to queue");
				}
				
				// One holder, and so one HTTP request, per EPC; an event carrying three EPCs
				// produces three requests that share the event's type and time.
				MultiEPCEvent mepc = (MultiEPCEvent) de;
				byte[][] bb = mepc.getEPCBytes();
				for (int i = 0; i < bb.length; i++) {
					EventHolder holder = new EventHolder(de, bb[i]);
					if (!eventQueue.offer(holder)) {
						// log an error every 10 minutes, otherwise it'll
						// fill the hd unnecessarily
						if (debug || LogUtil.shouldLogWithTimeFrequency("EVENT_QUEUE_FULL", 10 * 60 * 1000)) {
							log.info("Event queue is full[" + eventQueue.size() + "]. Removing oldest element");
						}
						
						eventQueue.poll();
						eventQueue.offer(holder);
					}
				}
				synchronized (queue) {
					queue.notify();
				}
			} else if (de instanceof DirectionEvent) {
				if (verbose) {
					log.info("Adding tag direction event to queue");
				}
				
				// Unlike the EPC cases this uses add. When the size then passes eventMaxSize, 127
				// of the oldest events are removed at once, because the byte counter runs from 127
				// down to 1.
				eventQueue.add(new EventHolder(de, HexStringX.getArrayFromHexString(((DirectionEvent) de).getEpc())));
				if (eventQueue.size() > eventMaxSize) {
					log.info("Event queue is full[" + queue.size() + "]. Removing older elements");
					for (byte i = Byte.MAX_VALUE; i > 0; i--) {
						// remove 127 elements to make space for new events
						eventQueue.poll();
					}
				}
				synchronized (queue) {
					queue.notify();
				}
			} else if (de instanceof GPIEvent) {
				// GPI events carry no tag, so a one-byte zero EPC keeps the holder layout uniform.
				eventQueue.add(new EventHolder(de, zeroEpc));
				if (verbose) {
					log.info("Adding tag direction event to queue");
				}
				
				if (eventQueue.size() > eventMaxSize) {
					log.info("Event queue is full[" + queue.size() + "]. Removing older elements");
					for (byte i = Byte.MAX_VALUE; i > 0; i--) {
						// remove 127 elements to make space for new events
						eventQueue.poll();
					}
				}
				synchronized (queue) {
					queue.notify();
				}
			}
		}
	}

	/**
	 * The holder takes the id of the only device and the current time. On a full queue one old
	 * event is replaced, and the same 127-event trim as above applies past eventMaxSize.
	 */
	private void addToQueue(SystemEvent se) {
		EventHolder eh = new EventHolder(se);
		if (!eventQueue.offer(eh)) {
			eventQueue.poll();
			eventQueue.offer(eh);
		}
		if (eventQueue.size() > eventMaxSize) {
			log.info("Event queue is full[" + queue.size() + "]. Removing older elements");
			for (byte i = Byte.MAX_VALUE; i > 0; i--) {
				// remove 127 elements to make space for new events
				eventQueue.poll();
			}
		}
		synchronized (queue) {
			queue.notify();
		}
	}

	/**
	 * Packs one read into a single byte array: an 8-byte timestamp, antenna and RSSI bytes, then
	 * length-prefixed EPC, memory and URI. For an 8-byte EPC, 4 bytes of memory and a 42-byte URI,
	 * the buffer is 12+8+2+4+2+42 = 70 bytes, the memory starts at 22 and the URI at 28.
	 */
	public static class TagDataHolder {
		ByteArray data;
		private short epcLength;
		private short tagMemLength;
		private short uriLength;
		private byte mux1;
		private byte mux2;
		/**
		 * Creation time in nanoseconds, used only by the dispatcher to measure the age of a read
		 * against MAX_RETRY_TIME_SECS.
		 */
		private long creation=System.nanoTime();
		private EPCDecoded decoded;
		public TagDataHolder(byte[] epc, byte[] tagMem, byte antenna, byte mux1, byte mux2, byte rssi, long ts, byte[] uri) {
			epcLength = (short) epc.length;
			tagMemLength = (short) (tagMem!=null?tagMem.length:0);
			uriLength = (short) (uri!=null?uri.length:0);
			data = new ByteArray(12 + epcLength + 2 + tagMemLength + 2 + uriLength);
			this.mux1 = mux1;
			this.mux2 = mux2;
			data.setu64(ts);
			data.setu8(antenna);
			data.setu8(rssi);
			data.setu16(epc.length);
			data.setBytes(epc);
			if (tagMem != null) {
				data.setu16(tagMem.length);
				data.setBytes(tagMem);
			}else{
				data.setu16(0);
			}
			if (uri != null) {
				data.setu16(uri.length);
				data.setBytes(uri);
			}else{
				data.setu16(0);
			}
		}
		
		public byte[] getEPCBytes(){
			return data.getBytes(12,epcLength);
		}

		public String getEPC() {
			return HexStringX.printHex(getEPCBytes());
		}

		/**
		 * Decodes the hex EPC on first use and keeps the result for getSerial. An EPC that cannot
		 * be decoded gives an empty SKU here and a serial of -1.
		 */
		public String getSKU() {
			if(decoded == null)
				decoded=TagUtil.decode(getEPC(), "AUTO");
			if(decoded!=null){
				return decoded.getSKU();
			}else{
				return "";
			}
		}

		public long getSerial() {
			if(decoded == null)
				decoded=TagUtil.decode(getEPC(), "AUTO");
			if(decoded!=null){
				return decoded.getSerial();
			}else{
				return -1;
			}
		}
		
		/**
		 * Returns whichever bank addToQueue stored, the user memory or the TID fallback, so the
		 * name does not guarantee that the TID is what is returned.
		 */
		public byte[] getTIDBytes(){
			return data.getBytes(12+epcLength+2,tagMemLength);
		}

		public String getTID() {
			return HexStringX.printHex(getTIDBytes());
		}
		
		private byte[] getURIBytes(){
			return data.getBytes(12+epcLength+2+tagMemLength+2,uriLength);
		}

		public String getURI() {
			return new String(getURIBytes());
		}

		/**
		 * Adds the shared local offset to the stored UTC milliseconds, refreshing the offset first
		 * when its check period has passed.
		 */
		public long getTime() {
			updateTimeZoneOffset();
			return getUTC() + timeZoneOffset;
		}

		public long getUTC() {
			return data.getu64at(0, false);
		}

		/**
		 * Formats the stored UTC time with TIME_FORMAT; the UTC variant passes the UTC zone
		 * explicitly.
		 */
		public String getTimeFormatted() {
			return DateUtil.toNiceDateString(getUTC(), TIME_FORMAT);
		}

		public String getUTCFormatted() {
			return DateUtil.toNiceDateString(getUTC(), TIME_FORMAT, TimeZone.getTimeZone("UTC"));
		}

		public int getAntenna() {
			return data.getu8at(8);
		}

		/**
		 * RSSI is stored unsigned and cast back to a byte, so the -62 of the samples is stored as
		 * 194 and read back as -62.
		 */
		public byte getRSSI() {
			return (byte)data.getu8at(9);
		}

		/**
		 * Reads the first 8 EPC bytes as characters, so the EPC must be at least 8 bytes long;
		 * bytes below 32 become '?'.
		 */
		public String getREPUVE() {
			byte[] epc = getEPCBytes();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 8; i++) {
				char c = (char) epc[i];
				// control characters are replaced
				sb.append(c >= 32 ? c : '?');
			}
			return sb.toString();
		}

		/**
		 * Uses the first 17 bytes of the stored memory, with control characters shown as '?', and
		 * returns an empty string when fewer than 17 bytes are present.
		 */
		public String getNIV() {
			byte[] mem = getTIDBytes();
			if (mem != null && mem.length >= 17) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < 17; i++) {
					char c = (char) mem[i];
					// control characters are replaced
					sb.append(c >= 32 ? c : '?');
				}
				return sb.toString();

			}
			return "";
		}

		public byte getMux1() {
			return mux1;
		}

		public byte getMux2() {
			return mux2;
		}
	}

	/**
	 * Packs one event as an 8-byte timestamp followed by length-prefixed device id, EPC, type,
	 * subtype and URI. For device "r1", a 12-byte EPC, type "GPI", a 14-byte subtype and no URI,
	 * the fields start at 10, 14, 28, 33 and 49, in a 49-byte buffer.
	 */
	public static class EventHolder {
		ByteArray data;
		private short devLength;
		private short epcLength;
		private short typeLength;
		private short subtypeLength;
		private short uriLength;
		private long creation=System.nanoTime();
		private EPCDecoded decoded;

		/**
		 * System events have no tag, subtype or URI, use the current wall-clock time and take the
		 * id of the only device, which must exist.
		 */
		public EventHolder(SystemEvent se) {
			byte[] uri = null;
			byte[] dev = DeviceUtil.getTheOnlyDevice().getID().getBytes();
			byte[] epc = new byte[]{};
			byte[] type = se.getType().toString().getBytes();
			byte[] subtype = null;
				
			data = new ByteArray(10+dev.length+epc.length+2+type.length+2+(subtype!=null?subtype.length:0)+2+(uri!=null?uri.length:0)+2);
			devLength = (short) dev.length;
			epcLength = (short) epc.length;
			typeLength = (short) type.length;
			subtypeLength = (short) (subtype!=null?subtype.length:0);
			uriLength = (short) (uri!=null?uri.length:0);
			data.setu64(System.currentTimeMillis());
			data.setu16(dev.length);
			data.setBytes(dev);
			data.setu16(epc.length);
			data.setBytes(epc);
			data.setu16(type.length);
			data.setBytes(type);
			if(subtype!=null){
				data.setu16(subtype.length);
				data.setBytes(subtype);
			}else{
				data.setu16(0);
			}
			if (uri == null) {
				data.setu16(0);
			} else {
				data.setu16(uri.length);
				data.setBytes(uri);
			}
		}

		/**
		 * The URI is derived from the decoded EPC when decoding succeeds. The subtype is set only
		 * for tag alarms, direction events and GPI, where it encodes the edge and the line.
		 */
		public EventHolder(DeviceEvent de, byte[] epc) {
			byte[] uri = null;
			EPCDecoded decoded = TagUtil.decode(epc, "auto");
			if (decoded != null) {
				uri = GS1Util.getURI(decoded, TEMERA_HACK);
			}
			byte[] dev = de.getDeviceId().getBytes();
			byte[] type = de.getType().toString().getBytes();
			byte[] subtype = null;
			if(DeviceEvent.EventType.TAG_ALARM == de.getType()){
				TagAlarmEvent ta = (TagAlarmEvent)de;
				subtype = (ta.getAlarmType().toString()).getBytes();
			}else if(DeviceEvent.EventType.TAG_DIRECTION == de.getType()){
				DirectionEvent td = (DirectionEvent)de;
				subtype = (td.getDirectionType().toString()).getBytes();
			}else if(DeviceEvent.EventType.GPI == de.getType()){
				GPIEvent gpiEvent = (GPIEvent)de;
				if(gpiEvent.isLowToHigh()){
					subtype = Arrays.copyOf(lowToHigh, lowToHigh.length + 1);
				}else{
					subtype = Arrays.copyOf(highToLow, highToLow.length + 1);
				}
				subtype[subtype.length - 1] = Integer.toString(gpiEvent.getLine()).getBytes()[0];
			}
				
			data = new ByteArray(10+dev.length+epc.length+2+type.length+2+(subtype!=null?subtype.length:0)+2+(uri!=null?uri.length:0)+2);
			devLength = (short) dev.length;
			epcLength = (short) epc.length;
			typeLength = (short) type.length;
			subtypeLength = (short) (subtype!=null?subtype.length:0);
			uriLength = (short) (uri!=null?uri.length:0);
			data.setu64(de.getTimeStamp());
			data.setu16(dev.length);
			data.setBytes(dev);
			data.setu16(epc.length);
			data.setBytes(epc);
			data.setu16(type.length);
			data.setBytes(type);
			if(subtype!=null){
				data.setu16(subtype.length);
				data.setBytes(subtype);
			}else{
				data.setu16(0);
			}
			if (uri == null) {
				data.setu16(0);
			} else {
				data.setu16(uri.length);
				data.setBytes(uri);
			}
		}
		
		/**
		 * Scripts see ctx_date and ctx_time as the same local time in milliseconds.
		 */
		public long getDate(){
			return getTime();
		}

		public long getUTC() {
			return data.getu64at(0);
		}
		
		public long getTime() {
			updateTimeZoneOffset();
			return getUTC() + timeZoneOffset;
		}

		public byte[] getDevidBytes(){
			return data.getBytes(10,devLength);
		}
		
		public String getDevIdString() {
			return new String(getDevidBytes());
		}

		public byte[] getEPCBytes(){
			return data.getBytes(10+devLength+2,epcLength);
		}
		
		public String getHexEPC(){
			return HexStringX.printHex(getEPCBytes());
		}

		public String getSKU() {
			if(decoded == null)
				decoded=TagUtil.decode(getHexEPC(), "AUTO");
			if(decoded!=null){
				return decoded.getSKU();
			}else{
				return "";
			}
		}

		public long getSerial() {
			if(decoded == null)
				decoded=TagUtil.decode(getHexEPC(), "AUTO");
			if(decoded!=null){
				return decoded.getSerial();
			}else{
				return -1;
			}
		}
		
		public byte[] getTypeBytes(){
			return data.getBytes(10+devLength+2+epcLength+2,typeLength);
		}
		
		public String getTypeString(){
			return new String(getTypeBytes());
		}
		
		public byte[] getSubTypeBytes(){
			return data.getBytes(10+devLength+2+epcLength+2+typeLength+2,subtypeLength);
		}
		
		public String getSubTypeString(){
			return new String(getSubTypeBytes());
		}
		
		public byte[] getURIBytes(){
			return data.getBytes(10+devLength+2+epcLength+2+typeLength+2+subtypeLength+2,uriLength);
		}
		
		public String getURIString(){
			return new String(getURIBytes());
		}
	}

	/**
	 * Evaluates the TAG_READ script for the batch, posts the result and records the elapsed
	 * milliseconds in sendTime only on success; the SentState is returned so the dispatcher can
	 * decide whether to re-queue.
	 */
	public SentState processQueued(List<TagDataHolder> list) throws ScriptException{
		long startTime = System.currentTimeMillis();
		String[] parts = evalData(list);
		if (parts != null) {
			SentState success = requestPost(parts[0], parts[1], parts[2], list);
			if(SentState.OK == success){	
				sendTime.record(System.currentTimeMillis()-startTime);
				if (debug) {
					log.info("Inventory[" + list.size() + "] sent in: " + (System.currentTimeMillis() - startTime)
							+ " ms");
				}
				if(generateHTTPEvents) {
					AdvanNetMsgEvent ev = (AdvanNetMsgEvent)
							AdvanNetManager.getGlobal().getEventManagement().
											createEvent(AdvanNetMsgEvent.class, 
														AdvanNetEvent.AdvanNetEventType.HTTP_SERVICE_SENT);
					ev.setMsg("Inventory sent");
					AdvanNetManager.getGlobal().getEventManagement().queueEvent(ev, null);
				}
			}else if(SentState.COMM_ERROR == success){
				log.info("Inventory[" + list.size() + "] not send due to IO error");
			}else if(SentState.RESPONSE_ERROR == success){
				log.info("Inventory[" + list.size() + "] not send due to response error");
			}
			return success;
		}
		// no TAG_READ script configured: nothing to send
		return SentState.OK;
	}
	
	/**
	 * Recomputes the offset from the default zone once the time since lastTimeZoneOffsetCheck
	 * exceeds three minutes, so daylight-saving changes reach getTime without a restart.
	 */
	protected static void updateTimeZoneOffset() {
		if (System.nanoTime() - lastTimeZoneOffsetCheck > timeZoneOffsetCheckPeriod) {
			timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		}
	}

	public SentState processQueued(TagDataHolder data) throws ScriptException {
		return processQueued(Collections.singletonList(data));
	}

	/**
	 * Same flow as processQueued for one event. Any failure also posts an informational status
	 * message, at most once every five minutes.
	 */
	public SentState processEventQueued(EventHolder eh) throws ScriptException{
		long startTime = System.currentTimeMillis();
		String[] parts = evalEventData(eh);
		if(parts!=null){
			SentState success = requestPost(parts[0], parts[1], parts[2], eh);
			if(SentState.OK == success){
				sendTime.record(System.currentTimeMillis()-startTime);

				if (debug) {
					log.info("Event sent in: " + (System.currentTimeMillis() - startTime) + " ms");
				}
				if(generateHTTPEvents) {
					AdvanNetMsgEvent ev = (AdvanNetMsgEvent)
							AdvanNetManager.getGlobal().getEventManagement().
											createEvent(AdvanNetMsgEvent.class, 
														AdvanNetEvent.AdvanNetEventType.HTTP_SERVICE_SENT);
					ev.setMsg("Event sent");
					AdvanNetManager.getGlobal().getEventManagement().queueEvent(ev, null);
				}
			}else{
				log.info("Event not send due to: " + success);
				if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"err1", 5 * 60 * 1000))
					AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
							AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO,
									"HTTP request failed: " + success,
									null),
							true, 60 * 1000);
			}
			return success;
		}
		// no script configured for this event type: nothing to send
		return SentState.OK;
	}

	/**
	 * Returns an empty string when the response has no entity or reading it fails.
	 */
	private String getEntityString(HttpResponse response) {
		try {
			return response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * In silent mode nothing is sent and OK is returned, so the data counts as delivered. The
	 * completion handler sets the state from the status and body checks, and the error handler
	 * raises a status message at most every ten minutes unless debug is on.
	 */
	private SentState requestPost(String path, String params, String body, final List<TagDataHolder> list) {
		if (silent) {
			log.info("[SILENT] Sent " + list.size() + " events");
			return SentState.OK;
		}
		SentState success;
		
		if (transport != null) {
			success = transport.post(path, params, body, (response, status) -> {
				// For example, with responseOKCode 200, a 202 response is a mismatch; it becomes
				// RESPONSE_ERROR only when reQueueMismatchedRequests is on, otherwise the batch is
				// treated as sent and dropped.
				if (responseOKCode == 0 || responseOKCode == response.getStatusLine().getStatusCode()) {
					String responseBody = ObjectHelper.isNotVoid(responseOKEntity) ? getEntityString(response) : null;
					if (ObjectHelper.isNotVoid(responseOKEntity) && 
						!responseBody.contains(responseOKEntity)) {
						if(debug || LogUtil.shouldLogWithTimeFrequency("REQ_POST_2", 10 * 60 * 1000)) {
							log.info("Sent attempted[" + response.getStatusLine().getStatusCode() + "] "
									+ list.size()
									+ " read events. HTTP response failed: "
									+ responseBody
									+ ". Expected: " + responseOKEntity);
						}
						if (reQueueMismatchedRequests) {
							log.info("If resend is enabled, error request will be re-enqueued.");
							// treat HTTP request as failed
							status.state=SentState.RESPONSE_ERROR;
						} else {
							log.info("Error request won't be re-enqueued.");
							// treat HTTP request as succeeded
							status.state=SentState.OK;
						}
						return;
					} else {
						if (debug)
							log.info("Sent[" + response.getStatusLine().getStatusCode() + "] "
									+ list.size()
									+ " read events to: "
									+ transport.getProtocol() + "@" + transport.getHost()
									+ ":" + transport.getPort());
						if (verbose) {
							log.info("Body: " + body);
						}
						// Counts EPCs rather than requests, so a batch of 50 reads adds 50.
						sentEpcs.record(list.size());
						status.state=SentState.OK;
					}
				} else {
					if(debug || LogUtil.shouldLogWithTimeFrequency("REQ_POST", 10 * 60 * 1000)) {
						log.info("Sent attempted[" + response.getStatusLine().getStatusCode() + "] "
								+ list.size()
								+ " read events. Status code failed: "
								+ response.getStatusLine().getStatusCode()
								+ ". Expected: " + responseOKCode);
					}
					if (reQueueMismatchedRequests) {
						log.info("If resend is enabled, error request will be re-enqueued.");
						// treat HTTP request as failed
						status.state=SentState.RESPONSE_ERROR;
					} else {
						log.info("Error request won't be re-enqueued.");
						// treat HTTP request as succeeded
						status.state=SentState.OK;
					}
					return;
				}
			}, error -> {
				if(debug || LogUtil.shouldLogWithTimeFrequency(CONN_ERROR, 10 * 60 * 1000)){
					String msg = log.getClassname() + ". Error POSTting data. Protocol: "
							+ protocol + " Host: "
							+ host + " Port: "
							+ port + " Error: " + error.getMessage();
					msg=msg + StringUtil.LINE_FEED + "Please make sure the remote service["
							+ protocol + "," + host + "," + port
							+ "] is enabled";
				
					if(debug || log.isDebugEnabled()){
						log.error("",error);
					}
					
					AdvanNetManager.getGlobal().getAdvanNetStatus().
						addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
															  msg,
															  error
															 ), true, 60 * 1000);
				}
			});
			return success;
		} else {
			return SentState.OK;
		}
	}

	/**
	 * Event variant of the request flow with the same acceptance rules; a success counts one event
	 * in sentEvents, and the logs carry the path and body.
	 */
	private SentState requestPost(String path, String params, String body, final EventHolder eh) {
		if (silent) {
			log.info("[SILENT] Sent event[" + eh.getTypeString() + "] to: " + path + " body: " + body);
			return SentState.OK;
		}
		SentState success;

		if (transport != null) {
			success = transport.post(path, params, body, (response, status) -> {
				if ((responseOKCode == 0 || responseOKCode == response.getStatusLine().getStatusCode())) {
					String responseBody = ObjectHelper.isNotVoid(responseOKEntity) ? getEntityString(response) : null;
					if (ObjectHelper.isNotVoid(responseOKEntity)
							&& !responseBody.contains(responseOKEntity)) {
						if (debug || LogUtil.shouldLogWithTimeFrequency("REQ_POST_2", 10 * 60 * 1000))
							log.info("Sent attempted[" + response.getStatusLine().getStatusCode()
									+ "] event["+eh.getTypeString()+"] to: " + path + " body: " + body
									+ ". HTTP response failed: "
									+ responseBody
									+ ". Expected: " + responseOKEntity);
						if(reQueueMismatchedRequests) {
							log.info("If resend is enabled, error request will be re-enqueued.");
							status.state=SentState.RESPONSE_ERROR;
						} else {
							log.info("Error request won't be re-enqueued.");
							status.state=SentState.OK;
						}
						return;
					} else {
						// log ok request every 10 minutes
						if (debug || LogUtil.shouldLogWithTimeFrequency("REQ_POST_3", 10 * 60 * 1000))
							log.info("Sent attempted[" + response.getStatusLine().getStatusCode()
									+ "] event["+eh.getTypeString()+"] "
									+ " to: " + transport.getProtocol() + "@"
									+ transport.getHost() + ":" + transport.getPort()
									+ " to: " + path);
						if (debug)
							log.info("Body: " + body);
						sentEvents.record(1);
						status.state=SentState.OK;
					}
				} else {
					if (debug || LogUtil.shouldLogWithTimeFrequency("REQ_POST_", 10 * 60 * 1000))
						log.info("Sent attempted[" + response.getStatusLine().getStatusCode()
								+ "] event["+eh.getTypeString()+"] to: " + path
								+ " body: " + body + ". Status code failed: "
								+ response.getStatusLine().getStatusCode()
								+ ". Expected: " + responseOKCode);
					if (reQueueMismatchedRequests) {
						log.info("If resend is enabled, error request will be re-enqueued.");
						status.state=SentState.RESPONSE_ERROR;
					} else {
						log.info("Error request won't be re-enqueued.");
						status.state=SentState.OK;
					}
					return;
				}
			}, error -> {
				if (debug || LogUtil.shouldLogWithTimeFrequency(CONN_ERROR, 10 * 60 * 1000)) {
					String msg = log.getClassname() + ". Error POSTing data. Protocol: " + protocol
							+ " Host: " + host
							+ " Port: " + port
							+ " Error: "
							+ error.getMessage();

					msg = msg + StringUtil.LINE_FEED + "Please check make sure the remote service["
							+ protocol + "," + host + "," + port + "] is enabled";

					if (debug || log.isDebugEnabled()) {
						log.error("", error);
					}

					AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
							AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg,
									error), true, 60 * 1000);
				}
			});
			return success;
		} else {
			return SentState.OK;
		}
	}

	/**
	 * Uses the first configuration entry whose event is TAG_READ. It evaluates path, params and
	 * body in that order and casts each global to String, so each script must leave a string
	 * there; with no such entry it returns null.
	 */
	private String[] evalData(List<TagDataHolder> list) throws ScriptException{
		for(Map m:config){
			String ev=ObjectHelper.getString("event", m, null);
			if("TAG_READ".equals(ev)){
				String path=ObjectHelper.getString("path", m, null);
				String params=ObjectHelper.getString("params", m, null);
				String body=ObjectHelper.getString("body", m, null);
				// Device values are bound once and then stay in the shared bindings, because this
				// method does not clear them. Empty strings stand in if the device lookup fails.
				if(!bindings.containsKey(CTX_DEVID)){
					try{
						Device t=DeviceUtil.getTheOnlyDevice();
						bindings.put(CTX_DEVID, t.getID());
						bindings.put(CTX_DEVIP, t.getIP());
						bindings.put(CTX_DEVMAC, NetworkUtil.toFormattedString(DeviceUtil.getMac(t), true));
					}catch(Exception e){
						bindings.put(CTX_DEVID, "");
						bindings.put(CTX_DEVIP, "");
						bindings.put(CTX_DEVMAC, "");
					}
				}
				bindings.put(CTX_TYPE,"TAG_READ");
				bindings.put(CTX_TAGS,list);
				engine.setBindings(bindings, ScriptContext.GLOBAL_SCOPE);
				engine.eval("path="+path);
				engine.eval("params="+params);
				engine.eval(body);
				return new String[]{(String)engine.eval("path"),
						(String)engine.eval("params"),
						(String)engine.eval("body")};
			}
		}
		return null;
	}

	/**
	 * Clears the bindings and then uses the first entry whose event matches the event's type name.
	 * Unlike evalData, body runs before path and params here, so path and params may use variables
	 * the body defines.
	 */
	private String[] evalEventData(EventHolder eh) throws ScriptException{
		String type = eh.getTypeString();
		String subType = eh.getSubTypeString();
		if(subType == null){
			subType="";
		}
		bindings.clear();
		for(Map m:config){
			String ev=ObjectHelper.getString("event", m, null);
			if(eh.getTypeString().equals(ev)){
				String path=ObjectHelper.getString("path", m, null);
				String params=ObjectHelper.getString("params", m, null);
				String body=ObjectHelper.getString("body", m, null);
				bindings.put(CTX_DEVID, eh.getDevIdString());
				// Always true after the clear, so the device IP and MAC are looked up for every
				// event.
				if(!bindings.containsKey(CTX_DEVIP)){
					try{
						Device t=DeviceUtil.getTheOnlyDevice();
						bindings.put(CTX_DEVIP, t.getIP());
						bindings.put(CTX_DEVMAC, NetworkUtil.toFormattedString(DeviceUtil.getMac(t), true));
					}catch(Exception e){
						bindings.put(CTX_DEVIP, "");
						bindings.put(CTX_DEVMAC, "");
					}
				}
				bindings.put(CTX_EPC, eh.getHexEPC());
				bindings.put(CTX_SKU, eh.getSKU());
				bindings.put(CTX_SERIAL, eh.getSerial());
				bindings.put(CTX_TYPE,type);
				bindings.put(CTX_SUBTYPE,subType);
				bindings.put(CTX_TIME, eh.getTime());
				bindings.put(CTX_DATE, eh.getDate());
				bindings.put(CTX_UTC, eh.getUTC());
				bindings.put(CTX_URI, eh.getURIString());
				if (isThereCtxDevStatus)
					bindings.put(CTX_DEVSTATUS, DeviceManager.getGlobal().getMonitor()
							.getStatusForDevice(DeviceUtil.getTheOnlyDevice()).getStatus().toString());
				if (isThereCtxAlarms) {
					// The alarm list is rebuilt at most every 20 seconds as strings of the form
					// "alarm=device1,device2", one per alarm key, and the same list object is
					// bound each time.
					if (System.currentTimeMillis() - alarmCacheTimestamp > ALARM_CACHE_REFRESH_RATE) {
						alarmCache.clear();
						((AdvanNetAlarmManagement) AdvanNetManager.getGlobal().getAlarmManagement()).getAlarms()
								.entrySet().stream()
								.collect(Collectors.toMap(entry -> entry.getKey().toString(), x -> x.getValue().stream()
										.collect(Collectors.joining(","))))
								.entrySet().stream().map(x -> x.getKey() + "=" + x.getValue()).forEach(alarmCache::add);
						alarmCacheTimestamp = System.currentTimeMillis();
					}
					bindings.put(CTX_ALARMS, alarmCache);
				}
				engine.setBindings(bindings, ScriptContext.GLOBAL_SCOPE);
				engine.eval(body);
				engine.eval("path="+path);
				engine.eval("params="+params);
				return new String[]{(String)engine.eval("path"),
						(String)engine.eval("params"),
						(String)engine.eval("body")};
			}
		}
		return null;
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "host", host);
		XMLMarshallableUtil.setString(m, "protocol", protocol);
		XMLMarshallableUtil.setInt(m, "port", port);
		XMLMarshallableUtil.setInt(m, "timeout", timeout);
		XMLMarshallableUtil.setInt(m, "socketTimeout", socketTimeout);
		XMLMarshallableUtil.setString(m, "config", jsonConfig);
		XMLMarshallableUtil.setString(m, "method", method);
		XMLMarshallableUtil.setString(m, "contentType", contentType);
		XMLMarshallableUtil.setString(m, "user", user);
		XMLMarshallableUtil.setString(m, "pass", password);
		XMLMarshallableUtil.setInt(m, "invMaxSize", invMaxSize);
		XMLMarshallableUtil.setInt(m, "invMaxBatch", invMaxBatch);
		XMLMarshallableUtil.setInt(m, "eventMaxSize", eventMaxSize);
		XMLMarshallableUtil.setBoolean(m, "silent", silent);
		XMLMarshallableUtil.setInt(m, "responseOKCode", responseOKCode);
		XMLMarshallableUtil.setString(m, "responseOKEntity", responseOKEntity);
		XMLMarshallableUtil.setBoolean(m, "invOneByOne", invOneByOne);
		XMLMarshallableUtil.setBoolean(m, "resend", resend);
		XMLMarshallableUtil.setInt(m, "tagTTLSecs", tagTTLSecs);
		XMLMarshallableUtil.setBoolean(m, "useAntennaInCache", useAntennaInCache);
		XMLMarshallableUtil.setString(m, "adConf", adConf);
		return m;
	}
	
	/**
	 * Takes the text between the first "(" and the first ")" when a parenthesis is present, so
	 * "JSON(application/json)" becomes "application/json"; any other value is used as given.
	 */
	private String getRealContentType(String contentType){
		String ctReal = "";
		if(contentType.contains("(")) {
			int open = contentType.indexOf("(");
			int close = contentType.indexOf(")");
			ctReal = contentType.substring(open + 1, close);
		} else {
			ctReal = contentType;
		}
		
		return ctReal;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		String tmp = XMLMarshallableUtil.getString(m, "host");
		// Only a changed host triggers metric registration, and initMetrics registers only while
		// sendTime is still null.
		if (host == null || !host.equals(tmp)) {
			host = tmp;
			initMetrics();
		}
		protocol = XMLMarshallableUtil.getString(m, "protocol");
		port = XMLMarshallableUtil.getInt(m, "port", 0);
		method = XMLMarshallableUtil.getString(m, "method", DEF_HTTP_METHOD);
		contentType = XMLMarshallableUtil.getString(m, "contentType", DEF_CONTENT_TYPE);
		timeout = XMLMarshallableUtil.getInt(m, "timeout", DEF_HTTP_POST_TIMEOUT);
		socketTimeout = XMLMarshallableUtil.getInt(m, "socketTimeout", DEF_HTTP_POST_SOCKET_TIMEOUT);
		user = XMLMarshallableUtil.getString(m, "user");
		password = XMLMarshallableUtil.getString(m, "pass");
		jsonConfig = XMLMarshallableUtil.getString(m, "config");
		invMaxSize = XMLMarshallableUtil.getInt(m, "invMaxSize", DEF_INV_QUEUE_MAX);
		invMaxBatch = XMLMarshallableUtil.getInt(m, "invMaxBatch", DEF_INV_BATCH_SIZE);
		eventMaxSize = XMLMarshallableUtil.getInt(m, "eventMaxSize", DEF_EVENT_QUEUE_MAX);
		responseOKCode = XMLMarshallableUtil.getInt(m, "responseOKCode", 0);
		responseOKEntity = XMLMarshallableUtil.getString(m, "responseOKEntity");
		tagTTLSecs = XMLMarshallableUtil.getInt(m, "tagTTLSecs", MAX_TAGTTL_SECS);
		if (m.containsKey("useAntennaInCache")) {
			useAntennaInCache = XMLMarshallableUtil.getBoolean(m, "useAntennaInCache");
		} else {
			useAntennaInCache = false;
		}
		adConf = XMLMarshallableUtil.getString(m, "adConf");
		if (m.containsKey("silent")) {
			silent = XMLMarshallableUtil.getBoolean(m, "silent");
		} else {
			silent = false;
		}
		if (m.containsKey("resend")) {
			resend = XMLMarshallableUtil.getBoolean(m, "resend");
		} else {
			resend = false;
		}
		if (m.containsKey("invOneByOne")) {
			invOneByOne = XMLMarshallableUtil.getBoolean(m, "invOneByOne");
		} else {
			invOneByOne = false;
		}
		
		if (enabled) {
			AdvanNetManager.getGlobal().getTagDataEngine().addBatchConsumer(this);
			if(ObjectHelper.isNotVoid(adConf)) {
				try {
					parseADConf(adConf);
				} catch(Exception e) {
					String msg = "Error parsing Advanced JSON conf";
					log.error(msg, e);
					if(log.isDebugEnabled())
						log.debug("", e);
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,
							"", "Conf Error (" + msg + ")", e), true, 10000);
				}
			}
			loadTransport();
			loadConfig();
			startDispatcher();
			checkConnection();
			// Same cache as in onInit except that 0 is passed as the cache's null value.
			if(tagTTLSecs>0) cache=(ValueCache)new Z0ByteLongValueExpireCache(DEF_TAGCACHE_SIZE, TimeUnit.SECONDS.toNanos(tagTTLSecs), .5f, 0L);
			if(!ObjectHelper.isVoid(cronSpec)){
				if(cronHandler!=null){
					CronManager.getGlobal().removeSpecification(cronHandler);
				}
				cronHandler=CronManager.getGlobal().addSpecification(cronSpec, this);
			}
		}
		
		timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		if(queue != null)
			queue.clear();
		if(eventQueue != null)
			eventQueue.clear();

		LogUtil.reset(CONN_ERROR);
		LogUtil.reset(HTTP_CLIENT_KEY);
		LogUtil.reset(URL_KEY);
	}

	/**
	 * The single sender thread: sleep, wait for work, drain reads, then drain events, and adjust
	 * the next sleep from the outcome.
	 */
	private class URLDispatcher extends Thread {
		/**
		 * Flag to stop the dispatcher
		 */
		private boolean shutdown = false;

		/**
		 * Public constructor
		 */
		public URLDispatcher() {
			super("Welmevio.AdvanNet.URLDispatcher");
		}

		/**
		 * Stops the dispatcher
		 */
		public void shutdown() {
			shutdown = true;
		}

		/**
		 * Sends the queued reads and events to the url, waiting the current resolution between rounds
		 */
		@Override
		public void run() {
			EventBase event = null;
			boolean exit = false;
			boolean inCommError=false;
			int counter;
			EventHolder eholder=null;
			List<EventHolder> eventBatch=new ArrayList<EventHolder>();
			TagDataHolder holder=null;
			List<TagDataHolder> batch=new ArrayList<TagDataHolder>();
			long createAgo;
			SentState state;
			SentState lastInvState=null;
			SentState lastEventState=null;
			while (!shutdown) {
				try {
					if(debug){
						log.info("URLDispatcher() Waiting for: " + resolution);
					}
					try {
						// The pause comes first, so the wait set by the previous round, up to
						// RESOLUTION_IN_ERROR after a failure, passes before anything is sent
						// again.
						Thread.sleep(resolution);
					} catch (InterruptedException e) {
						return;
					}
					inCommError = false;
					resolution = 100;
					synchronized (queue) {
						// The loop guards against spurious wakeups; every producer in this class
						// calls notify on this same monitor after queuing.
						while (queue.isEmpty() && eventQueue.isEmpty()) {
							queue.wait();
						}
					}
					if(WAIT_AFTER_FIRST_READ>0){
						log.info("WAIT_AFTER_FIRST_READ[" + WAIT_AFTER_FIRST_READ + "] waiting for other reads...");
						try {
							Thread.sleep(WAIT_AFTER_FIRST_READ);
						} catch (InterruptedException e) {
							return;
						}
					}
					if (shutdown) {
						return;
					}
					long now = System.nanoTime();
					counter = 0;
					batch.clear();
					// Takes at most invMaxBatch reads; with the default of 1000 and 2500 queued,
					// three rounds are needed to empty the queue.
					while (counter++ < invMaxBatch && (holder = queue.poll()) != null) {
						batch.add(holder);
					}
					if (batch.size() > 0) {
						boolean requestError = false;
						if(invOneByOne){
							for(TagDataHolder h:batch){
								// After a communication error in this batch, the remaining reads
								// are not tried; with resend on they go back on the queue,
								// otherwise they are dropped.
								if(inCommError){
									if(resend){
										// Integer seconds since the holder was created; with the
										// default 600-second window, a read queued 601 seconds ago
										// is discarded.
										createAgo=(System.nanoTime()-h.creation)/1000000000;
										if(debug){
											log.warn("Re-queing tag received " + createAgo + " secs ago.");
										}
										if(createAgo<MAX_RETRY_TIME_SECS){
											if(!queue.offer(h)){
												log.warn("Queue is full. Ignoring element: "+HexStringX.printHex(h.data.data));
											}
										}else{
											log.warn("Discarding element due to timeout: "+HexStringX.printHex(h.data.data));
											log.warn("Tag received "+createAgo+" secs ago.");
										}
									}
									continue;
								}
								state=processQueued(h);
								if(state!=lastInvState){
									log.info("SentState[inventories] changed from "+lastInvState+" to: "+state);
									lastInvState=state;
								}
								if(SentState.OK != state){
									if(SentState.COMM_ERROR == state){
										inCommError=true;
										resolution=RESOLUTION_IN_ERROR;
									}else if(SentState.RESPONSE_ERROR == state){
										requestError = true;
									}
									if(resend){
										createAgo=(System.nanoTime()-h.creation)/1000000000;
										if(debug){
											log.warn("Re-queing tag that failed to be sent. Received " + createAgo + " secs ago.");
										}
										if(createAgo<MAX_RETRY_TIME_SECS){
											if(!queue.offer(h)){
											TagDataHolder tmp=queue.poll();
											queue.offer(h);
												log.warn("Queue is full. Ignoring element: "+HexStringX.printHex(tmp.data.data));
											}
										}else{
											log.warn("Discarding element due to timeout: "+HexStringX.printHex(h.data.data));
											log.warn("Tag received "+createAgo+" secs ago.");
										}
									}else{
										log.warn("Discarding element (resend in error disabled): "+HexStringX.printHex(h.data.data));
									}
								}
							}
							if(!inCommError){
								// The round's time is averaged per read. For example, 50 reads
								// sent in 2000 ms give 40 ms, which the clamp raises to 100.
								long diff = (System.nanoTime() - now) / 1000000;
								diff /= batch.size();
								resolution = (int) MathUtil.limit(diff, MIN_WAIT_TIME, MAX_WAIT_TIME);
								inCommError = false;
							}
						}else{
							// Batch mode sends all drained reads in one request, so a failure
							// re-queues or drops the whole batch.
							state = processQueued(batch);
							if (state != lastInvState) {
								log.info("SentState[inventories] changed from " + lastInvState + " to: " + state);
								if (state != SentState.COMM_ERROR)
									log.info("SentState[inventories] Sent " + batch.size()
											+ " reads");
								lastInvState = state;
							}
							if (SentState.OK != state) {
								if (SentState.COMM_ERROR == state) {
									inCommError = true;
									resolution = RESOLUTION_IN_ERROR;
								} else if (SentState.RESPONSE_ERROR == state) {
									requestError = true;
								}
								if (resend) {
									for (TagDataHolder h : batch) {
										createAgo = (System.nanoTime() - h.creation) / 1000000000;
										if (createAgo < MAX_RETRY_TIME_SECS) {
											if (!queue.offer(h)) {
												TagDataHolder tmp = queue.poll();
												queue.offer(h);
												log.warn("Queue is full. Removed oldest element: "
															+ HexStringX.printHex(tmp.data.data));
											}
										} else {
											log.warn("Discarding element due to timeout: "
														+ HexStringX.printHex(h.data.data));
											log.warn("Tag received " + createAgo + " secs ago.");
										}
									}
								}
								// Skips the event pass for this round, so events wait until the
								// reads go through.
								continue;
							} else {
								// The next sleep follows how long the batch took: 350 ms stays
								// 350, 20 ms becomes 100 and 8000 ms becomes 5000 with the default
								// bounds.
								long diff = (System.nanoTime() - now) / 1000000;
								resolution = (int) MathUtil.limit(diff, MIN_WAIT_TIME, MAX_WAIT_TIME);
								inCommError = false;
							}
						}
						// A response mismatch does not stop the batch, but it does set the long
						// error sleep for the next round.
						if(requestError){
							// the request failed due to an invalid response: back off
							inCommError = true;
							resolution = RESOLUTION_IN_ERROR;
						}
					}
					if(shutdown){
						return;
					}
					// After a communication error, events are left queued until a later round.
					if(inCommError){
						continue;
					}
					counter = 0;
					eventBatch.clear();
					// The event batch is limited by invMaxBatch as well, not by eventMaxSize.
					while (counter++ < invMaxBatch && (eholder = eventQueue.poll()) != null) {
						eventBatch.add(eholder);
					}
					if (eventBatch.size() > 0) {
						boolean requestError = false;
						for(EventHolder eh:eventBatch){
							if(inCommError){
								if(resend){
									createAgo=(System.nanoTime()-eh.creation)/1000000000;
									if(createAgo<MAX_RETRY_TIME_SECS){
										if(!eventQueue.offer(eh)){
											log.warn("EventQueue is full. Ignoring element: "+HexStringX.printHex(eh.data.data));
										}
									}else{
										log.warn("Discarding event due to timeout: "+HexStringX.printHex(eh.data.data));
										log.warn("Event received "+createAgo+" secs ago.");
									}
								}
								continue;
							}
							state=processEventQueued(eh);
							if(state!=lastEventState){
								log.info("SentState[events] changed from "+lastEventState+" to: "+state);
								lastEventState=state;
							}
							if(SentState.OK != state){
								if(SentState.COMM_ERROR == state){
									inCommError=true;
									resolution=RESOLUTION_IN_ERROR;
								}else if(SentState.RESPONSE_ERROR == state){
									requestError = true;
								}
								if(resend){
									createAgo=(System.nanoTime()-eh.creation)/1000000000;
									if(createAgo<MAX_RETRY_TIME_SECS){
										if(!eventQueue.offer(eh)){
											EventHolder tmp=eventQueue.poll();
											eventQueue.offer(eh);
											log.warn("EventQueue is full. Ignoring element: "+HexStringX.printHex(tmp.data.data));
										}
									}else{
										log.warn("Discarding event due to timeout: "+HexStringX.printHex(eh.data.data));
										log.warn("Event received "+createAgo+" secs ago.");
									}
								}
							}else{
								// Measured from the start of the round, so the time already spent
								// on reads counts as well.
								long diff = (System.nanoTime() - now) / 1000000;
								resolution = (int) MathUtil.limit(diff, MIN_WAIT_TIME, MAX_WAIT_TIME);
								inCommError = false;
							}
						}
						if(requestError){
							// the request failed due to an invalid response: back off
							inCommError = true;
							resolution = RESOLUTION_IN_ERROR;
						}
					}
					if (shutdown) {
						return;
					}
					if (exit) {
						return;
					}
				} catch (InterruptedException e) {
					//sleep interrupted. Nothing to do
					return;
				} catch(OutOfMemoryError e){
					log.error(e.getMessage(),e);
					System.exit(45);
				} catch (ScriptException e) {
					String key = "" + e.getClass().getName() + "::" + e.getMessage();
					Long t = errors.get(key);
					if (t == null) {
						errors.put(key, 1L);
					} else {
						errors.put(key, t + 1);
					}
					if (debug || LogUtil.shouldLogWithTimeFrequency(getClass().getName() + key, 3 * 60 * 1000)) {
						String msg = log.getClassname()
								+ ". Javascript engine error when sending data to: "
								+ protocol + "://" + host
								+ ":" + port
								+ ". Error[" + e.getClass().getName() + "]: "
								+ e.getMessage()
								+ ". Not all errors will be reported. "
								+ "Errors found since start time: "
								+ errors;
						log.error("", e);
						AdvanNetUtil.getStatus().addMessage(
								AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM,
								(String)null,
								msg,
								null),
								true,
								0);
					}
					inCommError = true;
					resolution = RESOLUTION_IN_ERROR;
				} catch (Throwable t) {
					// do not let unexpected errors to drop this thread.
					inCommError = true;
					resolution = RESOLUTION_IN_ERROR;
					if (debug || LogUtil.shouldLogWithTimeFrequency(URL_KEY, 30 * 60 * 1000)) {
						String msg = "Error in " + getClass().getName();
						log.error(msg, t);
						AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
								AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, t),
								true, 1000 * 60);
					}
				}
			}
		}
	}

	/**
	 * Wraps a pooled Apache HttpClient for one protocol, host and port. For https the SSL context
	 * comes from SSLContextBuilder with default trust material and the default hostname verifier,
	 * and if that context cannot be built, the client is left null.
	 */
	private class ApacheHTTPClientImpl implements HTTPTransport {
		final CloseableHttpClient httpclient;
		final String protocol, host;
		final int port;
		private long testServerLastCheck = 0;
		final int TEST_SERVER_TIME_CHECK_PERIOD = 5000;

		ApacheHTTPClientImpl(String protocol, String host, int port, String user, String password) {
			this.protocol = protocol;
			this.host = host;
			this.port = port;

			RequestConfig rc = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(socketTimeout).build();
			HttpClientBuilder builder = HttpClientBuilder.create();

			CredentialsProvider provider = null;
			// Credentials are registered for any auth scope, and only when both user and password
			// are non-empty.
			if (ObjectHelper.isNotVoid(user) && ObjectHelper.isNotVoid(password)) {
				provider = new BasicCredentialsProvider();
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, password);
				provider.setCredentials(AuthScope.ANY, credentials);
				builder.setDefaultCredentialsProvider(provider);
			}

			if (protocol.equals("https")) {
				// SSL context based on the system trust material
				SSLContext sslContext = null;
				try {
					sslContext = new SSLContextBuilder().build();

				} catch (KeyManagementException | NoSuchAlgorithmException e) {
					e.printStackTrace();
					log.error("Error when starting SSL configuration", e);
				}

				if (sslContext == null) {
					httpclient = null;
					log.error("The HTTP service will not work because of an intern SSL problem");
				} else {
					httpclient = builder.setDefaultRequestConfig(rc)
							.setConnectionTimeToLive(HTTPCLIENT_TTL_SECS, TimeUnit.SECONDS)
							.setMaxConnTotal(HTTPCLIENT_MAX_CONN).setSSLContext(sslContext)
							.setSSLHostnameVerifier(new DefaultHostnameVerifier()).build();
				}
			} else {
				httpclient = builder.setDefaultRequestConfig(rc)
						.setConnectionTimeToLive(HTTPCLIENT_TTL_SECS, TimeUnit.SECONDS)
						.setMaxConnTotal(HTTPCLIENT_MAX_CONN).build();
			}
		}

		@Override
		public SentState post(String path, String params, String body, HTTPOnCompletionHandler handler, HTTPOnErrorHandler error) {
			URI uri = null;
			CallStatus status=new CallStatus();
			try {
				if (tmrAuth && ObjectHelper.isVoid(tmrAuthToken)) {
					tmrAuthToken = doTMRAuth(httpclient, protocol, host, port, tmrAuthUsername, tmrAuthPassword);
					if (tmrAuthToken == null) {
						log.info("Failed to request TNR credentials!");
						return SentState.INVALID_CREDENTIALS;
					} else {
						log.info("Requested TNR credentials");
					}
				}
				// The multi-argument URI constructor quotes characters that are illegal in the
				// path and query, so scripts can return unescaped text.
				uri = new URI(protocol, null, host, port, path, params, null);
				HttpPost httppost = new HttpPost(uri);
				httppost.setHeader("Content-Type", customContentType != null ? customContentType : getRealContentType(contentType));
				if(tmrAuth){
					httppost.setHeader("X-TMR-token", tmrAuthToken);
				}
				if(customHeaders != null && customHeaders.size() > 0){
					for(String[] header:customHeaders) {
						httppost.setHeader(header[0], header[1]);
					}
				}
				if (ObjectHelper.isNotVoid(BASIC_AUTH_DIGEST)) {
					httppost.setHeader("Authorization", "Basic " + BASIC_AUTH_DIGEST);
				}
				httppost.setEntity(new StringEntity(body));
				// Returns -1 on a 401 instead of calling the completion handler. The finally block
				// consumes the entity so the pooled connection is released even if the handler
				// throws.
				int ret = httpclient.execute(httppost, new ResponseHandler<Integer>() {
					@Override
					public Integer handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
						try {
							if (response.getStatusLine().getStatusCode() != 401) {
								handler.onComplete(response, status);
							} else {
								status.state =SentState.INVALID_CREDENTIALS;
								return -1;
							}
						} finally {
							EntityUtils.consumeQuietly(response.getEntity());
						}
						return 0;
					}
				});
				
				// A second 401 on the retry sets INVALID_CREDENTIALS and stops; no further
				// attempts are made for this item.
				if (ret == -1 ) {
					log.info("HTTP Post failed because of Invalid Credentials...");
					if (tmrAuth) {
						tmrAuthToken = doTMRAuth(httpclient, protocol, host, port, tmrAuthUsername, tmrAuthPassword);
						if (tmrAuthToken == null) {
							log.info("Failed to request TNR credentials!");
							return SentState.INVALID_CREDENTIALS;
						} else {
							log.info("Requested TNR credentials");
						}
						httppost.setHeader("X-TMR-token", tmrAuthToken);
					}
					ret = httpclient.execute(httppost, new ResponseHandler<Integer>() {
						@Override
						public Integer handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
							try {
								if (response.getStatusLine().getStatusCode() != 401) {
									handler.onComplete(response, status);
								} else {
									status.state =SentState.INVALID_CREDENTIALS;
									return -1;
								}
							} finally {
								EntityUtils.consumeQuietly(response.getEntity());
							}
							return 0;
						}
					});
					if (ret == -1) {
						log.info("HTTP Post failed because of multiple Invalid Credentials... Aborting sending data.");
						status.state = SentState.INVALID_CREDENTIALS;
					}
				}
				
				return status.state;
			} catch (URISyntaxException | IOException e) {
				log.error("Error accessing URI: " + uri);
				if (debug || LogUtil.shouldLogWithTimeFrequency(HTTP_CLIENT_KEY, 10 * 60 * 1000))
					log.error("", e);
				error.onError(e);
				return SentState.COMM_ERROR;
			}
		}

		/**
		 * Posts the form-encoded username and password to the token endpoint and returns the
		 * response body as the token on status 200; any other status is logged and gives null.
		 */
		private String doTMRAuth(CloseableHttpClient httpclient, String protocol, String host, int port,
				String username, String password) throws URISyntaxException, ClientProtocolException, IOException {
			URI uri = new URI(protocol, null, host, port, tmrAuthURL, tmrAuthQuerystring, null);
			HttpPost httppost = new HttpPost(uri);
			httppost.setHeader("Content-Type", tmrAuthContentType);
			httppost.setEntity(new StringEntity("username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
					+ "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8")));
			return httpclient.execute(httppost, new ResponseHandler<String>() {
				@Override
				public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					if (response.getStatusLine().getStatusCode() == 200) {
						return EntityUtils.toString(response.getEntity());
					}
					log.warn("Invalid status code["+response.getStatusLine().getStatusCode()+"], body: "+EntityUtils.toString(response.getEntity())+". Perhaps invalid credentials?");
					return null;
				}
			});
		}

		@Override
		public void testServer() throws IOException {
			URI uri;
			try {
				uri = new URI(protocol, null, host, port, "/", null, null);
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
			HttpGet httpget = new HttpGet(uri);
			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(TEST_SERVER_TIME_CHECK_PERIOD)
					.setConnectTimeout(TEST_SERVER_TIME_CHECK_PERIOD)
					.setConnectionRequestTimeout(TEST_SERVER_TIME_CHECK_PERIOD).build();
			httpget.setConfig(requestConfig);
			
			long now = System.currentTimeMillis();
			if (now - testServerLastCheck > TEST_SERVER_TIME_CHECK_PERIOD) {
				HttpResponse response = httpclient.execute(httpget);
				EntityUtils.consume(response.getEntity());
				testServerLastCheck = System.currentTimeMillis();
			}
		}

		@Override
		public SentState put(String path, String params, String body, HTTPOnCompletionHandler handler, HTTPOnErrorHandler error) {
			URI uri = null;
			CallStatus status = new CallStatus();
			try {
				uri = new URI(protocol, null, host, port, path, null, null);
				HttpPut httpput = new HttpPut(uri);
				httpput.setHeader("Content-Type", customContentType != null ? customContentType : getRealContentType(contentType));
				if(customHeaders != null && customHeaders.size() > 0){
					for(String[] header:customHeaders){
						httpput.setHeader(header[0], header[1]);
					}
				}
				if (ObjectHelper.isNotVoid(BASIC_AUTH_DIGEST)) {
					httpput.setHeader("Authorization", "Basic " + BASIC_AUTH_DIGEST);
				}
				httpput.setEntity(new StringEntity(body));
				httpclient.execute(httpput, new ResponseHandler<String>() {
					@Override
					public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
						try {
							handler.onComplete(response, status);
						} finally {
							EntityUtils.consumeQuietly(response.getEntity());
						}
						return null;
					}
				});
				return status.state;
			} catch (URISyntaxException | IOException e) {
				// only log if it has been a while since the last error message
				if (debug || LogUtil.shouldLogWithTimeFrequency(HTTP_CLIENT_KEY, 60 * 1000))
					log.error("Error accessing URI: " + uri);
				error.onError(e);
				return SentState.COMM_ERROR;
			}
		}

		@Override
		public void shutdown() {
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}

		@Override
		public String getHost() {
			return host;
		}

		@Override
		public int getPort() {
			return port;
		}

		@Override
		public String getProtocol() {
			return protocol;
		}
	}

	/**
	 * Transport abstraction used by the service; post and put report their outcome as a SentState,
	 * after the completion or error handler has run.
	 */
	private static interface HTTPTransport {
		public void testServer() throws IOException;

		/**
		 * Posts the body and returns the resulting sent state.
		 */
		public SentState post(String server, String params, String body, HTTPOnCompletionHandler handler, HTTPOnErrorHandler error);

		public SentState put(String path, String params, String body, HTTPOnCompletionHandler handler, HTTPOnErrorHandler error);

		public void shutdown();

		public String getHost();

		public int getPort();

		public String getProtocol();
	}

	/**
	 * Called with each accepted response; it must set status.state, which the transport then
	 * returns.
	 */
	@FunctionalInterface
	private static interface HTTPOnCompletionHandler {
		public void onComplete(HttpResponse response, CallStatus status);
	}

	/**
	 * Mutable holder so the response lambdas can pass the outcome back to the transport; it starts
	 * as null.
	 */
	private class CallStatus {
		SentState state;
	}
	
	@FunctionalInterface
	private static interface HTTPOnErrorHandler {
		public void onError(Throwable error);
	}

	/**
	 * Subtype prefixes for GPI events; the trailing space separates the edge name from the line
	 * digit that EventHolder appends.
	 */
	final static private byte[] highToLow = "HIGH_TO_LOW ".getBytes();
	final static private byte[] lowToHigh = "LOW_TO_HIGH ".getBytes();
	final static private byte[] zeroEpc = new byte[] { 0 };

	/**
	 * Set by loadConfig when the configuration text mentions the device-status or alarm variables;
	 * evalEventData computes those bindings only when the matching flag is on.
	 */
	private boolean isThereCtxDevStatus = false;
	private boolean isThereCtxAlarms = false;
	private long alarmCacheTimestamp = 0;
	private ArrayList<String> alarmCache = new ArrayList<String>();

	/**
	 * Manual console run: it prints decoded character samples the way getREPUVE and getNIV read
	 * them, repeats the getRealContentType logic, prints a parsed JSON file, then builds sample
	 * holders and evaluates sample scripts on an instance's engine, printing any exception.
	 */
	public static void main(String[] args) {
		byte[] epc = HexStringX.getArrayFromHexString("313039353833303020202020");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			sb.append((char) epc[i]);
		}
		System.out.println("" + sb.toString());
		epc = HexStringX.getArrayFromHexString("393343434c38303034434231323930353320000000000000");
		sb.setLength(0);
		for (int i = 0; i < 17; i++) {
			sb.append((char) epc[i]);
		}
		System.out.println("" + sb.toString());
		String contentType = "Text";
		String contentTypeReal = "";
		if(contentType.contains("(")) {
			int open = contentType.indexOf("(");
			int close = contentType.indexOf(")");
			contentTypeReal = contentType.substring(open + 1, close);
		}else {
			contentTypeReal = contentType;
		}
		System.out.println(contentTypeReal);
		String file = "/home/example/tmp/test.json";
		String json = FileUtil.fileToString(new File(file));
		Object parsed = JSONUtil.fromJSON(json);
		System.out.println("json: " + parsed);
		try {
			// Create a URLMessagingServiceX instance
			URLMessagingServiceX app = new URLMessagingServiceX();
			app.engine.eval("function sum(a, b) { return a + b; }");
			System.out.println(app.engine.eval("sum(1, 2);"));

			List<TagDataHolder> tags = new ArrayList<TagDataHolder>();
			tags.add(new TagDataHolder(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new byte[] { 1, 2, 3, 4 }, (byte) 1,
					(byte) 0, (byte) 0, (byte) -62, // rssi
					System.currentTimeMillis(), "urn:epc:tag:sgtin-96:1.0803049.056910.1000".getBytes()));
			Thread.sleep(20);
			tags.add(new TagDataHolder(new byte[] { 1, 2, 3, 4, 5, 6, 7, 9 }, new byte[] { 1, 2, 3, 4 }, (byte) 1,
					(byte) 0, (byte) 0, (byte) -62, // rssi
					System.currentTimeMillis(), "urn:epc:tag:sgtin-96:1.0803050.056910.1000".getBytes()));

			System.out.println("TID: " + tags.iterator().next().getTID());
			System.out.println("URI: " + tags.iterator().next().getURI());
			Bindings bindings = new SimpleBindings();
			bindings.put(CTX_TAGS, tags);
			app.engine.setBindings(bindings, ScriptContext.GLOBAL_SCOPE);
			app.engine.eval("path='/path/to/server';");
			app.engine.eval("body='[{\"epc\":\"000234234234234234234\"}]';");
			app.engine.eval("print(path);");
			app.engine.eval("print(body);");
			// Sample configuration entry whose path joins ctx_type and ctx_epc, and whose body
			// script loops over ctx_tags to build a string with each tag's EPC, TID, URI, antenna,
			// RSSI and time.
			String json1 = "[{\"event\":\"TAG_ADPY_PAYMENT\",\"path\":\"'/path/to/'+"+CTX_TYPE+"+'/'"
					+ "+"+CTX_EPC+"\",\"params\":\"param1=1&param2=2\",\"body\":\"var "
					+ "body='l:'+"+CTX_TAGS+".length+'[';"
					+ "\tvar i=0;"
					+ "\tfor(i=0;i<"+CTX_TAGS+".length;i++){"
					+ "\t\tbody+='{';"
					+ "\t\tbody+='\\\"epc\\\":\\\"'+"+CTX_TAGS+"[i].getEPC()+'\\\"';"
					+ "\t\tbody+=',\\\"tid\\\":\\\"'+"+CTX_TAGS+"[i].getTID()+'\\\"';"
					+ "\t\tbody+=',\\\"uri\\\":\\\"'+"+CTX_TAGS+"[i].getURI()+'\\\"';"
					+ "\t\tbody+=',\\\"antenna\\\":'+"+CTX_TAGS+"[i].getAntenna();"
					+ "\t\tbody+=',\\\"rssi\\\":'+"+CTX_TAGS+"[i].getRSSI();"
					+ "\t\tbody+=',\\\"ts\\\":'+"+CTX_TAGS+"[i].getTime();"
					+ "\t\tbody+='}';"
					+ "\t\tif(i<("+CTX_TAGS+".length-1)) body+=',';"
					+ "\t}"
					+ "\tbody+=encodeURI(body);"
					+ "\tbody+=']';\"}]";
			List<Map> events = (List<Map>) JSONUtil.fromJSON(json1);
			Bindings bindings1=new SimpleBindings();
			for(Map m:events){
				String type=(String)m.get("event");
				String path=(String)m.get("path");
				String params=(String)m.get("params");
				String body=(String)m.get("body");
				System.out.println("Event expression: "+type);
				System.out.println("Path expression: "+path);
				System.out.println("Params expression: "+params);
				System.out.println("Body expression: "+body);
				bindings1.put(CTX_DEVID, TEST_DEV_ID);
				bindings1.put(CTX_EPC, TEST_EPC);
				bindings1.put(CTX_TYPE,TEST_TYPE);
				bindings1.put(CTX_SUBTYPE,TEST_SUBTYPE);
				bindings1.put(CTX_TAGS,TEST_TAGS);
				app.engine.setBindings(bindings1, ScriptContext.GLOBAL_SCOPE);
				app.engine.eval(body);
				app.engine.eval("path="+path);
				app.engine.eval("params="+params);
				System.out.println("Event: "+type);
				System.out.println("Path: "+app.engine.eval("path"));
				System.out.println("params: "+app.engine.eval("params"));
				System.out.println("Body: "+app.engine.eval("body"));
				System.out.println("Object2: "+app.engine.eval("body").getClass().getName());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean callback(CronHandler handler) {
		if(enabled)
			log.info("[STATS] Sent EPC reads: "+sentEpcs.getMetrics().get(Metric.MetricValue.TotalSamples)+
								 ". Sent events: "+sentEvents.getMetrics().get(Metric.MetricValue.TotalSamples)+
								 ". Send (samples:"+sendTime.getMetrics().get(Metric.MetricValue.TotalSamples)+") time(50p): "+
								 		sendTime.getMetrics().get(Metric.MetricValue.Percentile_50)+ " ms. Send time(99.99p): "+
								 		sendTime.getMetrics().get(Metric.MetricValue.Percentile_99_99)+" ms. Send time(99.999p): "+
								 		sendTime.getMetrics().get(Metric.MetricValue.Percentile_99_999)+" ms");
		return true;
	}
}
