/*
 * Forwards RFID tag reads and EPC-carrying device events into a SQL database over JDBC. A JSON
 * config lists entries, each pairing an event name ("TAG_READ" or an event type string) with a
 * query and an ordered list of ctx_ parameters; prepareConfigs turns each entry into a
 * PreparedStatement plus one binder per parameter. Producers (process for tag batches, notify for
 * events) push holders into two bounded multi-producer queues, dropping the oldest when full, then
 * wake the SQLDispatcher thread. That thread drains up to 256 items per queue each round, binds
 * and batches them, executes the batches and records metrics. On failure it closes statements and
 * the connection, requeues drained items and schedules a reconnect that re-prepares statements and
 * starts a new dispatcher; fromXMap must load the config and open the connection before statements
 * can be prepared.
 */
package com.welmevio.agent.impl.service;

import static com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM;
import static com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM;
import static com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.EPCEvent;
import com.welmevio.spec.event.MultiEPCEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBatchProcessor;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.GS1Util;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.collections.Z0ByteLongValueExpireCache;
import com.welmevio.util.hashing.HashUtil;
import com.welmevio.util.net.NetworkUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.ValueCache;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.agrona.BitUtil;
import org.jctools.queues.MpmcArrayQueue;

/**
 * Tag batches arrive through process, events through notify, and the cron callback logs
 * statistics; processMessage takes no data.
 */
