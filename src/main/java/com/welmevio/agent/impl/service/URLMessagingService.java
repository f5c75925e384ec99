/*
 * Forwards reader messages and events to one configured HTTP endpoint, either as a POST of the
 * serialized message or, with sendOnlyEPC, as one GET per accepted EPC with the EPC appended to
 * the URL path. Messages arrive through processMessage, processMessageSynchronous or notify, which
 * turns events into messages and filters them by event and message type. When a payload script is
 * configured, BeanShell builds the body from per-tag data. If enqueueMilliseconds is also
 * positive, tags go into a shared concurrent queue instead, and the URLDispatcher thread drains
 * it, posting one batch with retries and counting errors by kind. onInit or fromXMap must run
 * before any send, since they build the URL and start the dispatcher; a cron callback logs the
 * send statistics gathered along the way.
 */
package com.welmevio.agent.impl.service;

import bsh.EvalError;
import bsh.Interpreter;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.math.MeasureStats;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.message.SynchronousMessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.NetworkInfo;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapDumpException;

/**
 * Acts at once as an asynchronous and a synchronous message service, as an event listener fed
 * through notify, and as a cron callback used only to log statistics.
 */
public class URLMessagingService
        extends AbstractService
        implements SynchronousMessageService,
        MessageService,
        EventListener,
        CronCallback {

    /**
     * Read once, when the class loads, from the global configuration; every byte written to a
     * request body in sendMessage is encoded with it.
     */
    private final static String CHARSET = ConfigurationHelper.getGlobal().getString("com.welmevio.advannetlib.Charset", "UTF-8");

    protected String host;
    protected String context;
    protected String servletName;
    protected int port;
    protected String protocol;
    /**
     * When true, processMessage sends GET requests per EPC instead of a POST, and
     * processMessageSynchronous returns the message unchanged.
     */
    protected boolean sendOnlyEPC;
    /**
     * Built by buildURL from protocol, host, port, context and servletName; both requestPost
     * variants and getURLWithEPC dereference it, so onInit or fromXMap must have run first.
     */
    protected URL url;
    protected boolean enableLogger;
    /**
     * The DataLogger service, looked up lazily by initLogger; handleEx and handleSocketEx hand it
     * each message that failed to send while enableLogger is true.
     */
    protected MessageService logger;
    /**
     * A null or empty list disables filtering, so requestGet accepts every EPC.
     */
    protected List<Pattern> regexpFilterList;
    /**
     * Connect timeout in milliseconds for every connection this class opens.
     */
    protected int timeout;
    /**
     * Read timeout in milliseconds for every connection this class opens.
     */
    protected int readTimeout;
    /**
     * When true, sendMessage writes a name/version line and a Content-Length line before the body.
     */
    protected boolean header;
    /**
     * Filled by EventUtil.parseSendableEvents during onInit; notify consults it to decide whether
     * an event is converted to messages at all.
     */
    private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
    /**
     * Message types, or event types of event messages, that notify drops before sending.
     */
    private Set<String> blockedMessageTypes = new HashSet<String>();
    private boolean sendEmptyMessages;
    private int emptyMessagesPeriod;
    /**
     * Time in milliseconds of the last inventory that passed the empty-message checks; -1 means
     * none has passed yet, which lets the first empty inventory through.
     */
    private long lastEmptyMessage = -1;
    private String contentType;
    /**
     * Holds one measure per processQueued call, its duration in milliseconds; callback reports its
     * count, min, max and average.
     */
    private MeasureStats sendStats = MeasureStats.getStats();
    private CronHandler cronHandler;
    /**
     * A positive value turns on queuing through the dispatcher thread, and it is also that
     * thread's sleep step while the queue is empty.
     */
    private int enqueueMilliseconds;
    /**
     * Total attempts per batch, not extra attempts: with 3, processQueued is tried at most three
     * times.
     */
    private int queueRetries;
    /**
     * Raised only by the dispatcher, by the batch size, after a successful processQueued.
     */
    private long totalEpcs = 0;
    /**
     * BeanShell source evaluated by getPayload; the script is expected to assign a String to the
     * variable "payload".
     */
    private String payload;
    /**
     * A single interpreter reused for every evaluation, so variables set by one run stay defined
     * until the next run overwrites them.
     */
    private Interpreter beanshell = new Interpreter();
    private boolean useBeanShell = false;
    /**
     * Filled by addToQueue on the calling threads and drained by the dispatcher thread, hence the
     * concurrent queue.
     */
    private Queue<TagDataHolder> queue = new ConcurrentLinkedQueue<TagDataHolder>();
    /**
     * Set when the dispatcher thread starts; callback divides busy time by the time elapsed since
     * then.
     */
    private long startTime;
    /**
     * Sum of milliseconds spent inside processQueued, the numerator of the work-load percentage.
     */
    private long totalProcessed = 0;
    /**
     * Counts of failed batch sends, keyed by exception class name plus "::" plus message;
     * getTotalErrors sums them.
     */
    private Map<String, Long> errors = new ConcurrentHashMap<String, Long>();
    /**
     * Created at most once by onInit or fromXMap, and only when enqueueMilliseconds is positive.
     */
    private URLDispatcher dispatcher;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // remote host
        this.protocol = ch.getString("server.protocol", "http");
        this.host = ch.getString("server.host", "localhost");
        this.context = ch.getString("server.context", "echo");
        this.servletName = ch.getString("server.servletName");

        this.contentType = ch.getString("contentType", "application/xml");
        this.queueRetries = ch.getInt("queueRetries", 3);
        this.enqueueMilliseconds = ch.getInt("enqueueMilliseconds", 0);
        // The null check keeps a repeated init from starting a second thread; the thread starts
        // before the payload is read, but it only sleeps until something is queued.
        if (enqueueMilliseconds > 0 && dispatcher == null) {
            dispatcher = new URLDispatcher();
            dispatcher.start();
        }
        this.port = ch.getInt("server.host.port", 80);
        this.sendOnlyEPC = ch.getBoolean("sendOnlyEPC", false);
        this.header = ch.getBoolean("header", false);

        //regular expressions filters allow and discards
        String epcRegex = ch.getString("regExpFilter");
        // Whether the result is null or empty when no filter is configured, requestGet treats both
        // as "accept all".
        regexpFilterList = RegexpUtil.parseRegExp(epcRegex);

        // Data logger
        this.enableLogger = ch.getBoolean("enableLogger", false);

        // Timeout setting. Default value: 2000 ms
        this.timeout = ch.getInt("timeout", 2000);
        this.readTimeout = ch.getInt("readTimeout", 2000);

        this.sendEmptyMessages = ch.getBoolean("sendEmptyMessages", false);
        this.emptyMessagesPeriod = ch.getInt("emptyMessagesPeriod", 60000);

        // event types to send and message types to block
        EventUtil.parseSendableEvents(ch, eventTypes);
        // Replaces the whole set, so types blocked by an earlier init do not remain blocked.
        blockedMessageTypes = EventUtil.parseBlockedEvents(ch);

        try {
            // Building the URL here makes a bad protocol, host, port or path combination fail
            // initialisation instead of the first send.
            buildURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException("", e);
        }

        // Only a non-empty payload turns script mode on; see initPayload.
        initPayload(ch.getString("payload"));

        String cronSpec = ch.getString("cronSpec", "0,10,20,30,40,50 * * * *");
        // The handler is kept so a repeated init does not register a second cron specification.
        if (!ObjectHelper.isVoid(cronSpec) && cronHandler == null) {
            cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
        }
    }

    /**
     * A null or empty payload leaves both payload and useBeanShell as they were. Otherwise the
     * script can read the variable "mac", set from NetworkInfo.getMacAddress(), and a failure here
     * aborts initialisation with a RuntimeException.
     */
    private void initPayload(String payload) {
        if (!ObjectHelper.isVoid(payload)) {
            this.payload = payload;
            try {
                beanshell.set("mac", NetworkInfo.getMacAddress());
                useBeanShell = true;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Forwards the message to the configured URL and returns the response
     * from the server.
     *
     * @param message The message to be forwarded.
     * @return a Message containing the response from the server.
     */
    @Override
    public Message processMessageSynchronous(Message message) {
        // Called first so a failed send can already be forwarded to the data logger.
        initLogger();
        if (debug) {
            
        }
        if (silent) {
            // In silent mode nothing is sent and the caller gets an error message instead.
            return MessageUtil.prepareErrorMessage("SILENT_MODE_ACTIVE");
        }
        if (sendOnlyEPC) {
            // can't do a process synch with an http get
            LogUtil.logWithFrequency("URL_SYNCH" + message.getType(), 200, log, "Synch operation not supported: " + message.getType(), 3);
            // A GET carries no body to answer with, so the original message is returned as the
            // response.
            return message;
        }
        return send(message);
    }

    protected void initLogger() {
        if (enableLogger && logger == null) {
            // Looked up once; after a failed lookup enableLogger is cleared, so the lookup is not
            // repeated and the error handlers never call a null logger.
            logger = (MessageService) ServiceManager.getGlobal().getService("DataLogger");
            if (logger == null) {
                log.error("Data logger cannot be instantiated... Logger facilities disabled.");
                enableLogger = false;
            }
        }
    }

    /**
     * @param message The message to be forwarded.
     */
    @Override
    public void processMessage(Message message) {
        initLogger();
        
        // Empty inventories are sent only when sendEmptyMessages is on, and then at most once per
        // emptyMessagesPeriod. Example with the 60000 ms default: an inventory sent at t=0, an
        // empty one at t=30000 is dropped, and an empty one at t=61000 is sent.
        if (message instanceof InventoryMessage) {
            InventoryMessage im = (InventoryMessage) message;
            int size = im.getInventory().getItems().size();
            if (size == 0 && !sendEmptyMessages) {
                return;
            } else if (size == 0 && lastEmptyMessage > 0 && (System.currentTimeMillis() - lastEmptyMessage) < emptyMessagesPeriod) {
                return;
            }
            // Updated for every inventory that passes, empty or not, so the period counts from the
            // last inventory sent of either kind.
            lastEmptyMessage = System.currentTimeMillis();
        }
        if (sendEmptyMessages) {
            
        }
        try {
            if (sendOnlyEPC) {
                requestGet(message);
            } else {
                // The response body is not needed here; the stream is closed to end the request.
                // It is null when the tags were only queued.
                InputStream in = requestPost(message);
                if (in != null) {
                    in.close();
                }
            }
        } catch (SocketException e) {
            // SocketException is a subclass of IOException, so it must be caught before the
            // general handler to get its connection-specific log line.
            handleSocketEx(e, message);
        } catch (Exception e) {
            handleEx(e, message);
        }
    }

    /**
     * Run on the dispatcher thread. It times the script evaluation and the POST together, and lets
     * every exception propagate so the dispatcher can count it and retry.
     */
    public void processQueued(Map<String, TagDataHolder> m) throws EvalError, XMapDumpException, IOException {
        long l = System.currentTimeMillis();
        requestPost(getPayload(m));
        l = System.currentTimeMillis() - l;
        sendStats.addMeasure(l);
        totalProcessed += l;
    }

    /**
     * Forwards the message to the configured URL and reads the response.
     * This method is called from processMessageSynchronous.
     *
     * @param message The message to be forwarded.
     * @return The Message built by MessageUtil from the data received from the
     * server, or an error message if sending or reading fails.
     */
    protected Message send(Message message) {
        // Reads the whole response in 8192-byte chunks into memory. A null stream means the tags
        // were queued, and the original message is returned. Any failure is logged, handed to the
        // data logger, and turned into an error message built from the exception.
        boolean error = false;
        Exception ex = null;
        byte[] tmp = new byte[8192];
        StringBuffer retValStr = new StringBuffer();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try {
            InputStream instream = requestPost(message);
            if (instream == null) {
                return message;
            }

            int n;
            while ((n = instream.read(tmp)) != -1) {
                received.write(tmp, 0, n);
            }
            instream.close();
        } catch (SocketException e) {
            error = true;
            ex = e;
            handleSocketEx(e, message);
        } catch (Exception e) {
            error = true;
            ex = e;
            handleEx(e, message);
        }
        if (debug) {
            log.debug("incoming data source message: " + new String(received.toByteArray()));
        }
        if (error) {
            return MessageUtil.prepareErrorMessage(ex);
        } else {
            return MessageUtil.prepareMessage(received.toByteArray());
        }
    }

    /**
     * The log key joins host, "IO" and port, shared with handleSocketEx, so both kinds of failure
     * share one rate limit of 60000 passed to LogUtil.
     */
    protected void handleEx(Exception e, Message message) {
        if (LogUtil.shouldLogWithFrequency(host + "IO" + port, 60000)) {
            log.error("processMessage() error: " + e.getMessage(), e);
        }
        if (enableLogger) {
            this.logger.processMessage(message);
        }
    }

    /**
     * Same rate-limit key as handleEx; the message names the host to point at connectivity.
     */
    protected void handleSocketEx(SocketException e, Message message) {
        if (LogUtil.shouldLogWithFrequency(host + "IO" + port, 60000)) {
            log.error("processMessage() error connecting to URL. Is " + host + " available?", e);
            
        }
        if (enableLogger) {
            this.logger.processMessage(message);
        }
    }

    /**
     * Sends one GET request per accepted EPC of an inventory message.
     */
    protected void requestGet(Message message)
            throws IOException {
        if (message instanceof InventoryMessage) {
            Inventory inv = ((InventoryMessage) message).getInventory();
            for (ReadEvent re : inv.getItems().values()) {
                // Example: with no filter list every EPC passes; with a list, only EPCs that
                // TagUtil.acceptsEPC matches are sent and the rest are logged in debug mode.
                if (regexpFilterList == null || regexpFilterList.size() <= 0
                        || TagUtil.acceptsEPC(re.getEPC(), regexpFilterList)) {
                    // Example: a URL file of "/echo" and EPC "ABC" give the path "/echo/ABC".
                    URL localURL = getURLWithEPC(re.getEPC());
                    if (debug) {
                        log.info("sending: " + localURL.toString());
                    }
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) localURL.openConnection();
                        conn.setConnectTimeout(timeout);
                        conn.setReadTimeout(readTimeout);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("GET");
                        conn.connect();
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        isr.close();
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                            conn = null;
                        }
                    }
                } else if (debug) {
                    log.info("discarded tag: " + re.getEPC());
                }
            }
        } else if (LogUtil.shouldLogWithFrequency("URL_" + message.getType(), 60000)) {
            log.warn("Unsupported message type: " + message.getType());
        }
    }

    /**
     * Posts the message to the configured URL. When a payload script and a
     * queue delay are configured, the tags are queued instead and null is
     * returned.
     */
    protected synchronized InputStream requestPost(Message message)
            throws IOException, XMapDumpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            String s = "";

            // With a script and a positive enqueue delay the tags are only queued; the dispatcher
            // builds and sends the body later.
            if (useBeanShell && enqueueMilliseconds > 0) {
                addToQueue(message);
                return null;
            } else if (useBeanShell) {
                try {
                    s = getPayload(message);
                } catch (EvalError e) {
                    if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "PLErr", 3600000)) {
                        log.error("Payload process error", e);
                    }
                    // If the script fails, the exception text becomes the body; the error is
                    // logged at most once per 3600000-interval key.
                    s = e.getMessage();
                }
            } else if (message != null) {
                // Without a script, the body is MessageUtil's text form of the message; a null
                // message leaves the body empty.
                s = MessageUtil.toString(message, true);
            }

            if (!ObjectHelper.isVoid(contentType)) {
                conn.setRequestProperty("Content-Type", contentType);
                conn.setRequestProperty("Content-Length", "" + s.length());
            }
            conn.connect();

            if (verbose) {
                log.info("outgoing data source message: " + s);
            }
            BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
            // In script mode the already built string is written; otherwise the message is
            // serialized again inside sendMessage.
            if (useBeanShell) {
                sendMessage(s, bos);
            } else {
                sendMessage(message, bos);
            }
            bos.flush();
            bos.close();
            if (verbose) {
                log.info("Headers received: " + conn.getHeaderFields());
            }
            // For HttpURLConnection the null key gives the status line, such as "HTTP/1.1 200 OK".
            // Only a null status line is treated as a missing header.
            String header = conn.getHeaderField(null);
            if (header == null) {
                throw new IOException("Unable to detect header");
            }
            // The status counts as success when the line contains "200". Otherwise the error body
            // is logged and an IOException is thrown; in verbose mode the success body is logged
            // too.
            if (verbose || !header.contains("200")) {
                try {
                    String ss = FileUtil.inputStreamToString(header.contains("200") ? conn.getInputStream() : conn.getErrorStream());
                    log.info("Content received: " + ss);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!header.contains("200")) {
                    throw new IOException("Invalid header status: " + header);
                }
            }
            InputStream in = conn.getInputStream();
            // Clearing conn keeps the finally block from disconnecting, so the returned stream
            // stays readable; the caller owns it and must close it.
            conn = null;
            return in;
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
    }

    /**
     * Queues one holder per EPC, built from the first read event of that EPC. The same EPC queued
     * by several messages appears several times in the queue. Non-inventory messages are only
     * warned about, at most once per 3600000-interval key.
     */
    private void addToQueue(Message message) {
        if (!(message instanceof InventoryMessage)) {
            if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "PLC", 3600000)) {
                log.warn("Invalid message type: " + message.getType());
            }
        } else {
            Inventory inv = ((InventoryMessage) message).getInventory();
            if (inv != null) {
                for (String epc : inv.getItems().keySet()) {
                    // Unboxing to long means a read event without a time stamp throws
                    // NullPointerException here.
                    long ts = (Long) inv.getItems().get(epc).getFirst().getDataForId(TagDataValueId.TIME_STAMP);
                    queue.add(new TagDataHolder(epc,
                            (String) inv.getItems().get(epc).getFirst().getDataForId(TagDataValueId.TID),
                            (Integer) inv.getItems().get(epc).getFirst().getDataForId(TagDataValueId.ANTENNA_PORT), ts));
                }
            }
        }
    }

    /**
     * Used by processQueued for the batch body. It applies the same "200" status check as the
     * message variant, and payload must not be null because its length is read for Content-Length.
     */
    protected InputStream requestPost(String payload)
            throws IOException, XMapDumpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");

            if (!ObjectHelper.isVoid(contentType)) {
                conn.setRequestProperty("Content-Type", contentType);
                conn.setRequestProperty("Content-Length", "" + payload.length());
            }
            conn.connect();

            if (verbose) {
                log.info("outgoing data source message: " + payload);
            }
            BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
            sendMessage(payload, bos);
            bos.flush();
            bos.close();
            if (debug) {
                log.info("Sent message[" + payload.length() + " bytes] to: " + url.toString());
            }
            if (verbose) {
                log.info("Headers received: " + conn.getHeaderFields());
            }
            String header = conn.getHeaderField(null);
            if (header == null) {
                throw new IOException("Unable to detect header");
            }
            if (verbose || !header.contains("200")) {
                try {
                    String ss = FileUtil.inputStreamToString(header.contains("200") ? conn.getInputStream() : conn.getErrorStream());
                    log.info("Content received: " + ss);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!header.contains("200")) {
                    throw new IOException("Invalid header status: " + header);
                }
            }
            return conn.getInputStream();
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
    }

    /**
     * Returns null for non-inventory messages. For an inventory it builds an EPC-to-holder map
     * from each EPC's first read event and runs the script over it; a null inventory still runs
     * the script, with an empty map.
     */
    private String getPayload(Message message) throws EvalError {
        if (!(message instanceof InventoryMessage)) {
            if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "PLC", 3600000)) {
                log.warn("Invalid message type: " + message.getType());
            }
            return null;
        } else {
            Map<String, TagDataHolder> m = new HashMap<String, TagDataHolder>();
            Inventory inv = ((InventoryMessage) message).getInventory();
            if (inv != null) {
                for (String epc : inv.getItems().keySet()) {
                    m.put(epc, new TagDataHolder(epc,
                            (String) inv.getItems().get(epc).getFirst().getDataForId(TagDataValueId.TID),
                            (Integer) inv.getItems().get(epc).getFirst().getDataForId(TagDataValueId.ANTENNA_PORT),
                            (Long) inv.getItems().get(epc).getFirst().getDataForId(TagDataValueId.TIME_STAMP)));
                }
            }
            return getPayload(m);
        }
    }

    // Runs the payload script with the tags and returns the "payload" variable it sets
    private String getPayload(Map<String, TagDataHolder> m) throws EvalError {
        // The script sees "date" as the current time in milliseconds, "json" reset to an empty
        // string, "tags" as the EPC-keyed map, and "tagIterator" over its keys.
        beanshell.set("date", new Date().getTime());
        beanshell.set("json", "");
        beanshell.set("tags", m);
        beanshell.set("tagIterator", m.keySet().iterator());
        beanshell.eval(payload);
        // A value that is not a String makes this cast throw ClassCastException.
        return (String) beanshell.get("payload");
    }

    /**
     * A null message produces an empty body, which sendMessage still ends with a newline.
     */
    private void sendMessage(Message m, OutputStream out) throws IOException, XMapDumpException {
        String msg = "";
        if (m != null) {
            msg = MessageUtil.toString(m, true);
        }
        sendMessage(msg, out);
    }

    /**
     * Example: header on and msg "abc" writes a name/version line, a newline, "Content-Length:3",
     * a newline, "abc" and a final newline. The length is msg.length(), a character count.
     */
    private void sendMessage(String msg, OutputStream out) throws IOException, XMapDumpException {
        if (verbose) {
            log.info(msg);
        }
        if (header) {
            out.write("ADVANNET".getBytes(CHARSET));
            out.write("/".getBytes(CHARSET));
            out.write("1.0".getBytes(CHARSET));
            out.write(StringUtil.NEW_LINE.getBytes(CHARSET));
            out.write("Content-Length:".getBytes(CHARSET));
            out.write((msg.length() + "").getBytes(CHARSET));
            out.write(StringUtil.NEW_LINE.getBytes(CHARSET));
        }
        out.write(msg.getBytes(CHARSET));
        out.write(StringUtil.NEW_LINE.getBytes(CHARSET));
        out.flush();

    }

    protected void buildURL()
            throws MalformedURLException {
        String file = context.startsWith("/") ? context : "/" + context;
        if (servletName != null) {
            file += "/" + servletName;
        }
        this.url = new URL(protocol, host, port, file);
    }

    // Configured URL with the EPC appended as the last path segment
    protected URL getURLWithEPC(String epc)
            throws MalformedURLException {
        String file = url.getFile();
        // The slash is added only when missing, so "/echo/" and "/echo" both become "/echo/"
        // before the EPC.
        if (!file.endsWith("/")) {
            file += "/";
        }
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), file + epc);
    }

    /**
     * Writes the connection, timeout, queuing and payload settings under the same keys onInit
     * reads.
     */
    @Override
    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setString(m, "server.protocol", protocol);
        XMLMarshallableUtil.setString(m, "server.host", host);
        XMLMarshallableUtil.setString(m, "server.context", context);
        XMLMarshallableUtil.setInt(m, "server.host.port", port);
        XMLMarshallableUtil.setBoolean(m, "sendOnlyEPC", sendOnlyEPC);
        XMLMarshallableUtil.setBoolean(m, "enableLogger", enableLogger);
        XMLMarshallableUtil.setString(m, "contentType", contentType);
        XMLMarshallableUtil.setString(m, "payload", payload);
        XMLMarshallableUtil.setInt(m, "enqueueMilliseconds", enqueueMilliseconds);
        XMLMarshallableUtil.setInt(m, "queueRetries", queueRetries);
        XMLMarshallableUtil.setInt(m, "timeout", timeout);
        XMLMarshallableUtil.setInt(m, "readTimeout", readTimeout);
        return m;
    }

    /**
     * Unlike onInit, enqueueMilliseconds defaults to 10000 here, so a map without that key starts
     * the dispatcher.
     */
    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        this.protocol = XMLMarshallableUtil.getString(m, "server.protocol");
        this.host = XMLMarshallableUtil.getString(m, "server.host");
        this.context = XMLMarshallableUtil.getString(m, "server.context");
        this.sendOnlyEPC = XMLMarshallableUtil.getBoolean(m, "sendOnlyEPC", false);
        this.enableLogger = XMLMarshallableUtil.getBoolean(m, "enableLogger", false);
        this.contentType = XMLMarshallableUtil.getString(m, "contentType");
        this.timeout = XMLMarshallableUtil.getInt(m, "timeout", 2000);
        this.readTimeout = XMLMarshallableUtil.getInt(m, "readTimeout", 2000);
        this.enqueueMilliseconds = XMLMarshallableUtil.getInt(m, "enqueueMilliseconds", 10000);
        this.queueRetries = XMLMarshallableUtil.getInt(m, "queueRetries", 3);
        if (enqueueMilliseconds > 0 && dispatcher == null) {
            dispatcher = new URLDispatcher();
            dispatcher.start();
        }
        this.host = XMLMarshallableUtil.getString(m, "server.host");
        // A missing or unparsable port falls back to 80.
        if (m.containsKey("server.host.port")) {
            try {
                this.port = XMLMarshallableUtil.getInt(m, "server.host.port");
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.port = 80;
            }
        } else {
            this.port = 80;
        }
        
        try {
            // The URL is rebuilt because the protocol, host, context and port may all have
            // changed.
            buildURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException("", e);
        }
        // The payload is reinitialised only when its key is present; otherwise the earlier script
        // and script mode stay in effect.
        if (m.containsKey("payload")) {
            initPayload(XMLMarshallableUtil.getString(m, "payload"));
        }
    }

    /**
     * Only event types admitted by eventTypes are converted. Each resulting message is skipped if
     * blocked, stamped with the status ID or device ID where its type allows, and sent through
     * processMessage. A MessageException from the conversion is logged and nothing from that event
     * is sent.
     */
    public void notify(EventBase event) {
        if (!(event instanceof AdvanNetEvent)) {
            log.warn("Unsupported event type: " + event);
            return;
        }
        AdvanNetEvent de = (AdvanNetEvent) event;
        if (EventUtil.isSendable(de, eventTypes)) {
            try {
                List<Message> l = AdvanNetEventUtil.getMessages(de);
                for (Message m : l) {
                    if (isBlocked(m)) {
                        continue;
                    }
                    if (m instanceof AdvanNetMessage) {
                        ((AdvanNetMessage) m).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
                    }
                    if (m instanceof DeviceMessage && de instanceof DeviceEvent) {
                        DeviceMessage dm = (DeviceMessage) m;
                        dm.setDeviceId(((DeviceEvent) de).getDeviceId());
                    }
                    processMessage(m);
                }
            } catch (MessageException e) {
                log.error("Error sending event to", e);
            }
        }
    }

    // A message is blocked by its own type or, for event messages, by the event type
    private boolean isBlocked(Message m) {
        String type = m.getType();
        if (blockedMessageTypes.contains(type)) {
            return true;
        }
        
        if (m instanceof EventMessage) {
            // An event message is checked a second time, under the string form of its event's
            // type.
            type = ((EventMessage)m).getEvent().getType().toString();
        }
        return blockedMessageTypes.contains(type);
    }

    /**
     * An interrupt during the empty-queue sleep ends the thread at once. If it arrives while a
     * batch is being sent, the loop sees the flag at its next check.
     */
    @Override
    public void stop() {
        super.stop();
        
        if (dispatcher != null) {
            dispatcher.shutdown = true;
            dispatcher.interrupt();
        }
    }

    /**
     * Example of the work-load figure: 3000 ms spent in processQueued over 60000 ms since
     * startTime gives (3000 / 60000) * 100 = 5 %.
     */
    public boolean callback(CronHandler handler) {
        log.info("[STATS] Sent inventories: " + ((int) sendStats.getSamples()) + ", Min " + sendStats.getMin() + " ms, Max "
                + sendStats.getMax() + " ms, Avg: " + MathUtil.roundTwoDecimals(sendStats.getAvg()) + " ms. Total epcs sent: "
                + totalEpcs + ". IO errors: " + getTotalErrors() + ". Work load: "
                + MathUtil.roundTwoDecimals((((float) totalProcessed) / (System.currentTimeMillis() - startTime)) * 100) + " %. Total queued objects: " + queue.size());

        return true;
    }

    /**
     * Sums the per-kind error counts into one total for the statistics line.
     */
    private long getTotalErrors() {
        long t = 0;
        for (long l : errors.values()) {
            t += l;
        }
        return t;
    }

    /**
     * Polls the queue, merges everything queued into one batch and posts it with up to
     * queueRetries attempts. Once the attempts run out the batch is dropped, not put back in the
     * queue.
     */
    private class URLDispatcher extends Thread {

        private boolean shutdown = false;

        public URLDispatcher() {
            super("AdvanNet.URLDispatcher");
        }

        @Override
        public void run() {
            EventBase event = null;
            boolean exit = false;
            // Written from this thread and read by callback on the cron thread.
            startTime = System.currentTimeMillis();
            try {
            while (!shutdown) {
                // should be a wait for notify
                while (URLMessagingService.this.queue.isEmpty()) {
                    try {
                        Thread.sleep(enqueueMilliseconds);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Checked after waking so a stop requested during the sleep does not start another
                // send.
                if (shutdown) {
                    return;
                }
                try {
                    TagDataHolder holder = null;
                    Map<String, TagDataHolder> m = new HashMap<String, TagDataHolder>();
                    // Keyed by EPC, so duplicates collapse to the last polled holder. Example:
                    // queue A(t1), B, A(t2) gives {A: t2, B}.
                    while ((holder = queue.poll()) != null) {
                        m.put(holder.getEPC(), holder);
                    }
                    if (m.size() > 0) {
                        // Example: with queueRetries 3, "retries-- > 0" passes for 3, 2 and 1, so
                        // there are at most three attempts; a value of 0 or less sends nothing.
                        int retries = queueRetries;
                        while (retries-- > 0) {
                            try {
                                processQueued(m);
                                totalEpcs += m.size();
                                break;
                            } catch (IOException e) {
                                // IOExceptions are counted per class name and message; any other
                                // exception is only logged, and both kinds go on to the next
                                // attempt.
                                String key = e.getClass().getName() + "::" + e.getMessage();
                                Long l = errors.get(key);
                                if (l == null) {
                                    errors.put(key, 1L);
                                } else {
                                    errors.put(key, 1L + l);
                                }
                                // Reported at most once per error kind per 3 * 60000 interval key,
                                // both to the log and as a communication-problem message added to
                                // the status.
                                if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + key, 3 * 60000)) {
                                    String msg = "Error sending data to: " + url.toString() + ". Error["
                                            + e.getClass().getName() + "]: " + e.getMessage()
                                            + ". Not all errors will be reported. Errors found since start time: "
                                            + errors;

                                    log.error("", e);
                                    AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
                                            AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM, (String) null, msg, null), true, 0L);
                                }
                            } catch (Exception e) {
                                log.error("", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("DefaultEventManagement.EventDispatcher() error dispatching event : "
                            + event, e);
                }
                if (exit) {
                    return;
                }
            }
            } catch (OutOfMemoryError e) {
                log.error(e.getMessage(), e);
                System.exit(45);
            }
        }
    }

    /**
     * Per-tag data taken from the first read event of an EPC; the scripts reach these objects
     * through the "tags" map. Because antenna and timestamp are primitive parameters, call sites
     * that unbox a missing antenna port or time stamp throw NullPointerException.
     */
    public static class TagDataHolder {

        String epc;
        String tid;
        long ts;
        private int antenna;

        public TagDataHolder(String epc, String tid, int antenna, long ts) {
            this.epc = epc;
            this.tid = tid;
            this.ts = ts;
            this.antenna = antenna;
        }

        public String getEPC() {
            return this.epc;
        }

        public String getTID() {
            return this.tid;
        }

        /**
         * Returns the raw time stamp in milliseconds, not a Date object.
         */
        public long getDate() {
            return this.ts;
        }

        public int getAntenna() {
            return this.antenna;
        }
    }

    /**
     * The dispatcher thread is stopped by stop(), not here.
     */
    public void shutdown() {
    }
}
