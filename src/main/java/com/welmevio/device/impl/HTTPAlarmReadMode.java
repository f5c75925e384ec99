/*
 * Decides for each RFID tag read whether to raise an alarm by asking an HTTP server. handleRead
 * filters a read and answers at once from a short-lived per-EPC cache when the EPC is cached as
 * alarmed; otherwise it offers the tag to a bounded queue. A QueueDispatcher thread drains that
 * queue and queries the server through an HTTPTransport. It sends one request per tag, or one
 * batched request when checkpoint auth is on, and turns alarmed answers (and, if configured,
 * failed requests) into alarm events. Settings come from onInit or fromXMap plus an optional JSON
 * advanced configuration. start checks the server and resumes the dispatcher, stop pauses it and
 * shutdown ends it; the queue, the answer cache, inCommError and lastErrorTime are shared between
 * the reader thread and the dispatcher.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.event.EventBaseSetter;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.op.SpeakerOp;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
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

/**
 * Implements RFIDDeviceCallback so reader error events arrive through callback, while tag reads
 * arrive through handleRead.
 */
public class HTTPAlarmReadMode extends EPCAlarmReadModeSupport implements RFIDDeviceCallback {

    /**
     * EPC placed in the probe URL and in the test request that verifyConnection sends before the
     * mode starts.
     */
    private static final String FAKE_EPC = "0123456789abcdef01234567";
    /**
     * Default lifetime in milliseconds of a cached alarmed answer, passed to queryCache.put.
     */
    private static final int DEFAULT_CACHE_TIME = 5000;
    /**
     * Default error void period in milliseconds; it is multiplied by 1,000,000 before being
     * compared with System.nanoTime differences.
     */
    private static final int DEFAULT_ERROR_PERIOD = 120000;
    private static final int DEFAULT_PORT = 80;
    private static final int DEFAULT_TIMEOUT = 1000;

    private static final String DEFAULT_CONTENT_TYPE = "Text";

    /*
     * ****************************************************************************
     * -- Instance fields
     * ****************************************************************************
     */

    private SimpleDateFormat authDateFormat = new SimpleDateFormat("yyyyMMdd+HH.mm.ss.SSS");

    /**
     * Only read by toString in this class.
     */
    private String alarmMaskHex;

    protected String host;
    protected String user;
    protected String password;

    private String url;

    private String contentType;

    private String httpADConf;

    /**
     * The expected status and response body are handed to the transport, which decides from them
     * whether a reply means alarmed.
     */
    private int alarmStatus;
    private byte[] alarmResponse;
    private String connectionError;
    /**
     * Maps an upper-cased EPC hex string to the last answer; true entries let checkAlarms raise an
     * alarm without a request.
     */
    private ObjectCache<String, Boolean> queryCache;
    private int queryCacheTime;

    /* Advanced configuration */
    private String customContentType;
    /**
     * Each entry is one header definition split on every colon, so "X-Key:abc" becomes two parts
     * and "A:b:c" becomes three.
     */
    private List<String[]> customHeaders;
    private boolean useAuth;
    private boolean useCheckpointAuth;
    private String authURL;
    private String authToken;
    private String authContentType;
    private String authUsername;
    private String authQuerystring;
    private String authPassword;
    private int authForbiddenStatus;
    private boolean stopOnDBError;
    private int port;
    private String protocol;
    private String method;
    private String body;
    private int timeout;
    private boolean soundOnQueryError;
    private boolean generateAlarmOnError;
    /**
     * Set by the dispatcher's response callbacks: true after a failed request, false after an
     * answer; while true the dispatcher sleeps inCommErrorWaitPeriod before its next batch and the
     * queue-full warning is muted.
     */
    private boolean inCommError = false;
    private int inCommErrorWaitPeriod = 60000;
    /**
     * System.nanoTime value of the last speaker alert from handleError; handleRead drops every
     * read for errorVoidPeriod after it.
     */
    private long lastErrorTime = 0;
    private int errorVoidPeriod;

    private HTTPTransport transport;

    /**
     * Capacity of the read queue; it is only applied when init builds the queue, so changing it
     * later has no effect until init runs again.
     */
    private int maxQueueSize = 32;
    private Queue<TagDataX> queue;
    private QueueDispatcher dispatcher;
    /**
     * Milliseconds a tag may wait in the queue before the dispatcher discards it together with
     * everything still queued.
     */
    private int maxQueueTime = 15000;

    /*
     * ****************************************************************************
     * -- Constructor
     * ****************************************************************************
     */

    public HTTPAlarmReadMode() {
        super(RFIDOperationMode.HTTP_EAS_ALARM);
    }