public class SQLService extends AbstractService
		implements MessageService, EventListener, CronCallback, TagDataXBatchProcessor {

	protected static final ClassLog log = ClassLogFactory.getLog("[SQL_SERVICE]");
	/**
	 * Rounded up to a power of two, e.g. a configured 3000 becomes 4096, while the default 2048
	 * stays 2048.
	 */
	private final static int DEF_EVENT_QUEUE_MAX = BitUtil.findNextPositivePowerOfTwo(
			ConfigurationHelper.getGlobal().getIntX("com.welmevio.SQLService.MaxQueueSize", "com.welmevio.SQLService.MaxQueueSize", 2048));
	/**
	 * Delay before the first reconnect attempt after the dispatcher fails; later attempts are two
	 * minutes apart.
	 */
	private final static int ERROR_SLEEP_TIME_SECS = ConfigurationHelper.getGlobal().getIntX(
			"com.welmevio.SQLService.ErrorSleepTimeSecs", "com.welmevio.SQLService.ErrorSleepTimeSecs", 30);
	/**
	 * Passed unchanged to GS1Util.getURI when a decoded read gets its URI.
	 */
	private static boolean TEMERA_HACK =
			ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.gs1.TEMERA_HACK", "com.welmevio.gs1.TEMERA_HACK", false);
	/**
	 * Default duplicate-suppression window; a value of 0 or less turns suppression off in
	 * addToQueue.
	 */
	private final static int MAX_TAGTTL_SECS =
			ConfigurationHelper.getGlobal().getIntX("com.welmevio.SQLService.MaxTagTTLSecs", "com.welmevio.SQLService.MaxTagTTLSecs", 30);
	/**
	 * Size passed to each duplicate cache created in fromXMap.
	 */
	private final static int DEF_TAGCACHE_SIZE = ConfigurationHelper.getGlobal().getIntX("com.welmevio.SQLService.DefTagCacheSize",
			"com.welmevio.SQLService.DefTagCacheSize", 1024);

	/**
	 * Placeholder names accepted in "params" lists and native queries. Read entries accept tid,
	 * antenna, mux, rssi, utc and time values but not subtype, while event entries accept subtype
	 * but none of those read-only values.
	 */
	private final static String CTX_ = "ctx_";
	private final static String CTX_DEVID = CTX_+"devid";
	private final static String CTX_DEVIP = CTX_+"devip";
	private final static String CTX_DEVMAC = CTX_+"devmac";
	private final static String CTX_EPC = CTX_+"epc";
	private final static String CTX_SKU = CTX_+"sku";
	private final static String CTX_SERIAL = CTX_+"serial";
	private final static String CTX_TYPE = CTX_+"type";
	private final static String CTX_SUBTYPE = CTX_+"subtype";
	private final static String CTX_URI = CTX_+"uri";
	private final static String CTX_TID = CTX_+"tid";
	private final static String CTX_ANTENNA = CTX_+"antenna";
	private final static String CTX_MUX1 = CTX_+"mux1";
	private final static String CTX_MUX2 = CTX_+"mux2";
	private final static String CTX_RSSI = CTX_+"rssi";
	private final static String CTX_UTC = CTX_+"utc";
	private final static String CTX_TIME = CTX_+"time";
	private final static String CTX_UTC_FORMATTED = CTX_+"utc_formatted";
	private final static String CTX_TIME_FORMATTED = CTX_+"time_formatted";

	/**
	 * Compared against the lower-cased query text, so any query containing these letters anywhere,
	 * including inside a column name, is skipped unless allowDeletes is set.
	 */
	private final static String DELETE = "delete";
	
	/**
	 * True only while onInit runs; openConnection, loadJSONConfig and prepareConfigs then log
	 * errors without posting AdvanNet status messages.
	 */
	private boolean loading;
	/**
	 * Filled by EventUtil.parseSendableEvents and consulted by EventUtil.isSendable in notify.
	 */
	private Map<Class, Collection<String>> eventTypes = new HashMap<>();
	private Set<String> blockedMessageTypes = new HashSet<>();

	private String connectionString;
	private String sqlQuery;
	private String driverClass;
	private boolean allowDeletes;

	private int tagTTLSecs;
	private int eventMaxSize;

	private Metric sendTime;
	private Metric sentEvents;
	private Metric sentEpcs;
	
	private String jsonConfig;
	private List<Map<?,?>> config;

	/**
	 * Keys are EPC bytes followed by three position bytes; the stored value is always 0, so only
	 * the presence of a key matters.
	 */
	private ValueCache<byte[], Long> cache;
	private SQLDispatcher dispatcher;

	/**
	 * Tag reads waiting for the dispatcher; capacity comes from eventMaxSize.
	 */
	private Queue<URLMessagingServiceX.TagDataHolder> queue;
	/**
	 * EPC event holders waiting for the dispatcher, one per EPC.
	 */
	private Queue<URLMessagingServiceX.EventHolder> eventQueue;

	/**
	 * Shared by the service and the dispatcher thread; null whenever no connection is open, and
	 * notify drops events while it is null.
	 */
	private Connection conn = null;
	protected boolean convertGTIN13toGTIN14;

	/**
	 * Set by loadJSONConfig and prepareConfigs. While it is true the dispatcher waits and start
	 * returns early.
	 */
	private boolean configError;
	private List<Exception> errors = new ArrayList<>();
	/**
	 * Hash of the last JSON text that parsed and validated; an identical text is not parsed again.
	 */
	private long jsonConfigHash;

	/**
	 * Reads settings and creates the queues, but neither loads the JSON config nor opens a
	 * connection; fromXMap and start do that.
	 */
	@Override
	public void onInit() {
		// The finally block resets the flag even when initialisation throws, so later failures
		// still post status messages.
		loading = true;
		try {
			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();
	
			connectionString = ch.getString("connectionString");
			allowDeletes = ch.getBoolean("allowDeletes", false);
			sqlQuery = ch.getString("sqlquery");
			enabled = ch.getBoolean("enabled", false);
			eventMaxSize = ch.getInt("eventMaxSize", DEF_EVENT_QUEUE_MAX);
			tagTTLSecs = ch.getInt("tagTTLSecs", MAX_TAGTTL_SECS);
			driverClass = ch.getString("driverClass");
	
			EventUtil.parseSendableEvents(ch, eventTypes);
			blockedMessageTypes = EventUtil.parseBlockedEvents(ch);
	
			// Queues are sized from the eventMaxSize just read, so this call must follow the reads
			// above.
			init();
	
			// The default "0 0 * * *" fires at minute 0 of hour 0 in standard cron notation. Any
			// earlier handler is removed first, so statistics are not logged twice.
			cronSpec = ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0 0 * * *");
			if (!ObjectHelper.isVoid(cronSpec)) {
				if (cronHandler != null) {
					CronManager.getGlobal().removeSpecification(cronHandler);
				}
				cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
			}
			log.info("Inited");
		} finally {
			loading = false;
		}
	}

	private void initMetrics() throws SQLException {

		String url = conn.getMetaData().getURL();
		if (url.contains("//")) {
			url = url.split("//")[1];
		} else if (url.contains("@")) {
			url = url.split("@")[1];
		}
		String host = url.split(":")[0];
		// registerOrOpenMetric reuses an existing metric, so reconnecting to the same host keeps
		// accumulating into the same counters.
		this.sendTime = MetricsManager.getGlobal().getManagement()
				.registerOrOpenMetric("/advannet/url/" + host + "/sendTime", Metric.MetricType.Percentile, null,
						true);
		this.sentEpcs = MetricsManager.getGlobal().getManagement()
				.registerOrOpenMetric("/advannet/url/" + host + "/sentEpcs", Metric.MetricType.Counter, null,
						true);
		this.sentEvents = MetricsManager.getGlobal().getManagement()
				.registerOrOpenMetric("/advannet/url/" + host + "/sentEvents", Metric.MetricType.Counter, null,
						true);
	}
	
	/**
	 * Returns true only when the connection is open and the metrics are registered; callers use
	 * the result to decide whether to prepare statements and start the dispatcher.
	 */
	private boolean openConnection() {
		try {
			if (driverClass == null || "".equals(driverClass)) {
				log.warn("DriverClass not defined");
				return false;
			}
			// Loads the driver class so DriverManager can find the driver for the URL.
			Class.forName(driverClass);
			log.warn("Opening SQL Server connection...");
			if (this.connectionString != null) {
				conn = DriverManager.getConnection(this.connectionString);
			} else {
				conn = DriverManager.getConnection("");
			}
			// A probe query for MySQL and Oracle drivers, so a connection that opens but cannot
			// query fails here instead of in the first batch.
			if (driverClass.toLowerCase().contains("mysql") || driverClass.toLowerCase().contains("oracle")) {
				conn.createStatement().executeQuery("SELECT 2 FROM DUAL");
			}
			initMetrics();
			return true;
		} catch (SQLException e) {
			// During onInit the failure is only logged; afterwards it is also posted to the
			// AdvanNet status.
			if (!loading) {
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
						AdvanNetUtil.createMessage(ADVANNET_CONF_PROBLEM, e.getMessage(), e), true, 60000);
			}
			log.error(e.getMessage(), e);
			// Leaves conn null, so notify stops accepting events and the caller sees false.
			conn = null;
		} catch (ClassNotFoundException e) {
			if (!loading) {
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(
						ADVANNET_INTERNAL_ERROR, "Driver class not found, probably the jar with the jdbc driver is not in the /lib/ path", e), true, 60000);
			}
			log.error("Driver class not found, probably the jar with the jdbc driver is not in the /lib/ path");
			log.error(e.getMessage(), e);
		}
		return false;
	}

	private void init() {
		// MpmcArrayQueue allows several producing and consuming threads, and rounds its
		// capacity up to a power of two.
		queue = new MpmcArrayQueue<>(Math.max(eventMaxSize, 2));
		eventQueue = new MpmcArrayQueue<>(Math.max(eventMaxSize, 2));
	}

	/**
	 * Synchronized so that fromXMap, start and the reconnect task cannot race to create two
	 * dispatcher threads.
	 */
	private synchronized void startDispatcher() {
		if (this.enabled) {
			// A Thread cannot be started twice, so a dispatcher whose shutdown flag is set is
			// replaced with a new one.
			if (dispatcher == null || dispatcher.shutdown) {
				dispatcher = new SQLDispatcher();
			}
			// Skips starting a thread that is already running, which would throw
			// IllegalThreadStateException.
			if (!dispatcher.isAlive()) {
				try {
					dispatcher.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			dispatcher.shutdown();
			dispatcher = null;
		}
	}

	/**
	 * Applies a new configuration. It stops the running dispatcher, rebuilds the duplicate cache,
	 * empties both queues, closes the connection and reloads the JSON. When enabled with a valid
	 * config, it then reconnects, prepares statements, restarts the dispatcher and resets the cron
	 * handler.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		this.enabled = XMLMarshallableUtil.getBoolean(m, "enabled", false);
		this.connectionString = XMLMarshallableUtil.getString(m, "connectionString");
		this.sqlQuery = XMLMarshallableUtil.getString(m, "sqlquery");
		this.driverClass = XMLMarshallableUtil.getString(m, "driverClass");
		this.allowDeletes = XMLMarshallableUtil.getBoolean(m, "allowDeletes", false);
		this.eventMaxSize = XMLMarshallableUtil.getInt(m, "eventMaxSize", DEF_EVENT_QUEUE_MAX);
		this.tagTTLSecs = XMLMarshallableUtil.getInt(m, "tagTTLSecs", MAX_TAGTTL_SECS);
		this.jsonConfig = XMLMarshallableUtil.getString(m, "config");
		
		// Polls every 300 ms until the old thread exits, so it cannot touch queues or statements
		// while they are being replaced.
		if (dispatcher != null && dispatcher.isAlive()) {
			dispatcher.shutdown();
			while (dispatcher.isAlive()) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		if (this.enabled) {
			if (tagTTLSecs > 0) {
				// The TTL is passed in nanoseconds, e.g. 30 s becomes 30,000,000,000 ns. When
				// tagTTLSecs is 0 or less, no new cache is built and addToQueue skips
				// deduplication.
				cache = (ValueCache) new Z0ByteLongValueExpireCache(DEF_TAGCACHE_SIZE,
						TimeUnit.SECONDS.toNanos(tagTTLSecs), 0.5f, 0L);
			}
		}
		// Reads and events queued under the previous configuration are discarded rather than
		// written with the new queries.
		if (queue != null) {
			queue.clear();
		}
		if (eventQueue != null) {
			eventQueue.clear();
		}
		closeConnection();
		loadJSONConfig();
		
		if (this.enabled && config !=null) {
			AdvanNetManager.getGlobal().getTagDataEngine().addBatchConsumer(this);
			// Statements are prepared only on an open connection; if connecting fails, the
			// dispatcher is not started here.
			if (openConnection()) {
				prepareConfigs();
				startDispatcher();
			}
			if (!ObjectHelper.isVoid(cronSpec)) {
				if (cronHandler != null) {
					CronManager.getGlobal().removeSpecification(cronHandler);
				}
				cronHandler =
						CronManager.getGlobal().addSpecification(cronSpec, this);
			} else {
				if (cronHandler != null) {
					CronManager.getGlobal().removeSpecification(cronHandler);
				}
				cronHandler = null;
			}
		} else {
			if (cronHandler != null) {
				CronManager.getGlobal().removeSpecification(cronHandler);
			}
			cronHandler = null;
		}
		log.debug("SQLSevice config: "+this);
	}

	/**
	 * Writes the same keys that fromXMap reads, so a saved map restores the same settings;
	 * cronSpec is not included.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "connectionString", this.connectionString);
		XMLMarshallableUtil.setString(m, "sqlquery", this.sqlQuery);
		XMLMarshallableUtil.setString(m, "driverClass", this.driverClass);
		XMLMarshallableUtil.setBoolean(m, "allowDeletes", this.allowDeletes);
		XMLMarshallableUtil.setBoolean(m, "enabled", this.enabled);
		XMLMarshallableUtil.setInt(m, "eventMaxSize", this.eventMaxSize);
		XMLMarshallableUtil.setInt(m, "tagTTLSecs", this.tagTTLSecs);
		XMLMarshallableUtil.setString(m, "config", this.jsonConfig);

		return m;
	}

	/**
	 * Logs only after openConnection has registered all three metrics; sendTime percentiles are in
	 * milliseconds, as the dispatcher records them.
	 */
	public boolean callback(CronHandler handler) {
		if (enabled && sendTime != null && sentEpcs != null && sentEvents != null) {
			log.info("[STATS] Sent EPC reads: "+sentEpcs.getMetrics().get(Metric.MetricValue.TotalSamples)+". Sent events: "
					+ ""+sentEvents.getMetrics().get(Metric.MetricValue.TotalSamples)
					+". Send (samples:"+sendTime.getMetrics().get(Metric.MetricValue.TotalSamples)+") time(50p): "+sendTime.getMetrics().get( Metric.MetricValue.Percentile_50 )+" ms. "
					+ "Send time(99.99p): "+sendTime.getMetrics().get( Metric.MetricValue.Percentile_99_99 )+" ms. "
					+ "Send time(99.999p): "+sendTime.getMetrics().get( Metric.MetricValue.Percentile_99_999 )+" ms");
		}
		return true;
	}

	/**
	 * Three sample read holders built once at class load, with timestamps offset from the load
	 * time.
	 */
	private static List<URLMessagingServiceX.TagDataHolder> TEST_TAGS;
	static {
		long l = System.currentTimeMillis();
		TEST_TAGS = new ArrayList<>();
		TEST_TAGS.add(new URLMessagingServiceX.TagDataHolder(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 },
				new byte[] { 0, 0, 0, 1 }, (byte) 1, (byte) 0, (byte) 0, (byte) 0xC2, l,
				"urn:epc:tag:sgtin-96:1.0803049.056910.1000".getBytes()));
		TEST_TAGS.add(new URLMessagingServiceX.TagDataHolder(new byte[] { 1, 2, 3, 4, 5, 6, 7, 9 },
				new byte[] { 0, 0, 0, 2 }, (byte) 1, (byte) 0, (byte) 0, (byte) 0xC2, l + 12323,
				"urn:epc:tag:sgtin-96:1.0803050.056910.1000".getBytes()));
		TEST_TAGS.add(new URLMessagingServiceX.TagDataHolder(new byte[] { 1, 2, 3, 4, 5, 6, 7, 10 },
				new byte[] { 0, 0, 0, 3 }, (byte) 1, (byte) 0, (byte) 0, (byte) 0xC2, l + 45232,
				"urn:epc:tag:sgtin-96:1.0803051.056910.1000".getBytes()));
	}

	/**
	 * Events that arrive while the service is disabled, unconfigured, without a dispatcher or
	 * without a connection are dropped, not buffered.
	 */
	public void notify(EventBase eb) {

		if (!enabled || config == null || dispatcher == null || conn == null) {
			return;
		}

		if (!(eb instanceof AdvanNetEvent)) {
			log.warn("Unsupported event type: " + eb);
			return;
		}
		AdvanNetEvent ae = (AdvanNetEvent) eb;

		if (!EventUtil.isSendable(ae, eventTypes)) {
			return;
		}

		try {
			// The shared list l is cleared first, so messages from the previous event are not
			// handled again.
			l.clear();
			AdvanNetEventUtil.loadMessages(ae, l);

			// Each message that is not blocked has its wrapped event queued; addToQueue keeps only
			// EPC and multi-EPC device events.
			for (Message m : l) {
				EventMessage em = (EventMessage) m;
				AdvanNetEvent internalEvent = em.getEvent();

				if (isBlocked(m)) {
					continue;
				}

				if (m instanceof AdvanNetMessage) {
					((AdvanNetMessage) m).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
				}
				if (m instanceof DeviceMessage) {
					if (internalEvent instanceof DeviceEvent) {
						((DeviceMessage) m).setDeviceId(((DeviceEvent) internalEvent).getDeviceId());
					}
				}

				addToQueue(internalEvent);
				// notify requires holding the dispatcher's monitor, which is the object the
				// dispatcher waits on.
				synchronized (dispatcher) {
					dispatcher.notify();
				}
			}
		} catch (MessageException e) {
			log.error("Error sending event to", e);
		}
	}

	List<Message> l = new ArrayList<>();

	/**
	 * Checks the message type first, then the type of the wrapped event, so blocking an event type
	 * also blocks messages that carry it.
	 */
	private boolean isBlocked(Message m) {
		String type = m.getType();
		if (blockedMessageTypes.contains(type)) {
			return true;
		}
		if (m instanceof EventMessage) {
			type = ((EventMessage) m).getEvent().getType().toString();
		}
		return blockedMessageTypes.contains(type);
	}

	/**
	 * join waits for the thread to finish its current batch before the connection is closed under
	 * it.
	 */
	public void shutdown() {
		if (dispatcher != null && dispatcher.isAlive()) {
			dispatcher.shutdown();
			try {
				dispatcher.join();
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
		}
		closeConnection();
	}

	/**
	 * The finally block nulls conn even if close throws, so the next openConnection starts fresh
	 * and notify stops queuing.
	 */
	private void closeConnection() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		} finally {
			conn = null;
		}
	}

	/**
	 * Messages carry no data for this service; reads and events arrive through process and notify.
	 */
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
	 * Only the first length entries of tags are used; the array may be longer.
	 */
	@Override
	public void process(TagDataX[] tags, int length) {
		if (!enabled || length < 1) {
			return;
		}
		addToQueue(tags, length);
	}

	/**
	 * Single consumer of both queues. ehs and tdhs keep the items drained in the current round so
	 * they can be requeued if the round fails.
	 */
	private class SQLDispatcher extends Thread {
		boolean shutdown = false;
		List<URLMessagingServiceX.EventHolder> ehs = new ArrayList<>();
		List<URLMessagingServiceX.TagDataHolder> tdhs = new ArrayList<>();

		public SQLDispatcher() {
			super("Welmevio.AdvanNet.SQLDispatcher");
		}

		/**
		 * Sets the flag and wakes any wait so the loop sees it; the inner lock re-enters the
		 * monitor already held.
		 */
		public synchronized void shutdown() {
			shutdown = true;
			synchronized (this) {
				this.notify();
			}
		}

		@Override
		public void run() {
			URLMessagingServiceX.EventHolder ev;
			URLMessagingServiceX.TagDataHolder td;
			log.debug("Dispatcher started");
			while (!shutdown) {
				ehs.clear();
				// Wait until a valid configuration has been prepared
				while (!shutdown && (configError || configs == null)) {
					synchronized (SQLDispatcher.this) {
						try {
							// Re-checks every 5 seconds; an interrupt here ends the thread without
							// closing statements.
							wait(5000L);
						} catch (InterruptedException e) {
							return;
						}
					}
				} 
				if (shutdown) {
					return;
				}

				// At most 256 items per queue per round bound the batch size; the rest stay
				// queued, and the wait below is skipped while they remain.
				for (int i = 0; i < 256 && (ev = eventQueue.poll()) != null; i++) {
					ehs.add(ev);
				}
				tdhs.clear();
				for (int i = 0; i < 256 && (td = queue.poll()) != null; i++) {
					tdhs.add(td);
				}
				
				try {
					// Pauses 100 ms before every round; the time taken is not part of sendTime.
					Thread.sleep(100);

					long l = System.currentTimeMillis();
					// Reads
					List<Config> cfgs = configs.stream().filter(cfg -> "TAG_READ".equals(cfg.getEvent())).collect(Collectors.toList());
					// Binders run in params order with 1-based indexes. With params [ctx_epc,
					// ctx_rssi], a read becomes setString(1, epc) and setByte(2, rssi), then one
					// batch row for every TAG_READ config.
					for(URLMessagingServiceX.TagDataHolder tdh:tdhs) {
						for(Config cfg: cfgs) {
							int i = 1;
							for(BiConsumer<Integer, URLMessagingServiceX.TagDataHolder> map:((ConfigReads) cfg).getMappings()) {
								map.accept(i++, tdh);
							}
							cfg.getStatement().addBatch();
						}
					}
					if (!tdhs.isEmpty()) {
						for(Config cfg: cfgs) {
							int[] results = cfg.getStatement().executeBatch();
							// Counts only positive update counts. Results [1, 1, -2] record 2,
							// since SUCCESS_NO_INFO (-2) and EXECUTE_FAILED (-3) are negative.
							sentEpcs.record(IntStream.of(results).filter(i -> i>0).sum());
							if (IntStream.of(results).anyMatch(i -> i == Statement.EXECUTE_FAILED)) {
								log.error("There has been an error executing query "+cfg.getQuery());
							}

						}
					}

					// Events
					cfgs = configs.stream().filter(c -> "TAG_READ".equals(c.getEvent())==false).collect(Collectors.toList());
					for(URLMessagingServiceX.EventHolder eh:ehs) {
						// An event holder is bound only to configs whose event equals its type
						// string, so one holder can add rows to several matching configs.
						for(Config cfg:cfgs.stream().filter(cfg -> cfg.getEvent().equals(eh.getTypeString())).collect(Collectors.toList())) {
							int i = 1;
							for(BiConsumer<Integer, URLMessagingServiceX.EventHolder> map:((ConfigEvents) cfg).getMappings()) {
								map.accept(i++, eh);
							}
							cfg.getStatement().addBatch();
						}
					}
					if (!ehs.isEmpty()) {
						// Every non-read config's batch is executed, including configs that
						// received no rows this round.
						for(Config cfg: cfgs) {
							int[] results = cfg.getStatement().executeBatch();
							// Adds one per executed config, not one per row.
							sentEvents.record(1);
							if (IntStream.of(results).anyMatch(i -> i == Statement.EXECUTE_FAILED)) {
								log.error("There has been an error executing query "+cfg.getQuery());
							}
						}
					}

					sendTime.record(System.currentTimeMillis() - l);

					// Emptiness is checked under the same monitor producers use to notify. A
					// producer that queues after the check can notify only once this thread is
					// waiting, so no wake-up is lost.
					synchronized (this) {
						if (shutdown) {
							break;
						}
						if (queue.isEmpty() && eventQueue.isEmpty()) {
							wait();
						}
					}

				} catch (InterruptedException e) {
					clearConfig();
					return;
				} catch (Exception e) {
					clearConfig();
					// Status messages are rate-limited to one per 600,000 ms (10 minutes) under
					// the DISPATCHER_EXCEPTION key.
					if (!loading && LogUtil.shouldLogWithTimeFrequency("DISPATCHER_EXCEPTION", 600000)) {
						AdvanNetManager.getGlobal().getAdvanNetStatus()
								.addMessage(
										AdvanNetUtil.createMessage(ADVANNET_COMM_PROBLEM, e.getMessage(),
												e), true, 60000);
					}
					// Drained items go back at the tail, behind anything queued meanwhile; the
					// offer results are not checked, so items that do not fit are lost.
					while (!ehs.isEmpty()) {
						eventQueue.offer(ehs.remove(0));
					}
					while (!tdhs.isEmpty()) {
						queue.offer(tdhs.remove(0));
					}
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (SQLException ex) {
						log.error(ex.getMessage(), ex);
					}
					conn = null;
					// Sets this thread's own flag so the loop exits after the catch;
					// startDispatcher then sees it as shut down and creates a new thread.
					shutdown();
					log.error("Connection down, retrying in 1 minute");
					((SchedulerService)ServiceManager.getGlobal().getService("Scheduler")).scheduleTask(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							openConnection();
							if (conn == null) {
								log.error("Connection down, retrying in 2 minutes");
								((SchedulerService)ServiceManager.getGlobal().getService("Scheduler")).scheduleTask(this, 2, TimeUnit.MINUTES);
							} else {
								prepareConfigs();
								startDispatcher();
							}
							return null;
						}
					}, ERROR_SLEEP_TIME_SECS, TimeUnit.SECONDS);
				}
			}
			log.info("Dispatcher ending");
		}

		/**
		 * Closes each prepared statement but keeps the configs list; prepareConfigs replaces the
		 * list later. Errors are logged per statement, so one failure does not stop the others
		 * from closing.
		 */
		private void clearConfig() {
			try {
				if (configs != null) {
					for (Config cfg:configs) {
						PreparedStatement ps = cfg.getStatement();
						if (ps != null) {
							try {
								ps.close();
							} catch (SQLException e) {
								log.error("Error closing statement: " + ps, e);
							}
						}
					}
				}
			} catch (Exception e) {
				log.error("Unknwon error closing statements", e);
			}
		}
	}

	/**
	 * Only EPCEvent and MultiEPCEvent device events are queued; every other event type is ignored.
	 */
	private void addToQueue(AdvanNetEvent event) {
		if (event instanceof DeviceEvent) {
			DeviceEvent de = (DeviceEvent) event;
			if (de instanceof EPCEvent) {
				if (verbose) {
					log.info("Adding event(epc) to queue");
				}
				URLMessagingServiceX.EventHolder holder = new URLMessagingServiceX.EventHolder(de, ((EPCEvent) de).getEPCBytes());
				// On a full queue the oldest holder is dropped to make room; the full-queue log is
				// rate-limited to once per 10 minutes, under a key shared with the read queue.
				if (!eventQueue.offer(holder)) {
					if (LogUtil.shouldLogWithTimeFrequency("READ_QUEUE_FULL", 600000)) {
						log.info("Event queue is full[" + eventQueue.size() + "]. Removing older element");
					}
					eventQueue.poll();
					eventQueue.offer(holder);
				}
				synchronized (dispatcher) {
					dispatcher.notify();
				}
			} else if (de instanceof MultiEPCEvent) {
				if (verbose) {
					log.info("Adding event(multiepc) to queue");
				}
				// Fans out into one holder per EPC, all sharing the same event. An event with 3
				// EPCs gives 3 holders and 3 rows per matching config.
				MultiEPCEvent mepc = (MultiEPCEvent) de;
				byte[][] bb = mepc.getEPCBytes();
				for (int i = 0; i < bb.length; i++) {
					URLMessagingServiceX.EventHolder holder = new URLMessagingServiceX.EventHolder(de, bb[i]);
					if (!eventQueue.offer(holder)) {
						if (LogUtil.shouldLogWithTimeFrequency("READ_QUEUE_FULL", 600000)) {
							log.info("Event queue is full[" + eventQueue.size() + "]. Removing oldest element");
						}
						eventQueue.poll();
						eventQueue.offer(holder);
					}
				}
				synchronized (dispatcher) {
					dispatcher.notify();
				}
			}
		}

	}

	/**
	 * Runs on the tag engine's thread and must not block. It optionally deduplicates each read,
	 * builds a holder with the decoded URI and queues it, dropping the oldest read when the queue
	 * is full.
	 */
	private void addToQueue(TagDataX[] tags, int length) {
		for (int i = 0; i < length; i++) {
			TagDataX tag = tags[i];
			byte[] epc = tag.getEPC().createByteArray();
			int port = tag.getAntenna();
			int mux1 = tag.getMux1();
			int mux2 = tag.getMux2();
			if (cache != null && tagTTLSecs > 0) {
				// Key layout is EPC bytes, then mux2, mux1 and port. A 12-byte EPC read on port 1
				// with both mux values 0 gives a 15-byte key ending 0, 0, 1, so the same tag seen
				// on another antenna still passes.
				byte[] key = new byte[epc.length + 3];
				System.arraycopy(epc, 0, key, 0, epc.length);
				// Casting to byte keeps only the low 8 bits, so port 257 and port 1 produce the
				// same key.
				key[key.length - 1] = (byte) port;
				key[key.length - 2] = (byte) mux1;
				key[key.length - 3] = (byte) mux2;
				// A hit skips the read; a miss stores the key with value 0, so repeats within the
				// TTL are dropped.
				if (cache.containsKey(key)) {
					continue;
				} else {
					cache.put(key, 0L);
				}
			}
			EPCDecoded decoded = TagUtil.decode(epc, "auto"); // could be null
			if (verbose) {
				log.info("Adding read to queue");
			}
			// The TID is always null for reads queued here, and the RSSI is truncated to a byte.
			URLMessagingServiceX.TagDataHolder holder = new URLMessagingServiceX.TagDataHolder(epc, null, (byte) port, (byte) mux1, (byte) mux2,
					(byte) tag.getRssi(), tag.getTimestamp(),
					decoded != null ? GS1Util.getURI(decoded, TEMERA_HACK) : null);
			if (!queue.offer(holder)) {
				if (LogUtil.shouldLogWithTimeFrequency("READ_QUEUE_FULL", 600000)) {
					log.info("Inventory queue is full[" + queue.size() + "]. Removing oldest element");
				}
				queue.poll();
				queue.offer(holder);
			}
		}
		// The field is copied once so a concurrent reassignment cannot change it between the null
		// check and the lock; reads still queue while no dispatcher exists.
		SQLDispatcher d = dispatcher;
		if (d != null) {
			synchronized (d) {
				d.notify();
			}
		}
	}

	/**
	 * An empty config clears config and sets configError. Otherwise the text is parsed only when
	 * its hash changed, so re-applying identical text keeps the parsed list and clears the error.
	 */
	@SuppressWarnings("unchecked")
	private void loadJSONConfig() {
		if (ObjectHelper.isVoid(jsonConfig)) {
			config = null;
			String msg = "Config is not defined. Service is disabled.";
			log.info(msg);
			configError = true;
		} else {
			try {
				long tmp = HashUtil.hash(jsonConfig.toCharArray());
				if (jsonConfigHash != tmp) {
					List<Map<?,?>> parsed = (List<Map<?,?>>)JSONUtil.fromJSON(jsonConfig);
					validateConfig(parsed);
					// Assigned only after validation succeeds, so invalid JSON leaves the previous
					// config and hash in place while configError is set.
					config = parsed;
					jsonConfigHash = tmp;
				}
				configError = false; // Everything ok!
			} catch (Exception e) {
				log.warn("Error loading configuration.", e);
				if (!loading) {
					AdvanNetManager.getGlobal().getAdvanNetStatus()
					.addMessage(
							AdvanNetUtil.createMessage(ADVANNET_CONF_PROBLEM,
									e.getMessage(), e), true, 60000);
				}
				configError = true;
			}
		}
	}

	/**
	 * Builds a fresh configs list from config, but only on an open connection with no config
	 * error. "TAG_READ" entries become read configs, other entries with an event become event
	 * configs, and entries without an event are skipped.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void prepareConfigs() {
		if (!configError && conn != null) {
			try {
				configs = new ArrayList<>();
				for(Map<?,?> c:config) {
					if (c.get("event") != null && "TAG_READ".equals(c.get("event"))) {
						ConfigReads ci = new ConfigReads();
						List<String> params = null;
						// A prepared_query takes its parameter names from "params". A native_query
						// has each ctx_ placeholder replaced by "?" and its name collected in
						// order.
						if (c.containsKey("prepared_query")) {
							ci.setQuery((String) c.get("prepared_query"));
							params = (List) c.get("params");
						} else if (c.containsKey("native_query")) {
							String q = (String) c.get("native_query");
							Matcher m = toPreparedStatementPattern.matcher(q);
							params = new ArrayList<>();
							while (m.find()) {
								params.add(m.group(2));
								// With "VALUES ('ctx_epc', ctx_rssi)" the first match replaces
								// "'ctx_epc'" and the second "ctx_rssi", giving "VALUES (?, ?)"
								// and params [ctx_epc, ctx_rssi].
								q = q.replaceFirst(m.group(1), "?");
							}
							ci.setQuery(q);
						}
						
						ci.setEvent("TAG_READ");
						ci.setMappings(new ArrayList<>());

						// Entries whose query mentions delete are left out of configs without
						// preparing a statement.
						if (!allowDeletes && ci.getQuery().toLowerCase().contains(DELETE)) {
							continue;
						}
						PreparedStatement st = conn.prepareStatement(ci.getQuery());
						ci.setStatement(st);
						for(String param:params) {
							switch(param) {
								// Each binder captures this entry's statement and sets the
								// dispatcher-supplied index. The device ID, IP and MAC fall back
								// to an empty string when the lookup throws.
								case CTX_DEVID: ci.addMapping((i, tdh) -> { String val = ""; try {val = DeviceUtil.getTheOnlyDevice().getID();} catch (Exception e) {}; st.setString(i, val);}); break;
								case CTX_DEVIP: ci.addMapping((i, tdh) -> { String val = ""; try {val = DeviceUtil.getTheOnlyDevice().getIP();} catch (Exception e) {}; st.setString(i, val);}); break;
								case CTX_DEVMAC: ci.addMapping((i, tdh) -> { String val = ""; try {val = NetworkUtil.toFormattedString(DeviceUtil.getMac(DeviceUtil.getTheOnlyDevice()), true);} catch (Exception e) {} ; st.setString(i, val);}); break;
								case CTX_EPC: ci.addMapping((i, tdh) -> st.setString(i, tdh.getEPC())); break;
								case CTX_SKU: ci.addMapping((i, tdh) -> st.setString(i, tdh.getSKU())); break;
								case CTX_SERIAL: ci.addMapping((i, tdh) -> st.setLong(i, tdh.getSerial())); break;
								case CTX_TYPE: ci.addMapping((i, tdh) -> st.setString(i, "TAG_READ")); break;
								case CTX_TID: ci.addMapping((i, tdh) -> st.setString(i, tdh.getTID())); break;
								case CTX_ANTENNA: ci.addMapping((i, tdh) -> st.setInt(i, tdh.getAntenna())); break;
								case CTX_MUX1: ci.addMapping((i, tdh) -> st.setByte(i, tdh.getMux1())); break;
								case CTX_MUX2: ci.addMapping((i, tdh) -> st.setByte(i, tdh.getMux2())); break;
								case CTX_RSSI: ci.addMapping((i, tdh) -> st.setByte(i, tdh.getRSSI())); break;
								case CTX_UTC: ci.addMapping((i, tdh) -> st.setLong(i, tdh.getUTC())); break;
								case CTX_TIME: ci.addMapping((i, tdh) -> st.setLong(i, tdh.getTime())); break;
								case CTX_UTC_FORMATTED: ci.addMapping((i, tdh) -> st.setString(i, tdh.getUTCFormatted())); break;
								case CTX_TIME_FORMATTED: ci.addMapping((i, tdh) -> st.setString(i, tdh.getTimeFormatted())); break;
								case CTX_URI: ci.addMapping((i, tdh) -> st.setString(i, tdh.getURI())); break;
								// An unknown name aborts the whole preparation; the catch below
								// sets configError, so the dispatcher keeps waiting.
								default:
									throw new UnsupportedOperationException("Parameter "+param+" not valid");
							}
						}
						configs.add(ci);
					} else if (c.get("event") != null){ // entries without an event are ignored
						ConfigEvents ci = new ConfigEvents();
						List<String> params = null;
						if (c.containsKey("prepared_query")) {
							ci.setQuery((String) c.get("prepared_query"));
							params = (List) c.get("params");
						} else if (c.containsKey("native_query")) {
							String q = (String) c.get("native_query");
							Matcher m = toPreparedStatementPattern.matcher(q);
							params = new ArrayList<>();
							while (m.find()) {
								params.add(m.group(2));
								q = q.replaceFirst(m.group(1), "?");
							}
							ci.setQuery(q);
						}
						if (!allowDeletes && ci.getQuery().toLowerCase().contains(DELETE)) {
							continue;
						}
						ci.setEvent((String) c.get("event"));
						ci.setMappings(new ArrayList<>());
						PreparedStatement st = conn.prepareStatement(ci.getQuery());
						ci.setStatement(st);
						for(String param:params) {
							switch(param) {
								// Unlike read entries, the device ID for events comes from the
								// holder, not from the only configured device.
								case CTX_DEVID: ci.addMapping((i, eh) -> st.setString(i, eh.getDevIdString())); break;
								case CTX_DEVIP: ci.addMapping((i, eh) -> { String val = ""; try {val = DeviceUtil.getTheOnlyDevice().getIP();} catch (Exception e) {}; st.setString(i, val);}); break;
								case CTX_DEVMAC: ci.addMapping((i, eh) -> { String val = ""; try {val = NetworkUtil.toFormattedString(DeviceUtil.getMac(DeviceUtil.getTheOnlyDevice()), true);} catch (Exception e) {}; st.setString(i, val);}); break;
								case CTX_EPC: ci.addMapping((i, eh) -> st.setString(i, eh.getHexEPC())); break;
								case CTX_SKU: ci.addMapping((i, eh) -> st.setString(i, eh.getSKU())); break;
								case CTX_SERIAL: ci.addMapping((i, eh) -> st.setLong(i, eh.getSerial())); break;
								case CTX_TYPE: ci.addMapping((i, eh) -> st.setString(i, eh.getTypeString())); break;
								// A null subtype is bound as an empty string.
								case CTX_SUBTYPE: ci.addMapping((i, eh) -> { String val = eh.getSubTypeString(); st.setString(i, val!=null?val:""); }); break;
								case CTX_URI: ci.addMapping((i, eh) -> st.setString(i, eh.getURIString())); break;
								default:
									throw new UnsupportedOperationException("Parameter "+param+" not valid");
							}
						}
						configs.add(ci);
					}
				}
			} catch (Exception e) {
				configError = true;
				log.warn("Error loading configuration.", e);
				if (!loading) {
					AdvanNetManager.getGlobal().getAdvanNetStatus()
					.addMessage(
							AdvanNetUtil.createMessage(ADVANNET_CONF_PROBLEM,
									e.getMessage(), e), true, 60000);
				}
			}
		}
	}
	
	/**
	 * Every entry must have String keys and values that are Strings or lists of Strings.
	 * {"event":"TAG_READ","params":["ctx_epc"]} passes; a numeric or nested map value throws
	 * InvalidFormatException.
	 */
	private void validateConfig(List<Map<?,?>> l) {
		for(Map<?,?> m:l) {
			for(Map.Entry<?,?> entry:m.entrySet()) {
				if (!(entry.getKey() instanceof String)) {
					throw new InvalidFormatException("INVALID_KEY_TYPE "+entry.getKey().getClass().getName());
				}
				if (entry.getValue() instanceof List) {
					for(Object o: (List<?>) entry.getValue()) {
						if (!(o instanceof String)) {
							throw new InvalidFormatException("INVALID_VALUE_TYPE "+o.getClass().getName());
						}
					}
				} else if (!((entry.getValue()) instanceof String)) {
					throw new InvalidFormatException("INVALID_VALUE_TYPE "+entry.getValue().getClass().getName());
				}
			}
		}
	}
	
	/**
	 * A config error found earlier stops the service from starting at all. Otherwise it connects
	 * and starts the dispatcher but prepares no statements, so the dispatcher runs with configs
	 * from fromXMap or waits.
	 */
	@Override
	public void start() {
		if (this.configError) {
			log.info("Service is in error. Check config and restart application.");
			return;
		}
		if (this.enabled && config!=null) {
			openConnection();
			startDispatcher();
		}
		super.start();
	}
	
	/**
	 * Unlike java.util.function.BiConsumer, accept may throw checked exceptions, so lambdas can
	 * call JDBC setters; a thrown SQLException reaches the dispatcher's catch.
	 */
	@FunctionalInterface
	private interface BiConsumer<T,U> {
		void accept(T t, U u) throws Exception;
	}

	/**
	 * One prepared query: the event it serves, its SQL text, the statement prepared on the current
	 * connection, and binders whose list order gives the parameter indexes.
	 */
	private class Config<T> {
		private String event;
		private String query;
		private PreparedStatement statement;
		protected ArrayList<BiConsumer<Integer, T>> mappings;

		public String getEvent() {
			return event;
		}
		public void setEvent(String event) {
			this.event = event;
		}
		public PreparedStatement getStatement() {
			return statement;
		}
		public void setStatement(PreparedStatement st) {
			this.statement = st;
		}
		public String getQuery() {
			return query;
		}
		public void setQuery(String query) {
			this.query = query;
		}
		public ArrayList<BiConsumer<Integer, T>> getMappings() {
			return mappings;
		}
		public void setMappings(ArrayList<BiConsumer<Integer, T>> mapping) {
			this.mappings = mapping;
		}
		public void addMapping(BiConsumer<Integer, T> mapping) {
			this.mappings.add(mapping);
		}
	}
	
	/**
	 * Fixes the binder input to tag read holders, for "TAG_READ" entries.
	 */
	private class ConfigReads extends Config<URLMessagingServiceX.TagDataHolder> {
		private ConfigReads() {
		}
	}

	/**
	 * Fixes the binder input to event holders, for entries naming an event type.
	 */
	private class ConfigEvents extends Config<URLMessagingServiceX.EventHolder> {
		private ConfigEvents() {
		}
	}
	
	@Override
	public String toString() {
		// Whitespace is stripped from the JSON so the config fits on one log line.
		return this.enabled+" | "+connectionString+" | "+(jsonConfig==null?"null":jsonConfig.replaceAll("\\s", ""));
	}

	private Map<String, Function<URLMessagingServiceX.EventHolder, String>> nativeQueryTagEventMapping;
	{
		nativeQueryTagEventMapping = null;

	}

	private Map<String, Function<URLMessagingServiceX.TagDataHolder, String>> nativeQueryTagDataMapping;
	{
		nativeQueryTagDataMapping = null;

	}
	
	private Pattern queryPattern = Pattern.compile("ctx_(\\w*)\\W");	
	/**
	 * Group 2 is the placeholder name and group 1 adds optional single quotes. The trailing \W
	 * must follow, so a placeholder at the very end of a query is not converted.
	 */
	private Pattern toPreparedStatementPattern = Pattern.compile("('?(ctx_\\w*)'?)\\W");
	/**
	 * Replaced by prepareConfigs and read by the dispatcher on every round.
	 */
	private ArrayList<Config<?>> configs;
	private String cronSpec;
	private CronHandler cronHandler;
}
