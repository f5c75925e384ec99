/*
 * Decides whether RFID tag reads should raise an HTTP EAS alarm by asking an HTTP server about
 * each tag's EPC. Configuration comes from onInit, and the JSON advanced settings are parsed again
 * in start. Each call to processPossibleAlarm checks a per-EPC answer cache; a cached positive
 * answer raises the alarm at once, and any other tag goes into a bounded queue. The
 * QueueDispatcher thread drains that queue and queries the server through HTTPTransport, one
 * request per tag or one combined request in checkpoint mode. Its callbacks update the cache,
 * raise alarms and set a communication-error flag that makes the next round wait first.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.event.EventBaseSetter;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.jctools.queues.SpscArrayQueue;

public class HTTPEAS200ReadMode extends EPCAlarmReadModeStaticTags implements RFIDDeviceCallback {

	/**
	 * Placeholder EPC that verifyConnection puts in place of ${epc} when it probes the server, so
	 * the probe works without a real tag read.
	 */
	private final static String FAKE_EPC = "0123456789abcdef01234567";

	/**
	 * Default for queryCacheTime, the time a positive server answer stays in queryCache.
	 */
	private static final int DEFAULT_CACHE_TIME = 5000;

	/**
	 * Default errorVoidPeriod, 60000 * 2 = 120000.
	 */
	private static final int DEFAULT_ERROR_PERIOD = 60000 * 2;
	
	private static final int DEFAULT_PORT = 80;
	
	private static final int DEFAULT_TIMEOUT = 1000;
	
	private static final String DEFAULT_CONTENT_TYPE = "Text";
	
	/**
	 * Pattern for the ${time} placeholder in buildBody, with a '+' between the date and the time.
	 * buildBody is called only from the dispatcher thread, so this one SimpleDateFormat, which is
	 * not thread-safe, is not used by two threads at once.
	 */
	private SimpleDateFormat authDateFormat = new SimpleDateFormat("yyyyMMdd+HH.mm.ss.SSS") ;
	
	/** Hex String */	
	private String alarmMaskHex;
	
	/** HTTP server host */
	protected String host;
	
	/** User to login in the server */
	protected String user;
	
	/** User password to login */
	protected String password;
		
	/** HTTP server file. ${epc} is replaced by the EPC */
	private String url; 
	
	/** Content type of the HTTP(S) packet */
	private String contentType;
	
	/** Advanced configuration of this HTTP mode in JSON format */
	private String httpADConf;
	
	/** The alarm status code so that it is considered as a positive verification. */
	private int alarmStatus;
	
	/** A string that has to be contained in the response so that it is considered as a positive verification. */
	private byte[] alarmResponse;
	
	/** When error in connection this attribute stores error description */
	private String connectionError;	
	
	/** Query cache */
	private ObjectCache<String, Boolean> queryCache;
	
	/**
	 * Lifetime given to positive answers stored in queryCache. When it is 0 or less, the
	 * dispatcher writes nothing to the cache, and every read that is not already cached goes to
	 * the server.
	 */
	private int queryCacheTime;
	
	/**
	 * Taken from the "Content-type" key of httpADConf and passed to the transport builder.
	 */
	private String customContentType;
	
	/**
	 * Each entry is one "header" string split on ':'. For example, "X-Key: abc" becomes ["X-Key",
	 * " abc"], and a value that itself holds ':' is split into more than two parts.
	 */
	private List<String[]> customHeaders;
	
	private boolean useAuth;
	
	/**
	 * When true, the dispatcher sends all queued tags in one combined request and does not use the
	 * per-tag cache. It is read from the configuration only when useAuth is true.
	 */
	private boolean useCheckpointAuth;
	
	private String authURL;
	
	private String authToken;
	
	private String authContentType;
	
	private String authUsername;
	
	private String authQuerystring;
	
	private String authPassword;
	
	private int authForbiddenStatus;
	
	/**
	 * When true, a failed connection check in start makes start throw instead of going on.
	 */
	private boolean stopOnDBError;
	
	private int port;
	
	private String protocol;
	
	private String method;
	
	private String body;
	
	private int timeout;
	
	private boolean soundOnQueryError;
	
	private boolean generateAlarmOnError;
	
	/**
	 * Set by the transport error callbacks and cleared on success or at the start of each
	 * dispatcher round. While it is set, the next round first sleeps inCommErrorWaitPeriod, and
	 * the full-queue warning is not logged.
	 */
	private boolean inCommError = false;
	
	private int inCommErrorWaitPeriod = 60000;
	
	private long lastErrorTime = 0L;
	
	private int errorVoidPeriod;
	
	/**
	 * Rebuilt by verifyConnection on every start; the dispatcher always uses the latest one.
	 */
	private HTTPTransport transport;
	
	/**
	 * Capacity used when init creates the queue.
	 */
	private int maxQueueSize = 32;
	
	/**
	 * Single-producer single-consumer queue: processPossibleAlarm offers tags, and QueueDispatcher
	 * is its only consumer. The object is also the monitor used for wait and notify between them.
	 */
	private Queue<TagDataX> queue;
	
	private QueueDispatcher dispatcher;
	
	/**
	 * Largest age a tag may reach, measured from its read timestamp, before the dispatcher
	 * discards it together with the rest of the queue.
	 */
	private int maxQueueTime = 15000;
	
	public HTTPEAS200ReadMode() {
		super(RFIDOperationMode.HTTP_EAS_200_ALARM);
	}

	@Override
	public void onInit() {
		// Settings are read first, then httpADConf, because parseADConf can change maxQueueSize,
		// and init() uses it to size the queue.
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		
		this.host = ch.getString("host");
		this.protocol = ch.getString("protocol");
		this.method = ch.getString("method");
		this.body = ch.getString("body", "");
		this.port = ch.getInt("port", DEFAULT_PORT);
		this.user = ch.getString("user");
		this.password = ch.getString("password");
		// Stored as bytes in the platform default charset; toXMap turns them back into a String
		// with the same charset.
		this.alarmResponse = ch.getString("alarmResponse", "").getBytes();
		this.alarmStatus = ch.getInt("alarmStatus", 0);
		this.url = ch.getString("url");
		
		this.httpADConf = ch.getString("httpADConf");
		this.contentType = ch.getString("contentType", DEFAULT_CONTENT_TYPE);
		
		// A parse error is reported to the status service but not rethrown. Fields assigned before
		// the failing key keep their new values.
		if (ObjectHelper.isNotVoid(httpADConf)) {
			try {
				parseADConf(httpADConf);				
			} catch (Exception e) {
				String msg = "Error parsing Advanced JSON conf: " + httpADConf;
				log.error(msg, e);
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", "Conf Error (" + msg + ")", e), true, 10000);
			}
		}
		
		this.queryCacheTime = ch.getInt("queryCacheTime", DEFAULT_CACHE_TIME);
		this.stopOnDBError = ch.getBoolean("stopOnDBError", false);
		this.soundOnQueryError = ch.getBoolean("soundOnQueryError", false);
		this.generateAlarmOnError = ch.getBoolean("generateAlarmOnError", false);

		this.timeout = ch.getInt("timeout", DEFAULT_TIMEOUT);
		
		this.errorVoidPeriod = ch.getInt("errorVoidPeriod", DEFAULT_ERROR_PERIOD);
		
		// A cache can be supplied through the "queryCache" configuration object; otherwise init()
		// creates one.
		if (queryCache == null) {
			queryCache = (ObjectCache<String, Boolean>) ch.getObject("queryCache");
		}
		// the queue is sized from the settings read above
		init();
	}
	
	/**
	 * Expects a JSON object, for example {"useAuth":true,"maxQueueSize":64}. A null parse result
	 * changes nothing. Any non-object value throws InvalidFormatException, which both callers
	 * catch and report.
	 */
	private void parseADConf(String jsonConf) {
		Object o = JSONUtil.fromJSON(jsonConf);
		
		if (o == null) {
			return;
		}
		
		if (!(o instanceof Map)) {
			throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());
		}
		
		Map m = (Map)o;	
		
		// Reset on every parse, so it becomes false when the key is absent.
		this.debug = ObjectHelper.getBoolean("debug", m, false);
		
		if (m.containsKey("Content-type")) {
			this.customContentType = ObjectHelper.getString("Content-type", m, null);
		}
		
		if (m.containsKey("customHeaders")) {
			Object h = m.get("customHeaders");
			// The existing list is reused and cleared, so parsing again in start does not add
			// duplicate headers.
			if (this.customHeaders == null) {
				this.customHeaders = new ArrayList<String[]>();
			} else {
				this.customHeaders.clear();
			}
			if (h instanceof List) {
				try {
					List hh = (List)h;
					Iterator j = hh.iterator();
					while (j.hasNext()) {
						Object header = j.next();
						if (header instanceof Map) {
							// A "header" value that is not a String throws ClassCastException,
							// which the catch below logs; headers added before it stay in the
							// list.
							this.customHeaders.add(((String)((Map)header).get("header")).split(":"));						
						} else {
							log.warn("Invalid customHeaders header definition: " + header);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.warn("Invalid customHeaders definition: " + h);
				}
			} else {
				log.warn("Invalid customHeaders definition: " + h);
			}
		}
		
		// These three fall back to their defaults whenever the key is absent, even if an earlier
		// parse set them.
		maxQueueSize = ObjectHelper.getInt("maxQueueSize", m, 32);
		this.inCommErrorWaitPeriod = ObjectHelper.getInt("inCommErrorWaitPeriod", m, 60000);
		this.maxQueueTime = ObjectHelper.getInt("maxQueueTime", m, 15000);
		
		this.useAuth = ObjectHelper.getBoolean("useAuth", m, false);
		// The auth fields are assigned only when useAuth is true; otherwise they keep their
		// previous values, which start out as null, 0 or false.
		if (this.useAuth) {
			this.useCheckpointAuth = ObjectHelper.getBoolean("useCheckpointAuth", m, false);
			this.authURL = ObjectHelper.getString("auth-url", m, "/authentication.api/auth/startSession");
			this.authContentType = ObjectHelper.getString("auth-content-type", m, "application/x-www-form-urlencoded");
			this.authQuerystring = ObjectHelper.getString("auth-querystring", m, null);
			this.authUsername = ObjectHelper.getString("auth-username", m, null);
			this.authPassword = ObjectHelper.getString("auth-password", m, null);
			this.authForbiddenStatus = ObjectHelper.getInt("auth-forbidden-status", m, 403);
		}
	}

	@Override
	protected void init() {
		super.init();
		
		if (queryCache == null) {
			queryCache = ObjectCacheManager.getNew("ALARM_QUERYCACHE", "ALARM_QUERYCACHE");
		}

		// Capacity comes from maxQueueSize (32 unless parseADConf sets it). A later
		// re-parse in start() does not resize this queue.
		queue = new SpscArrayQueue<TagDataX>(maxQueueSize);
	}
	
	/**
	 * Builds a URL and a fresh transport, then calls testServer with FAKE_EPC; it returns true
	 * only if none of these throws. Each kind of error is logged, and connectionError set, at most
	 * once per 30000 ms, so connectionError can hold the text of an earlier failure.
	 */
	private boolean verifyConnection() {
		URL serverURL = null;
		try {
			// For example, protocol "http", host "h", port 80 and url "check/${epc}" give the file
			// "/check/0123456789abcdef01234567". serverURL is used only in the IO error message.
			serverURL = new URL(protocol, this.host, this.port, getURLFile(url, FAKE_EPC));
			transport = getTransport(protocol, host, port, method, url);
			transport.testServer(FAKE_EPC);
			return true;
		} catch (MalformedURLException e) {
			String freqId = getClass().getName() + "URL";
			if (LogUtil.shouldLogWithTimeFrequency(freqId, 30000L)) {
				connectionError = "Malformed URL. Protocol: " + protocol + " Host: " + host + " Port: " + port 
						+ " file: " + getURLFile(url, FAKE_EPC);
				log.error(connectionError);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(
						com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, connectionError, e), true, 60000);
			}
		} catch (IOException e) {
			String freqId = getClass().getName() + "URLIO";
			if (LogUtil.shouldLogWithTimeFrequency(freqId, 30000L)) {
				connectionError = "IO exception (" + e.getMessage() + ") URL: " + serverURL;
				log.error(connectionError);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(
						com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, connectionError, e), true, 60000);
			}
		}
		
		return false;
	}
	
	/**
	 * Stores the new transport in the field as well as returning it. The file passed in is the raw
	 * url template, with ${epc} still unexpanded.
	 */
	private synchronized HTTPTransport getTransport(String protocol, String host, int port, String method, String file) {
		transport = new ApacheHTTPClientImpl.Builder()
													.withUsername(user)
													.withPassword(password)
													.withAuthContentType(authContentType)
													.withAuthForbiddenStatus(authForbiddenStatus)
													.withAuthPassword(authPassword)
													.withAuthUsername(authUsername)
													.withAuthQueryString(authQuerystring)
													.withAuthToken(authToken)
													.withAuthURL(authURL)
													.withCustomContentType(customContentType)
													.withCustomHeaders(customHeaders)
													.withGenerateAlarmOnError(generateAlarmOnError)
													.useAuth(useAuth)
													.useCheckpointAuth(useCheckpointAuth)
													.build(protocol, host, port, method, file, timeout, contentType);
		return transport;
	
	}
	
	/**
	 * Adds a leading '/' if missing and expands ${epc}, so "q?e=${epc}" with EPC "AB" becomes
	 * "/q?e=AB".
	 */
	private String getURLFile(String file, String epc) {
		if (file.startsWith("/")) {
			return StringUtil.replaceString(file, "${epc}", epc);
		} else {
			return StringUtil.replaceString("/" + file, "${epc}", epc);
		}
	}
	
	/**
	 * Expands ${epc}, ${id} and ${time}. For example, "epc=${epc}&r=${id}", with tag hex "AB12"
	 * and device id "R1", gives "epc=AB12&r=R1".
	 */
	private String buildBody(String body, TagDataX tag) {
		body = StringUtil.replaceString(body, "${epc}", tag.getEPC().toHexString());
		body = StringUtil.replaceString(body, "${id}", device.getID());
		body = StringUtil.replaceString(body, "${time}", authDateFormat.format(new Date(tag.getTimestamp())));
		return body;
		
	}
	
	/**
	 * A mask length of 0 or less skips the verification in the parent class.
	 */
	protected void verify(int maskByteLength, String hexMask) {
		if (maskByteLength > 0) {
			super.verify(maskByteLength, hexMask, this.swFilterOnly);
		}
		
	}
	
	@Override
	protected boolean getApplyEPCGen2Filter() {
		return (this.filterMaskBitLength > 0) && !swFilterOnly;
	}
	
	@Override
	public void start() throws DeviceException {
		
		// Every cache is cleared on start, so answers from an earlier run cannot raise or block
		// alarms now.
		timeCache.clear();
		timeCacheTID.clear();
		timeFilterRepeats.clear();
		timeReadCache.clear();
		timeFilterListCache.clear();	
		queryCache.clear();
		disableByError = false;
		
		
		if (!verifyConnection()) {
			if (!disableByError) {
				log.error("Mode[" + mode + "] disabled.");			
			}
			String freqId = getClass().getName() + "SQL_alarm4";
			if (LogUtil.shouldLogWithTimeFrequency(freqId, 5000L)) {
				String msg = "Unable to verify connection to: " + host + ". Please check configuration and check the HTTP server is up.";
				log.error(msg);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(
						com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, new Exception()), true, 60000);			
			}
			// With stopOnDBError false, start goes on even though the check failed, and the
			// dispatcher still sends requests.
			disableByError = this.stopOnDBError;
		
		}
		
		if (disableByError) {
			throw new DeviceException(17, "Mode[" + mode + "] cannot start because of an earlier error: "
					+ this.connectionError);
		}
		// Parsing again here picks up an httpADConf that fromXMap has changed since onInit.
		if (ObjectHelper.isNotVoid(httpADConf)) {
			try {
				parseADConf(httpADConf);
			} catch (Exception e) {
				String msg = "Error parsing Advanced JSON conf: " + httpADConf;
				log.error(msg, e);
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", "Conf Error (" + msg + ")", e), true, 10000);
			}
		}
		
		// The dispatcher thread is created and started on the first start. Later starts only flip
		// its stop flag through startStop.
		if (dispatcher == null) {
			dispatcher = new QueueDispatcher();
		}
		if (!dispatcher.isAlive()) {
			dispatcher.start();
		}			
		
		dispatcher.startStop(true);
		
		super.start();
	}
	
	@Override
	public void stop() {
		// Only sets the stop flag. The thread stays alive, and its loop waits only while the queue
		// is empty, so tags already queued are still sent after stop.
		if (dispatcher != null) {
			dispatcher.startStop(false);
		}
		super.stop();
	}
	
	@Override
	public boolean shutdown() {
		// Sets the shutdown flag and wakes the dispatcher if it is waiting on the queue.
		if (dispatcher != null) {
			dispatcher.shutdown();
		}
		return super.shutdown();
	}
	
	/**
	 * 对设备产生的事件的回调方法 
	 */
	@Override
	public void callback(Event event) {
		// Only error events are acted on here, through handleErrorEvents; other events are
		// ignored.
		if (handleErrorEvents(event)) {
			return;
		}
		
	}
	
	@Override
	protected void processPossibleAlarm(TagDataX tag) {
		// The key is the upper-cased EPC hex. Only a cached true skips the server. A cached false,
		// stored with lifetime 0, and a missing entry both put the tag back in the queue.
		String epc = tag.getEPC().toHexString();
		Boolean b = queryCache.get(epc.toUpperCase());
		
		if (b != null && b) {
			if (debug) {
				log.info("Alarm[" + epc + "]");
			}
			handleAlarm(tag);
		} else {
			// If the queue is full, the tag is dropped. A warning is logged only in debug mode and
			// only when there is no communication error.
			boolean added = queue.offer(tag);
			if (!added) {
				if (debug) {
					if (!inCommError) {
						log.warn("HTTP queue is full. Tag[" + epc + "] discarded");
					}								
				}
				
			}
			synchronized (queue) {
				queue.notify();
			}
			// dispatch at another time
		}
		
	}
	
	/**
	 * Used in checkpoint mode, where one combined answer covers several tags, so the TAG_ALARM
	 * event carries a fixed EPC and antenna port 1 instead of a real tag. Nothing is sent when
	 * post-processing is disabled for this device.
	 */
	private void sendUndefinedAlarmEvent() throws Exception {
		if (!ObjectHelper.figureOutBoolean(disablePostProcessing.get(device.getID()), false, false)) {
			long now = System.currentTimeMillis();
			int antennaPort = 1;
			TagAlarmEvent tEvent = (TagAlarmEvent)AdvanNetManager.getGlobal().getEventManagement().
					createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
			tEvent.setEPC("000000000000000000000000");
			((EventBaseSetter)tEvent).setTimeStamp(now);
			tEvent.setDeviceId(device.getDeviceID());
			tEvent.setAlarmType(AlarmEvent.AlarmType.HTTP_EAS);
			tEvent.setAntennaPort(antennaPort);

			AdvanNetManager.getGlobal().getEventManagement().queueEvent(tEvent, this.alarmEventsSpecs);
		}
	}
	
	/**
	 * 根据需求，转换contentType字段，
	 */
	private String getRealContentType(String contentType) {
		// Returns the text between the first '(' and the first ')', for example
		// "JSON(application/json)" gives "application/json". Input without '(' is returned
		// unchanged.
		String ctReal = "";
		
		if (contentType.contains("(")) {
			int in = contentType.indexOf("(");
			int fi = contentType.indexOf(")");
			ctReal = contentType.substring(in+1,fi);
		}else {
			ctReal = contentType;
		}
		
		
		return ctReal;
	}

	@Override
	public Map toXMap() {
		// Adds the basic HTTP settings to the parent's map. Auth and queue settings are carried
		// only inside the httpADConf string.
		Map m = super.toXMap();
		
		XMLMarshallableUtil.setString(m, "host", host);
		XMLMarshallableUtil.setString(m, "protocol", protocol);
		XMLMarshallableUtil.setString(m, "method", method);
		XMLMarshallableUtil.setString(m, "body", body);
		XMLMarshallableUtil.setInt(m, "port", port);
	
		XMLMarshallableUtil.setInt(m, "errorVoidPeriod", errorVoidPeriod);
		XMLMarshallableUtil.setInt(m, "timeout", timeout);
		XMLMarshallableUtil.setString(m, "url", url);
		XMLMarshallableUtil.setString(m, "user", user);
		XMLMarshallableUtil.setString(m, "password", password);
		XMLMarshallableUtil.setString(m, "httpADConf", httpADConf);
		XMLMarshallableUtil.setString(m, "alarmResponse", new String(alarmResponse));
		XMLMarshallableUtil.setInt(m, "alarmStatus", alarmStatus);
		XMLMarshallableUtil.setString(m, "contentType", contentType);
		XMLMarshallableUtil.setInt(m, "queryCacheTime", queryCacheTime);
		XMLMarshallableUtil.setBoolean(m, "soundOnQueryError", soundOnQueryError);
		XMLMarshallableUtil.setBoolean(m, "generateAlarmOnError", generateAlarmOnError);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		// method defaults to "GET" here, while onInit reads it with no default. The queue and
		// transport are not rebuilt until init or start runs.
		super.fromXMap(m);
		this.host = XMLMarshallableUtil.getString(m, "host");
		this.protocol = XMLMarshallableUtil.getString(m, "protocol");
		this.method = XMLMarshallableUtil.getString(m, "method", "GET");
		this.body = XMLMarshallableUtil.getString(m, "body", "");
		this.port = XMLMarshallableUtil.getInt(m, "port", DEFAULT_PORT);
		this.errorVoidPeriod = XMLMarshallableUtil.getInt(m, "errorVoidPeriod", DEFAULT_ERROR_PERIOD);
		this.timeout = XMLMarshallableUtil.getInt(m, "timeout", DEFAULT_TIMEOUT);
		this.user = XMLMarshallableUtil.getString(m, "user");
		this.password = XMLMarshallableUtil.getString(m, "password");
		this.alarmResponse = XMLMarshallableUtil.getString(m, "alarmResponse", "").getBytes();
		this.alarmStatus = XMLMarshallableUtil.getInt(m, "alarmStatus", 0);
		this.url = XMLMarshallableUtil.getString(m, "url");
		this.httpADConf = XMLMarshallableUtil.getString(m, "httpADConf", null);
		this.contentType = XMLMarshallableUtil.getString(m, "contentType", DEFAULT_CONTENT_TYPE);
		this.soundOnQueryError =  XMLMarshallableUtil.getBoolean(m, "soundOnQueryError", false);
		this.generateAlarmOnError =  XMLMarshallableUtil.getBoolean(m, "generateAlarmOnError", false);
		this.queryCacheTime = XMLMarshallableUtil.getInt(m, "queryCacheTime", DEFAULT_CACHE_TIME);
	}

	@Override
	public String toString() {
		// Shows the mode with its on and off times and alarmMaskHex.
		StringBuffer sb = new StringBuffer(getMode().toString());
		sb.append("[");
		sb.append("on:"+ onTime);
		sb.append(",off:"+ offTime);
		sb.append(",alarmMaskHex:"+alarmMaskHex);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * The single consumer of the queue. It sleeps after communication errors, drops tags that are
	 * too old, and sends requests whose results come back through the two callbacks.
	 */
	private class QueueDispatcher extends Thread {
		
		private volatile boolean shutdown = false;
		
		/**
		 * Starts as true, so a new dispatcher waits until startStop(true) is called.
		 */
		private volatile boolean stop = true;
		
		public QueueDispatcher() {
			super("Welmevio.AdvanNet.HTTPAlarm.QueueDispatcher");
		}
		
		/**
		 * Clears stop so the wait loop ends, sets shutdown so the thread returns, then wakes the
		 * thread.
		 */
		public void shutdown() {
			stop = false;
			shutdown = true;
			synchronized (queue) {
				queue.notifyAll();
			}
		}
		
		public void startStop(boolean start) {
			stop = !start;
		}
		
		public void run() {
			TagDataX tag = null;
			StringBuilder sb = new StringBuilder();
			while (!shutdown) {
				try {
					if (shutdown) {
						return;
					}
					// Waits before each round that follows a transport error, so an unreachable
					// host is not queried in a tight loop.
					if (inCommError) {
						try {
							Thread.sleep(inCommErrorWaitPeriod);
						} catch (InterruptedException e) {
							return;
						}
					}
					inCommError = false;
					// The timed wait, a sixth of LogUtil.MINUTE_IN_MILLIS, makes the thread check
					// the flags again even if no notify arrives.
					while (stop && queue.isEmpty()) {
						synchronized (queue) {
							queue.wait(LogUtil.MINUTE_IN_MILLIS/6);
						}
					}						
					if (shutdown) {
						return;
					}
					if (queue.isEmpty()) {
						continue;
					}
					// One time value per round, so every tag in the round is judged against the
					// same moment.
					long now = System.currentTimeMillis();
					
					// Drains the whole queue into one body, joining each tag's expanded body with
					// "%2C", the URL-encoded comma; bodies "A", "B" and "C" become "A%2CB%2CC".
					// The queue was not empty and this thread is the only consumer, so the first
					// poll returns a tag.
					if (useCheckpointAuth) {
						// do all at once
						final long nowNanos = System.nanoTime();
						sb.setLength(0);
						tag = queue.poll();
						// If the first tag is too old, the queue is cleared and nothing is sent.
						// If a later tag is too old, the queue is cleared and the tags already
						// collected are still sent.
						if (isTooOld(tag, now)) {
							log.warn("Discarding tag[" + tag.getEPC().toHexString() 
									+ "] as it has been too much time in the queue. Queue is cleared.");
							queue.clear();
							continue;
						}
						
						sb.append(buildBody(body, tag));
						while ((tag = queue.poll()) != null) {
							if (isTooOld(tag, now)) {
								log.warn("Discarding tag[" + tag.getEPC().toHexString() 
										+ "] as it has been too much time in the queue. Queue is cleared.");
								queue.clear();
								break;
							}
							sb.append("%2C");
							sb.append(buildBody(body, tag));
						}
						final String body = sb.toString();
						// A null tag is passed because the answer covers all the tags. Success
						// logs the query time when debug is on or it took over 200 ms, and on an
						// alarm raises one undefined alarm event. The cache is not touched in this
						// mode.
						transport.shoudlAlarm(null, alarmStatus, alarmResponse, body.getBytes(), 
								// handle access
								(isAlarmed) -> {
									inCommError = false;										
									final long l = (System.nanoTime() - nowNanos) / 1000000;
									if (debug || l > 200) {
										log.info("Query time: " + l + " ms");
									}								
									if (isAlarmed) {
										try {
											sendUndefinedAlarmEvent();
											if (debug) {
												log.info("Alarm from multiple tag: " + body);
											}
										} catch (Exception e) {
											log.error("", e);
										}
									} else {
										if (debug) {
											log.info("Multiple tags: " + body + " NOT ALARMED");
										}
									}										
								}, 
								// handle errors
								(error) -> {
									// The flag makes the next round sleep inCommErrorWaitPeriod
									// first.
									inCommError = true;
									log.error("Error accessing host " + host + ".", error);
									if (generateAlarmOnError) {
										try {
											sendUndefinedAlarmEvent();
											if (debug) {
												log.info("Alarm from multiple tag: " + body);
											}
										} catch (Exception e) {
											log.error("", e);
										}									
									}
								});
					} else {
						// Sends one request per tag, each timed on its own. A tag that is too old
						// clears the queue and ends this round.
						while ((tag = queue.poll()) != null) {
							final long nowNanos = System.nanoTime();
							final TagDataX td = tag;
							if (isTooOld(tag, now)) {
								log.warn("Discarding tag[" + tag.getEPC() + "] as it has been too much time in the queue. Queue is cleared.");
								queue.clear();
								break;
							}
							transport.shoudlAlarm(td, alarmStatus, alarmResponse, buildBody(body, td).getBytes(), 
									// handle access
									(isAlarmed) -> {
										inCommError = false;										
										final long l = (System.nanoTime() - nowNanos) / 1000000;
										if (debug || l > 200) {
											log.info("Query time: " + l + " ms");
										}								
										if (isAlarmed) {
											// A positive answer is cached for queryCacheTime, so
											// further reads of the same EPC raise the alarm
											// without a request. A negative answer is stored as
											// false with lifetime 0.
											if (queryCacheTime > 0) {
												queryCache.put(td.getEPC().toHexString().toUpperCase(), true, queryCacheTime);	
											}
											try {
												handleAlarm(td);
												if (debug) {
													log.info("Alarm[" + td.getEPC() + "]");		
												}
											} catch (Exception e) {
												log.error("", e);
											}
										} else {
											if (queryCacheTime > 0) {
												queryCache.put(td.getEPC().toHexString().toUpperCase(), false, 0);
											}
										}										
									}, 
									// handle errors
									(error) -> {
										inCommError = true;
										// Logged at most once per 600000 ms for each EPC.
										String freqId = getClass().getName() + "FNOF" + td.getEPC();
										if (LogUtil.shouldLogWithTimeFrequency(freqId, 600000L)) {
											log.error("Error accessing host " + host + ".", error);
										}
										// With generateAlarmOnError, a failed request counts as an
										// alarm and is cached like a positive answer.
										if (generateAlarmOnError) {
											if (queryCacheTime > 0) {
												queryCache.put(td.getEPC().toHexString().toUpperCase(), true, queryCacheTime);	
											}
											try {
												handleAlarm(td);
												if (debug) {
													log.info("Alarm[" + td.getEPC() + "]");		
												}
											} catch (Exception e) {
												log.error("", e);
											}									
										} else {
											if (queryCacheTime > 0) {
												queryCache.put(td.getEPC().toHexString().toUpperCase(), false, 0);
											}
										}										
									});
						}
						
						
					}
					
				} catch (InterruptedException e) {
					// InterruptedException from the queue wait ends the thread. OutOfMemoryError
					// ends the process with status 45. Any other Throwable is logged, with its
					// stack trace at most once every 30 minutes, and the loop goes on.
					return;
				} catch (OutOfMemoryError e) {
					log.error(e.getMessage(), e);
					System.exit(45);
				} catch (Throwable t) {
					log.error("Error dispatching reads: " + t.getMessage());
					if (LogUtil.shouldLogWithTimeFrequency(getClass().hashCode(), LogUtil.MINUTE_IN_MILLIS * 30)) {
						log.error("", t);						
					}
				}
			}
		}
		
		/**
		 * Strictly greater than maxQueueTime. With 15000, a tag read at 1000 is too old at 16001
		 * but not at 16000.
		 */
		private boolean isTooOld(TagDataX tag, long now) {
			final long readTime = tag.getTimestamp();
			
			return now - readTime > maxQueueTime;
		}
		
	}
	
	/**
	 * Prints the MIME Base64 encoding of a sample string, first as produced and then with the
	 * line-break CRLFs that the MIME encoder inserts removed. It then decodes and prints a fixed
	 * Base64 string. It is separate from the alarm logic.
	 */
	public static void main(String[] args) {
		
		try {
		String s = "skzjdfh sakhfs gfga skygf akdhyfgaeyt yudfgv jkdhgfjhdge7t5y6847t leksjhgo yt67bw4ieurhgi487264875tujhregiuw4e568746784";
		
		String tmp = new String(Base64.getMimeEncoder().encode(s.getBytes()));
		System.out.println(tmp);
		tmp = tmp.replace("\r\n", "");
		System.out.println(tmp);
		
		String encoded = "c2t6amRmaCBzYWtoZnMgZ2ZnYSBza3lnZiBha2RoeWZnYWV5dCB5dWRmZ3YgamtkaGdmamhkZ2U3dDV5Njg0N3QgbGVrc2poZ28geXQ2N2J3NGlldXJoZ2k0ODcyNjQ4NzV0dWpocmVnaXV3NGU1Njg3NDY3ODQ=";				
		System.out.println(new String(Base64.getMimeDecoder().decode(encoded)));
		
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}
}