    /*
     * ****************************************************************************
     * -- Instance methods
     * ****************************************************************************
     */
    @Override
    public void onInit() {
        // The base class is set up first, then this mode's keys are read from the same
        // configuration helper.
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();

        this.host = ch.getString("host");
        this.protocol = ch.getString("protocol");
        this.method = ch.getString("method");
        this.body = ch.getString("body", "");
        this.port = ch.getInt("port", DEFAULT_PORT);

        this.user = ch.getString("user");
        this.password = ch.getString("password");
        // Stored as bytes with the platform default charset; toXMap turns it back into a String
        // the same way.
        this.alarmResponse = ch.getString("alarmResponse", "").getBytes();
        this.alarmStatus = ch.getInt("alarmStatus", 0);
        this.url = ch.getString("url");

        this.httpADConf = ch.getString("httpADConf");
        this.contentType = ch.getString("contentType", DEFAULT_CONTENT_TYPE);

        /* Parse advanced configuration */
        if (ObjectHelper.isNotVoid(this.httpADConf)) {
            // A parse failure is logged and posted as a configuration problem, and the mode keeps
            // whatever advanced values were already set.
            try {
                this.parseADConf(this.httpADConf);
            } catch (Exception e) {
                String msg = "Error parsing Advanced JSON conf";
                log.error(msg, e);
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", "Conf Error (" + msg + ")", e),
                    true, 10000L);

            }
        }
        this.queryCacheTime = ch.getInt("queryCacheTime", DEFAULT_CACHE_TIME);
        this.stopOnDBError = ch.getBoolean("stopOnDBError", false);
        this.soundOnQueryError = ch.getBoolean("soundOnQueryError", false);
        this.generateAlarmOnError = ch.getBoolean("generateAlarmOnError", false);
        this.timeout = ch.getInt("timeout", DEFAULT_TIMEOUT);
        // Default is 120000 ms, which becomes 120,000,000,000 ns (two minutes) in the nanoTime
        // comparisons.
        this.errorVoidPeriod = ch.getInt("errorVoidPeriod", DEFAULT_ERROR_PERIOD); // 2min

        if (queryCache == null) {
            // A cache supplied in the configuration takes precedence; init only creates one when
            // none was given.
            this.queryCache = (ObjectCache<String, Boolean>) ch.getObject("queryCache");
        }
        // the queue is sized from the settings read above
        init();
    }

    /**
     * Reads the advanced JSON configuration. A null parse result leaves every field untouched, and
     * a non-object JSON value throws InvalidFormatException. Keys that are absent fall back to
     * their defaults, except Content-type and customHeaders, which are only changed when present.
     * The auth keys are only read when useAuth is true.
     */
    private void parseADConf(String jsonConf) {

        Object o = JSONUtil.fromJSON(jsonConf);

        if (o == null) {
            return;
        }

        if (!(o instanceof Map)) {
            throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());
        }

        Map m = (Map) o;

        // Overwrites the inherited debug flag on every parse, so an advanced configuration without
        // "debug" turns it off.
        this.debug = ObjectHelper.getBoolean("debug", m, false);

        if (m.containsKey("Content-type")) {
            this.customContentType = ObjectHelper.getString("Content-type", m, null);
        }

        if (m.containsKey("customHeaders")) {
            Object h = m.get("customHeaders");
            // Clearing the existing list keeps a second parse from duplicating headers.
            if (this.customHeaders == null) {
                this.customHeaders = new ArrayList<>();
            } else {
                this.customHeaders.clear();
            }
            if (h instanceof List) {
                try {
                    List hh = (List) h;
                    for (Object header : hh) {
                        if (header instanceof Map) {
                            // A header value that is not a String, or is missing, throws here; the
                            // catch below logs it and keeps the headers added before it.
                            customHeaders.add(((String) ((Map) header).get("header")).split(":"));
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

        // maxQueueSize and the two periods below are reset to their defaults whenever the JSON
        // omits them.
        this.maxQueueSize = ObjectHelper.getInt("maxQueueSize", m, 32);
        this.inCommErrorWaitPeriod = ObjectHelper.getInt("inCommErrorWaitPeriod", m, 60000);
        this.maxQueueTime = ObjectHelper.getInt("maxQueueTime", m, 15000);

        this.useAuth = ObjectHelper.getBoolean("useAuth", m, false);
        // With useAuth false the auth fields keep their earlier values and are passed to the
        // transport builder as they are.
        if (useAuth) {
            this.useCheckpointAuth = ObjectHelper.getBoolean("useCheckpointAuth", m, false);
            this.authURL = ObjectHelper.getString("auth-url", m, "/authentication.api/auth/startSession");
            this.authContentType = ObjectHelper.getString("auth-content-type", m, "application/x-www-form-urlencoded");
            this.authQuerystring = ObjectHelper.getString("auth-querystring", m, null);
            this.authUsername = ObjectHelper.getString("auth-username", m, null);
            this.authPassword = ObjectHelper.getString("auth-password", m, null);
            this.authForbiddenStatus = ObjectHelper.getInt("auth-forbidden-status", m, 403);
        }

    }

    /**
     * Creates the answer cache only if onInit did not get one and always builds a new
     * single-producer, single-consumer queue; the producer is the reader thread in handleRead and
     * the consumer is the QueueDispatcher.
     */
    @Override
    protected void init() {
        super.init();
        if (queryCache == null) {
            queryCache = ObjectCacheManager.getNew("ALARM_QUERYCACHE", "ALARM_QUERYCACHE");
        }
        // offer on this queue returns false when it is full, and checkAlarms then drops the tag.
        this.queue = new SpscArrayQueue<>(this.maxQueueSize);
    }

    /**
     * Builds a fresh transport and sends a test request with the probe EPC. It returns true only
     * when no exception occurs.
     */
    private boolean verifyConnection() {

        URL serverURL = null;

        try {

            // The URL is built only so that an IOException message can show the address that was
            // tried; a bad protocol or port fails here before any transport is built.
            serverURL = new URL(protocol, host, port, getURLFile(url, FAKE_EPC));

            // Replaces the shared transport that the dispatcher uses for every later request.
            transport = getTransport(protocol, host, port, method, url);

            transport.testServer(FAKE_EPC);

            return true;

        } catch (MalformedURLException e) {
            // The rate limiter allows one report per 30 s for each key, and connectionError is
            // only refreshed when a report goes through, so start may show the text of an earlier
            // failure.
            String freqId = this.getClass().getName() + "URL";
            if (LogUtil.shouldLogWithTimeFrequency(freqId, 30000L)) {
                this.connectionError = "Malformed URL. Protocol: " + protocol + " Host: " + host + " Port: " + port + " file: "
                    + getURLFile(url, FAKE_EPC);

                log.error(connectionError);
                AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(
                    AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, connectionError, e), true, 60000L);
            }
        } catch (IOException e) {
            String freqId = this.getClass().getName() + "URLIO";
            if (LogUtil.shouldLogWithTimeFrequency(freqId, 30000L)) {
                this.connectionError = "IO exception (" + e.getMessage() + ") URL: " + serverURL;
                log.error(connectionError);
                AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(
                    AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, connectionError, e), true, 60000L);
            }
        }

        // Both catch branches end here, so any handled failure reports false to start.
        return false;

    }

    /**
     * Builds the transport from the connection settings and the current advanced fields, stores it
     * in the transport field and returns it. The raw url template, with any ${epc} still in it, is
     * passed as the file.
     */
    private synchronized HTTPTransport getTransport(String protocol, String host, int port,
        String method, String file) {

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
     * Adds a leading slash when missing and substitutes ${epc}; for example "check?tag=${epc}"
     * with EPC ABC gives "/check?tag=ABC".
     */
    private String getURLFile(String file, String epc) {
        if (file.startsWith("/")) {
            return StringUtil.replaceString(file, "${epc}", epc);
        } else {
            return StringUtil.replaceString("/" + file, "${epc}", epc);
        }
    }

    /**
     * Fills the body template with the tag's EPC hex, the device id and the read time in the
     * "yyyyMMdd+HH.mm.ss.SSS" pattern. Only the dispatcher thread calls it, so the shared
     * SimpleDateFormat is used from that one thread.
     */
    private String buildBody(String body, TagDataX tag) {
        body = StringUtil.replaceString(body, "${epc}", tag.getEPC().toHexString());
        body = StringUtil.replaceString(body, "${id}", device.getID());
        body = StringUtil.replaceString(body, "${time}", authDateFormat.format(new Date(tag.getTimestamp())));
        return body;
    }

    /**
     * Verify mask when a mask length is given.
     *
     * @param hexMask Mask passed to reader.
     */
    protected void verify(int maskByteLength, String hexMask) {
        // A mask length of zero or less skips the base check entirely.
        if (maskByteLength > 0) {
            super.verify(maskByteLength, hexMask, this.swFilterOnly);
        }
    }

    @Override
    protected boolean getApplyEPCGen2Filter() {
        // The hardware Gen2 filter is only requested when a mask bit length is set and the filter
        // is not limited to software.
        return filterMaskBitLength > 0 && !swFilterOnly;
    }

    @Override
    public void start() throws DeviceException {
        // Every read and answer cache is emptied, so tags seen before the restart are filtered and
        // queried again.
        timeCache.clear();
        timeCacheTID.clear();
        timeFilterRepeats.clear();
        timeReadCache.clear();
        timeFilterListCache.clear();
        queryCache.clear();

        disableByError = false;

        // On failure the mode still starts unless stopOnDBError is set; then the DeviceException
        // below stops it.
        if (!verifyConnection()) {
            if (!disableByError) { //Error message not already displayed
                log.error("Mode[" + mode + "] disabled.");
            }
            String freqId = this.getClass().getName() + "SQL_alarm4";
            if (LogUtil.shouldLogWithTimeFrequency(freqId, 5000L)) {
                String msg = "Unable to verify connection to: " + host + ". Please check configuration and check the HTTP server is "
                    + "up.";
                log.error(msg);
                AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(
                    AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, new Exception()), true, 60000L);
            }
            disableByError = stopOnDBError;
        }

        if (disableByError) {
            throw new DeviceException(17,
                "Mode[" + mode + "] cannot start because of an earlier error: " + connectionError);
        }

        /* Parse advanced configuration */
        if (ObjectHelper.isNotVoid(this.httpADConf)) {
            // Parsed again on each start so that edits to httpADConf made after onInit take
            // effect; the queue size is not changed by this.
            try {
                this.parseADConf(this.httpADConf);
            } catch (Exception e) {
                String msg = "Error parsing Advanced JSON conf";
                log.error(msg, e);
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", "Conf Error (" + msg + ")", e),
                    true, 10000L);

            }
        }

        // Start consuming queue.
        if (this.dispatcher == null) {
            // The dispatcher thread is created and started only once; later starts only resume it.
            this.dispatcher = new QueueDispatcher();
        }
        if (!this.dispatcher.isAlive()) {
            this.dispatcher.start();
        }
        // Resumes consumption before super.start begins delivering reads.
        this.dispatcher.startStop(true);

        super.start();
    }

    @Override
    public void stop() {
        //Stops consuming readings from queue. Readings keep on enqueued and will be dequeued when resumed.
        if (this.dispatcher != null) {
            // Only sets the pause flag; the thread stays alive and queued tags stay in the queue.
            this.dispatcher.startStop(false);
        }
        super.stop();
    }

    @Override
    public boolean shutdown() {
        if (this.dispatcher != null) {
            // Wakes the dispatcher so it can see the shutdown flag and exit its loop.
            this.dispatcher.shutdown();
        }
        return super.shutdown();
    }

    /**
     * Reports a failure raised while handling a read, at most once every 5 s. When
     * soundOnQueryError is set and the void period has passed since the last alert, it sounds the
     * speaker and records the time, which also makes handleRead ignore reads for errorVoidPeriod.
     */
    private void handleError(Exception e, TagDataX tag) {

        String freqId = this.getClass().getName() + "SQL_alarm3";
        if (LogUtil.shouldLogWithTimeFrequency(freqId, 5000L)) {
            String msg = "Error executing HTTP GET query (" + e.getMessage() + "). Protocol: " + protocol + " Host: " + host
                + " Port: " + port + " file: " + getURLFile(url, tag.getEPC().toHexString());
            log.error(msg, e);
            AdvanNetManager.getGlobal().getAdvanNetStatus()
                .addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, e), true, 60000L);
        }

        if (this.soundOnQueryError) {
            // With the default 120000 ms a second alert needs more than 120,000,000,000 ns since
            // lastErrorTime.
            if ((System.nanoTime() - this.lastErrorTime) > this.errorVoidPeriod * 1000000L) {
                try {
                    device.executeOp(new SpeakerOp(2000, 5, 1000, 0, 1200));
                } catch (DeviceException e1) {
                    e1.printStackTrace();
                }
                this.lastErrorTime = System.nanoTime();
            }
        }
    }

    /**
     ******************************************************************
     * Event handling
     *****************************************************************
     */

    @Override
    public void callback(RFIDDeviceCallback.Event event) {
        // Error events are handled by the base class; no other event type is acted on here.
        if (handleErrorEvents(event)) {
            return;
        }

    }

    /**
     * Runs on the reader thread. The steps run in this order: void period, tag acceptance, read
     * cache, advanced filter, then the alarm check. Any exception is passed to handleError.
     */
    @Override
    public void handleRead(RFIDReader reader, TagDataX tag) {

        // Ignore reads during the error void period.
        if (System.nanoTime() - lastErrorTime < this.errorVoidPeriod * 1000000L){
            // errorVoidPeriod is in milliseconds and is multiplied to nanoseconds to match
            // lastErrorTime.
            return;
        }

        // A null tag skips the acceptance test and is rejected by the next check.
        if (tag != null && !acceptsTag(tag)) {
            return;
        }

        if (tag == null || isInTagCache(tag)) {
            return;
        }
        try {

            if (enableADFilter) {
                if (applyADFilter(tag)) {
                    return;
                }
            }

            // Only tags that passed every filter reach the answer cache and the queue.
            checkAlarms(tag);

        } catch (Exception e) {
            e.printStackTrace();
            this.handleError(e, tag);
        }

    }

    /**
     * A cached true answer raises the alarm at once without a request. A cached false answer or a
     * missing one queues the tag for the dispatcher, and then the dispatcher is woken.
     */
    private void checkAlarms(TagDataX tag) throws Exception {

        String epc = tag.getEPC().toHexString();

        // Keys are upper-case, matching the keys the dispatcher stores.
        Boolean b = this.queryCache.get(epc.toUpperCase());
        if (b != null && b) {
            if (debug) {
                log.info("Alarm[" + epc + "]");
            }
            sendAlarmEvent(tag);
            return;
        }

        // A full queue drops the tag; the warning is only logged in debug mode and not while the
        // server is failing.
        if (!queue.offer(tag)) {
            if (debug) {
                if (!inCommError) {
                    log.warn("Queue is full. Tag[" + epc + "] discarded");
                }
            }
        }

        // notify requires holding the queue's monitor, the same one the dispatcher waits on.
        synchronized (queue) {
            queue.notify();
        }

    }

    /**
     * Raises one alarm for a batched checkpoint request, where no single tag can be named. It uses
     * a fixed EPC and antenna port 1 and is skipped when post-processing is disabled for this
     * device.
     */
    private void sendUndefinedAlarmEvent() throws Exception {

        if (!ObjectHelper.figureOutBoolean(
            this.disablePostProcessing.get(this.device.getID()), false, false)) {

            long now = System.currentTimeMillis();
            int antennaPort = 1;

            TagAlarmEvent tEvent = (TagAlarmEvent) AdvanNetManager.getGlobal().getEventManagement()
                .createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
            tEvent.setEPC("000000000000000000000000");
            ((EventBaseSetter) tEvent).setTimeStamp(now);
            tEvent.setDeviceId(device.getDeviceID());
            tEvent.setAlarmType(AlarmEvent.AlarmType.HTTP_EAS);
            tEvent.setAntennaPort(antennaPort);
            AdvanNetManager.getGlobal().getEventManagement().queueEvent(tEvent, alarmEventsSpecs);
        }
    }

    /**
     * Raises the alarm for one tag, unless post-processing is disabled for the device.
     */
    private void sendAlarmEvent(TagDataX tag) throws Exception {
        if (!ObjectHelper.figureOutBoolean(
            this.disablePostProcessing.get(this.device.getID()), false, false)) {

            long now = System.currentTimeMillis();
            String epc = tag.getEPC().toHexString();

            // In per-antenna mode a generic TAG_ALARM and the antenna's own alarm event type go
            // out together in one multi-event. The multi-event's context id is its type followed
            // by the port number, for example port 2 gives the type text followed by "2".
            if (GENERATE_ALARMS_PER_ANTENNA) {
                int antennaPort = tag.getAntenna();

                // Generate Alarm status
                DeviceMultiEvent me = (DeviceMultiEvent) AdvanNetManager.getGlobal().getEventManagement()
                    .createEvent(DeviceMultiEvent.class, DeviceMultiEvent.EventType.MULTI_EVENT);
                me.setDeviceId(device.getDeviceID());
                me.setContextId(me.getType() + "" + antennaPort);

                TagAlarmEvent tEvent = (TagAlarmEvent) AdvanNetManager.getGlobal().getEventManagement()
                    .createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
                tEvent.setEPC(epc);
                ((EventBaseSetter) tEvent).setTimeStamp(now);
                tEvent.setDeviceId(device.getDeviceID());
                tEvent.setAlarmType(AlarmEvent.AlarmType.HTTP_EAS);
                tEvent.setAntennaPort(antennaPort);

                TagAlarmEvent t2Event = (TagAlarmEvent) AdvanNetManager.getGlobal().getEventManagement()
                    .createEvent(TagAlarmEvent.class, this.getAlarmEvent(antennaPort));
                t2Event.setEPC(epc);
                ((EventBaseSetter) t2Event).setTimeStamp(now);
                t2Event.setDeviceId(device.getDeviceID());
                t2Event.setAlarmType(AlarmEvent.AlarmType.HTTP_EAS);
                t2Event.setAntennaPort(antennaPort);
                me.addEvent(tEvent);
                me.addEvent(t2Event);

                AdvanNetManager.getGlobal().getEventManagement().queueEvent(me, this.alarmEventsSpecs);
            } else {

                // Without per-antenna alarms a single TAG_ALARM carries the tag's antenna port.
                int antennaPort = tag.getAntenna();

                TagAlarmEvent tEvent = (TagAlarmEvent) AdvanNetManager.getGlobal().getEventManagement()
                    .createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
                tEvent.setEPC(epc);
                ((EventBaseSetter) tEvent).setTimeStamp(now);
                tEvent.setDeviceId(device.getDeviceID());
                tEvent.setAlarmType(AlarmEvent.AlarmType.HTTP_EAS);
                tEvent.setAntennaPort(antennaPort);
                AdvanNetManager.getGlobal().getEventManagement().queueEvent(tEvent, this.alarmEventsSpecs);
            }
        }
    }

    private String getRealContentType(String contentType) {
        String ctReal = "";
        if (contentType.contains("(")) {
            int in = contentType.indexOf("(");
            int fi = contentType.indexOf(")");
            ctReal = contentType.substring(in + 1, fi);
        } else {
            ctReal = contentType;
        }
        return ctReal;
    }

    @Override
    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setString(m, "host", this.host);
        XMLMarshallableUtil.setString(m, "protocol", this.protocol);
        XMLMarshallableUtil.setString(m, "method", this.method);
        XMLMarshallableUtil.setString(m, "body", this.body);
        XMLMarshallableUtil.setInt(m, "port", this.port);
        XMLMarshallableUtil.setInt(m, "errorVoidPeriod", this.errorVoidPeriod);
        XMLMarshallableUtil.setInt(m, "timeout", this.timeout);

        XMLMarshallableUtil.setString(m, "url", this.url);
        XMLMarshallableUtil.setString(m, "user", this.user);
        XMLMarshallableUtil.setString(m, "password", this.password);
        XMLMarshallableUtil.setString(m, "httpADConf", this.httpADConf);
        // The stored bytes are turned back into text with the platform default charset.
        XMLMarshallableUtil.setString(m, "alarmResponse", new String(this.alarmResponse));
        XMLMarshallableUtil.setInt(m, "alarmStatus", this.alarmStatus);
        XMLMarshallableUtil.setString(m, "contentType", this.contentType);
        XMLMarshallableUtil.setInt(m, "queryCacheTime", this.queryCacheTime);
        XMLMarshallableUtil.setBoolean(m, "soundOnQueryError", this.soundOnQueryError);
        XMLMarshallableUtil.setBoolean(m, "generateAlarmOnError", this.generateAlarmOnError);

        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        this.host = XMLMarshallableUtil.getString(m, "host");
        this.protocol = XMLMarshallableUtil.getString(m, "protocol");
        // Unlike onInit, a missing method defaults to "GET" here.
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
        this.soundOnQueryError = XMLMarshallableUtil.getBoolean(m, "soundOnQueryError", false);
        this.generateAlarmOnError = XMLMarshallableUtil.getBoolean(m, "generateAlarmOnError", false);
        this.queryCacheTime = XMLMarshallableUtil.getInt(m, "queryCacheTime", DEFAULT_CACHE_TIME);

    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(getMode().toString());
        sb.append("[");
        sb.append("on:" + onTime);
        sb.append(",off:" + offTime);
        sb.append(",alarmMaskHex:" + alarmMaskHex);

        sb.append("]");
        return sb.toString();
    }

    /**
     * The single consumer of the read queue. It waits on the queue's monitor, which checkAlarms
     * and shutdown signal.
     */
    private class QueueDispatcher extends Thread {

        /**
         * Both flags are volatile because start, stop and shutdown change them from other threads.
         */
        private volatile boolean shutdown = false;
        /**
         * Starts true, so a newly started thread only waits until startStop(true) is called.
         */
        private volatile boolean stop = true;

        public QueueDispatcher() {
            super("Welmevio.AdvanNet.HTTPAlarm.QueueDispatcher");
        }

        /**
         * Clears the pause flag as well, so the wait loop in run ends and the shutdown check
         * returns.
         */
        public void shutdown() {
            this.stop = false;
            this.shutdown = true; // Stop thread
            synchronized (queue) {
                queue.notifyAll();
            }
        }

        public void startStop(boolean start) {
            this.stop = !start; // Stop consuming queue without kill thread.
        }

        /**
         * Runs one batch per pass. It backs off after a failed request, waits for tags, then sends
         * queued tags either as one joined request (checkpoint auth) or one request each. It exits
         * on shutdown or interruption.
         */
        @Override
        public void run() {
            TagDataX tag = null;
            StringBuilder sb = new StringBuilder();
            while (!shutdown) {
                try {
                    if (shutdown) {
                        return;
                    }
                    // After a failed request the thread pauses for inCommErrorWaitPeriod (60000 ms
                    // by default) before trying again, so the server is not hit in a tight loop
                    // while it is down.
                    if (inCommError) {
                        try {
                            Thread.sleep(inCommErrorWaitPeriod);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // The flag is cleared before the next batch; a new failed request sets it
                    // again.
                    inCommError = false;

                    // The thread only waits, in 10 s slices, while it is paused and the queue is
                    // empty; a queued tag ends the wait even when paused.
                    while (stop && queue.isEmpty()) {
                        synchronized (queue) {
                            // InterruptedException is handled by the outer catch.
                            queue.wait(10000L);
                        }
                    }

                    if (shutdown) {
                        return;
                    }

                    // Nothing to send, for example after a timed-out wait, so the loop starts
                    // over.
                    if (queue.isEmpty()) {
                        continue;
                    }

                    // One timestamp serves the whole batch for the age check, so every tag is
                    // measured against the same instant.
                    long now = System.currentTimeMillis();

                    // In checkpoint mode every queued tag goes into one request and only one alarm
                    // without an EPC can follow.
                    if (HTTPAlarmReadMode.this.useCheckpointAuth) {
                        final long nowNanos = System.nanoTime(); // NOSONAR
                        sb.setLength(0); // NOSONAR
                        // The queue is not empty here, since this is the only consumer, so the
                        // first poll returns a tag.
                        tag = queue.poll();
                        if (isTooOld(tag, now)) {
                            log.warn("Discarding tag[" + tag.getEPC() + "] as it has been too much time in the queue. Queue is "
                                + "cleared.");
                            queue.clear();
                            continue;
                        }
                        sb.append(buildBody(body, tag));

                        // The loop stops at the first tag that is too old, clears the queue and
                        // sends only the tags already appended.
                        while ((tag = queue.poll()) != null) {
                            if (isTooOld(tag, now)) {
                                log.warn("Discarding tag[" + tag.getEPC() + "] as it has been too much time in the queue. Queue "
                                    + "is cleared.");
                                queue.clear();
                                break;
                            }

                            // Joins per-tag bodies with a URL-escaped comma; with body "${epc}"
                            // and tags A and B the request body is "A%2CB".
                            sb.append("%2C"); // Escaped comma ,
                            sb.append(buildBody(body, tag));
                        }

                        String body = sb.toString();
                        // The first callback receives the alarm answer, the second any request
                        // failure. Either callback updates inCommError.
                        transport.shoudlAlarm(null, alarmStatus, alarmResponse, body.getBytes(), (isAlarmed) -> {
                            HTTPAlarmReadMode.this.inCommError = false;
                            long l2 = (System.nanoTime() - nowNanos) / 1000000L; // NOSONAR
                            if (debug || l2 > 200) {
                                log.info("Query time: " + l2 + " ms");
                            }
                            // A positive batch answer is not cached, because it cannot be tied to
                            // one EPC.
                            if (isAlarmed) {
                                try {
                                    sendUndefinedAlarmEvent();
                                    if (debug) {
                                        log.info("Alarm from multiple tag: " + body);
                                    }
                                } catch (Exception e1) {
                                    log.error("", e1);
                                }
                            } else {
                                if (debug) {
                                    log.info("Multiple tags: " + body + " NOT ALARMED");
                                }
                            }
                        }, (error) -> {
                            // The batch failure is logged every time and raises the EPC-less alarm
                            // only when generateAlarmOnError is set.
                            HTTPAlarmReadMode.this.inCommError = true;
                            log.error("Error accessing host " + host + ".", error);
                            if (generateAlarmOnError) {
                                try {
                                    sendUndefinedAlarmEvent();
                                    if (debug) {
                                        log.info("Alarm from multiple tag: " + body);
                                    }
                                } catch (Exception e1) {
                                    log.error("", e1);
                                }
                            }
                        });

                    } else {

                        // Each tag gets its own request, timing and callbacks; td is the
                        // effectively-final copy that the lambdas capture.
                        while ((tag = queue.poll()) != null) {

                            final long nowNanos = System.nanoTime();
                            final TagDataX td = tag;
                            if (isTooOld(tag, now)) {
                                log.warn("Discarding tag[" + tag.getEPC() + "] as it has been too much time in the queue. Queue "
                                    + "is cleared.");
                                queue.clear();
                                break;
                            }

                            // The tag and its filled body are sent; the transport compares the
                            // reply with alarmStatus and alarmResponse.
                            transport.shoudlAlarm(td, alarmStatus, alarmResponse, buildBody(body, td).getBytes(), (isAlarmed) -> {
                                HTTPAlarmReadMode.this.inCommError = false;

                                long l2 = (System.nanoTime() - nowNanos) / 1000000L; // NOSONAR
                                if (debug || l2 > 200) {
                                    log.info("Query time: " + l2 + " ms");
                                }

                                if (isAlarmed) {
                                    // A positive answer is cached for queryCacheTime ms, so repeat
                                    // reads of the same tag raise alarms directly in checkAlarms.
                                    // A queryCacheTime of 0 disables caching.
                                    if (queryCacheTime > 0) {
                                        queryCache.put(td.getEPC().toHexString().toUpperCase(), true, queryCacheTime);
                                    }
                                    try {
                                        sendAlarmEvent(td);
                                        if (debug) {
                                            log.info("Alarm[" + td.getEPC() + "]");
                                        }
                                    } catch (Exception e1) {
                                        log.error("", e1);
                                    }
                                } else if (queryCacheTime > 0) {
                                    // A negative answer is stored with a 0 lifetime; checkAlarms
                                    // treats it like a miss and queries again.
                                    queryCache.put(td.getEPC().toHexString().toUpperCase(), false, 0L);
                                }
                            }, (error) -> {
                                HTTPAlarmReadMode.this.inCommError = true;
                                // Inside the lambda, this is the dispatcher, so the key is its
                                // class name plus "FNOF" and the EPC, which limits the log to one
                                // entry per tag every 600000 ms (10 minutes).
                                String freqId = this.getClass().getName() + "FNOF" + td.getEPC();
                                if (LogUtil.shouldLogWithTimeFrequency(freqId, 600000L)) {
                                    log.error("Error accessing host " + host + ".", error);
                                }
                                // With generateAlarmOnError a failed request counts as alarmed and
                                // is cached like a positive answer; otherwise it is handled like a
                                // negative one.
                                if (generateAlarmOnError) {
                                    if (queryCacheTime > 0) {
                                        queryCache.put(td.getEPC().toHexString().toUpperCase(), true, queryCacheTime);
                                    }
                                    try {
                                        sendAlarmEvent(td);
                                        if (debug) {
                                            log.info("Alarm[" + td.getEPC() + "]");
                                        }
                                    } catch (Exception e1) {
                                        log.error("", e1);
                                    }
                                } else if (queryCacheTime > 0) {
                                    queryCache.put(td.getEPC().toHexString().toUpperCase(), false, 0L);
                                }

                            });
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends the thread.
                    return;
                } catch (OutOfMemoryError e) {
                    log.error(e.getMessage(), e);
                    // The process exits with status 45 on memory exhaustion instead of continuing
                    // in an unknown state.
                    System.exit(45);
                } catch (Throwable t) {
                    log.error("Error dispatching reads: " + t.getMessage());
                    // The message is logged every time, but the stack trace at most once every
                    // 1800000 ms (30 minutes).
                    if (LogUtil.shouldLogWithTimeFrequency(this.getClass().hashCode(), 1800000L)) {
                        log.error("", t);
                    }
                }
            }
        }

        /**
         * Measures age from the read timestamp; with the default 15000 ms a tag read at 1000 and
         * checked at 17000 is 16000 ms old and is discarded.
         */
        private boolean isTooOld(TagDataX tag, long now) {
            long readTime = tag.getTimestamp();
            return (now - readTime) > maxQueueTime;
        }
    }

    public static void main(String[] args) {

        try {
            String s = "skzjdfh sakhfs gfga skygf akdhyfgaeyt yudfgv jkdhgfjhdge7t5y6847t leksjhgo yt67bw4ieurhgi487264875tujhre"
                + "giuw4e568746784";
            String tmp = new String(Base64.getMimeEncoder().encode(s.getBytes()));
            System.out.println(tmp);
            tmp = tmp.replace("\r\n", "");
            System.out.println(tmp);
            String encoded =
                "c2t6amRmaCBzYWtoZnMgZ2ZnYSBza3lnZiBha2RoeWZnYWV5dCB5dWRmZ3YgamtkaGdmamhkZ2U3dDV5Njg0N3QgbGVrc2poZ28geXQ2N2J3NGlldXJoZ2k0OD"
                    + "cyNjQ4NzV0dWpocmVnaXV3NGU1Njg3NDY3ODQ=";
            System.out.println(new String(Base64.getMimeDecoder().decode(encoded)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
