/*
 * Exports RFID tag reads and device events to a SQL database over JDBC, using configurable
 * statement lists for startup checks, per-read inserts, per-event inserts and periodic cleanup.
 * Configuration comes in through onInit or fromXMap. When enabled, a scheduler task repeatedly
 * calls executeStartupScripts, which opens the shared connection and runs the check-and-create
 * scripts; until that connection exists, process, synchProcess and notify do no SQL work. Reads
 * and events are either written inline by the calling thread or, with batch inserts on, queued for
 * the SQLBatchExecutor thread, which drains both queues and adapts its sleep to how long the last
 * batch took. Prepared statements are cached per AliasesStatement and shared by all paths, and an
 * SQLException during inserts closes every cached statement and the connection so that the
 * scheduler reconnects.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.device.impl.DefaultTagAlarmEvent;
import com.welmevio.device.impl.DefaultTagEvent;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.MultiEventBase;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AdvanNetMsgEvent;
import com.welmevio.spec.event.DeviceErrorEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceInfoEvent;
import com.welmevio.spec.event.DirectionEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.InventoryEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.GS1Util;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.TagDataUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.math.MeasureStats;
import com.welmevio.util.sql.AliasesStatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.mutil.TransformList;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ListUtil;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Inserts information about inventory data into a remote sql database
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class SQLExporterInventoryProcessor extends SlaveInventoryProcessor
		implements CronCallback, DeviceListener, EventListener {

	// Rows added to one statement's batch before it is run mid-loop; for example, 2500 accepted
	// reads are executed as batches of 1000, 1000 and a final 500.
	private static final int MAX_BATCH_SIZE = 1000;
	// Queues are checked with size() > 1000, so a queue can reach 1001 entries before new items
	// are dropped with a rate-limited warning.
	private static final int MAX_ASYNCH_QUEUE_SIZE = 1000;

	// Read once at class load from the global configuration, default false.
	private static final boolean ADRD_M4_100_TRIGGER_GPI_FIX = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.csv.ADRD_M4_100_Trigger_GPIFix", false);
	// Separator handed to DeviceUtil.getActiveGPIsForSeries100 when building the gpi_status
	// parameter of each read row; global setting, default ";".
	private static final String GPI_STATUS_SEPARATOR = ConfigurationHelper.getGlobal().getString("com.welmevio.csv.ADRD_M4_100_Trigger_GPI_SEPARATOR", ";");

	
	// Delimiter toXMap uses to pack each statement list into one string, and fromXMap uses to
	// split it back.
	private static final String STATEMENT_SEPARATOR = "_--_";

	private static ClassLog log = ClassLogFactory.getLog("[SQL]");

	private Map<String, List<TagData>> m = new HashMap<>();
	private String dateFormat;

	// Incremented once for each inventory handled while enabled and connected, and bound as the
	// "cycle" parameter of every read row.
	private int cycle = 1;

	private String driverClass;
	private String connString;
	// Shared JDBC connection, opened only by executeStartupScriptsUnsynch and closed after an
	// insert or event SQLException or on dispose; a null or closed connection makes every entry
	// point skip SQL work.
	private Connection conn = null;

	// Statement lists: startup check-and-create pairs, one insert run over every read, and one
	// insert run over every event row.
	private List<AliasesStatement> startUpSQL = new ArrayList<>();
	private List<AliasesStatement> insertSQL = new ArrayList<>();
	private List<AliasesStatement> eventSQL = new ArrayList<>();

	private String user;
	private String password;
	// Compiled from regExpFilter; when non-empty, reads and event EPCs that TagUtil.acceptsEPC
	// rejects are not inserted.
	private List<Pattern> regexpFilterList;
	
	// When true, each execute*Scripts call sets commonTs to the current time so all read rows from
	// that call share one "time"; -1 makes read rows use their latest TIME_STAMP instead.
	private boolean useSameTimestamp;
	private long commonTs;

	// When set, reads whose located data names a different location ID are skipped; reads without
	// location data still pass.
	private String locationID;
	private String regExpFilter;

	private String cleanDbCron;
	private List<AliasesStatement> cleanDbSqls = new ArrayList<>();
	private boolean enableEvents;
	// eventSemaphore lets notify handle one event at a time; initSemaphore lets one thread connect
	// while others skip via tryAcquire rather than wait.
	private Semaphore eventSemaphore = new Semaphore(1);
	private Semaphore initSemaphore = new Semaphore(1);
	private CronHandler handler;
	// Filled by process, synchProcess and handleEvent when batch inserts are on, and drained by
	// SQLBatchExecutor.
	private Queue<ReadEvent> asynchReadQueue = new ConcurrentLinkedQueue<ReadEvent>();
	private Queue<DeviceEvent> asynchEventQueue = new ConcurrentLinkedQueue<DeviceEvent>();
	private boolean useBatchInserts;
	
	// Lower bound, in ms, of the executor's adaptive sleep.
	private int minBatchWaitTime;

	// Executor sleep in ms; starts at 100, then follows the last batch duration clamped to
	// [minBatchWaitTime, 60000] and stays unchanged after a pass that ran nothing.
	private int resolution = 100;

	private SQLBatchExecutor batchExecutor = null;

	// Volatile so the scheduler thread sees dispose and its connection task stops doing work.
	private volatile boolean disposed = false;

	/**
	 * Default timeout to connect to db.
	 */
	private int loginTimeoutSeconds;
	/**
	 * Check time to try to initialize sql. If connection drops, it would be
	 * verified every connectionCheckTime
	 */
	private int connectionCheckTime;

	// Stays true until one complete run of the startup scripts succeeds, so any failure makes the
	// next reconnection run them all again.
	private boolean executeInitSQLScripts = true;

	// Reads configuration, builds the four statement lists through ClassFactoryManager, registers
	// the cleanup cron and, when enabled, schedules the connection task; the connection is never
	// opened here directly.
	@Override
	public void onInit() {
		super.onInit();
		// Cleared so the scheduler task resumes its work after a re-initialisation that follows
		// dispose.
		disposed = false;
		ConfigurationHelper ch = getConfigurationHelper();

		useBatchInserts = ch.getBoolean("useBatchInserts", false);
		minBatchWaitTime = ch.getInt("minBatchWaitTime", 100);
		
		dateFormat = ch.getString("dateFormat", "yyyyMMdd-HHmm-ss");
		driverClass = ch.getString("driverClass");
		connString = ch.getString("connString");
		// A database without credentials takes empty ones (Properties refuses null values).
		user = ch.getString("user", "");
		password = ch.getString("password", "");
		useSameTimestamp = ch.getBoolean("useSameTimestamp", true);
		cleanDbCron = ch.getString("cleanDbCron", "10 * * * *");
		loginTimeoutSeconds = ch.getIntX("loginTimeoutSeconds", "com.welmevio.sql.LoginTimeoutSeconds", 4);
		
		List<Map> initial = ch.getList("cleanDbSqls", "cleanDbSql");
		if (initial != null) {
			for (Map m : initial) {
				cleanDbSqls.add((AliasesStatement) ClassFactoryManager.getGlobal().getInstance(m));
			}
		}
		// The cron is registered only when at least one cleanup statement exists; with none, only
		// an info message is logged.
		if (cleanDbCron != null) {
			if (cleanDbSqls.size() == 0) {
				log.info("No cleanDbSql parameter defined. If SQL exporter is enabled the DB may grow without limits, please make sure to periodically clean old database entries");
			}
			else {
				handler = CronManager.getGlobal().addSpecification(cleanDbCron, this);
			}
		}
		locationID = ch.getString("locationID");
		
		regExpFilter = ch.getString("regExpFilter");
		regexpFilterList = RegexpUtil.parseRegExp(regExpFilter);

		initial = ch.getList("initSqls", "initSql");
		if (initial != null) {
			for (Map m : initial) {
				startUpSQL.add((AliasesStatement) ClassFactoryManager.getGlobal().getInstance(m));
			}
		}

		initial = ch.getList("onReadSqls", "onReadSql");
		if (initial != null) {
			for (Map m : initial) {
				insertSQL.add((AliasesStatement) ClassFactoryManager.getGlobal().getInstance(m));
			}
		}
		initial = ch.getList("onEventSqls", "onEventSql");
		if (initial != null) {
			for (Map m : initial) {
				eventSQL.add((AliasesStatement) ClassFactoryManager.getGlobal().getInstance(m));
			}
		}

		// The connection task is the only route to opening conn: first run after 1 ms, then every
		// connectionCheckTime ms (default 15000). Without a Scheduler service, no connection is
		// ever made.
		if (enabled) {
			// set a scheduler task to create the connection with delay
			connectionCheckTime = ch.getInt("connectionCheckTime", 15000);
			SchedulerService ss = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
			if (ss != null) {
				ss.scheduleTaskWithFixedDelay(new SchedulerServiceCallback() {
					public String getName() {
						return "Init SQL";
					}

					@Override
					public boolean callback() {
						// After dispose the task returns without touching the database.
						if (disposed) {
							return true;
						}
						try {
							executeStartupScripts(startUpSQL);
						}
						catch (SQLException e) {
							// Connection failures reach this log at most once every 30 s.
							if (LogUtil.shouldLogWithTimeFrequency(this
									.getClass().getName() + "CONNERR", 30000)) {
								log.error("Unable to initialize SQL server");
							}
						}
						return true;
					}
				}, 1, connectionCheckTime, TimeUnit.MILLISECONDS);
			}
		}
		// The null check keeps repeated initialisation from starting a second executor thread.
		if (useBatchInserts && batchExecutor == null) {
			batchExecutor = new SQLBatchExecutor(); 
			batchExecutor.start();
		}
		
		// Default -1 disables de-duplication; a positive value creates the cache and is passed as
		// each entry's lifetime.
		sqlCacheTime = ch.getInt("sqlCacheTime", -1);
		if (sqlCacheTime > 0) {
			sqlCache = ObjectCacheManager.getNew("SQL_TAG_READ", "SQL_TAG_READ");
		}
	}

	// Background loop that sleeps `resolution` ms, runs queued events and then queued reads, and
	// resizes its sleep from lastBatchTime. Example with minBatchWaitTime 100: an event batch
	// taking 40 ms gives 100 after clamping; a read batch then taking 350 ms exceeds that, so the
	// next sleep is 350 ms.
	private class SQLBatchExecutor extends Thread {
		/**
		 * Volatile so the flag set by dispose is seen by this thread.
		 */
		private volatile boolean shutdown = false;

		public SQLBatchExecutor() {
			super("AdvanNet.SQLBatchExecutor");
		}

		public void run() {
			try {
				boolean exit = false;

				while (true) {
					if (shutdown) {
						break;
					}
					try {
						Thread.sleep(resolution);
					} catch (InterruptedException e) {
						exit = true;
					}
					try {
						int newWaitTime = resolution;
						List<DeviceEvent> events = ListUtil.fromQueue(asynchEventQueue, false);
						if (events != null && events.size() > 0) {
							// Reset so only a batch from this pass can change the wait; if the
							// connection is down, executeEventScripts returns early, lastBatchTime
							// stays 0 and the wait is left alone.
							lastBatchTime = 0;
							executeEventScripts(eventSQL, events);
							if (lastBatchTime > 0) {
								newWaitTime = lastBatchTime; 
								newWaitTime = MathUtil.limit(newWaitTime, minBatchWaitTime, 60000);
							}
						}
						List<ReadEvent> reads = ListUtil.fromQueue(asynchReadQueue, false);
						if (reads != null && reads.size() > 0) {
							lastBatchTime = 0;
							executeInsertScripts(insertSQL, reads);
							// Reads only lengthen the wait chosen after events, never shorten it.
							if (lastBatchTime > newWaitTime) {
								newWaitTime = lastBatchTime; 
								newWaitTime = MathUtil.limit(newWaitTime, minBatchWaitTime, 60000);
							}
						}
						resolution = newWaitTime;
					} catch (Exception e) {
						log.error("DefaultEventManagement.EventDispatcher() error dispatching queued items.", e);
					}

					if (exit) {
						break;
					}

				}
			}
			catch (OutOfMemoryError e) {
				log.error(e.getMessage(), e);
				System.exit(45);
			}
			catch (Throwable t) {
				log.error(t.getMessage(), t);
			}
		}
	}

	// Keys are "TAG_READ.<epc>" for reads and "<eventType>.<epc>" for tag alarm events; a present
	// key means a row for that EPC was handled within sqlCacheTime.
	private ObjectCache<String, Byte> sqlCache;
	private int sqlCacheTime;
	// When disabled or disconnected, passes the inventory straight to the slave. Otherwise each
	// read is de-duplicated, then queued or collected into `reads` and inserted inline, and the
	// slave is called afterwards. synchronized because `reads`, `cycle` and the statement cache
	// are shared with synchProcess and inline event inserts.
	@Override
	public synchronized void process(Inventory inv) throws Exception {
		if (!enabled) {
			if (slave != null) {
				slave.process(inv);
			}
			return;
		}
		boolean skip = false;
		try {
			// isClosed can itself throw, which is treated the same as a closed connection.
			if (conn == null || conn.isClosed()) {
				skip = true;
			}
		} catch (SQLException e) {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "CONNERR", 30000)) {
				log.error("SQL server is closed.");
			}
			skip = true;
		}
		if (skip) {
			if (slave != null) {
				slave.process(inv);
			}
			return;
		}
		// The shared scratch list is cleared on each call, so it only ever holds this inventory's
		// reads.
		reads.clear();
		for (ReadEvent re : inv.getItems().values()) {
			// The first read of an EPC stores a marker before its insert runs; later reads of that
			// EPC are skipped until the entry expires.
			if (sqlCacheTime > 0) {
				String key = getCacheKey(DeviceEvent.EventType.TAG_READ, re.getEPC());
				if (sqlCache.get(key) != null) {
					continue;
				}
				else {
					sqlCache.put(key, (byte) 0, sqlCacheTime);
				}
			}

			if (useBatchInserts) {
				// Applied per read: while the queue holds more than 1000 entries, each further
				// read is dropped on its own.
				if (asynchReadQueue.size() > MAX_ASYNCH_QUEUE_SIZE) {
					if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "INV_Q", LogUtil.MINUTE_IN_MILLIS)) {
						log.warn("Inventory Batch queue is full. Discarding inventory: " + inv);
					}
				}
				else {
					asynchReadQueue.add(re);
				}
			}
			else {
				reads.add(re);
			}
		}
		if (!useBatchInserts) {
			executeInsertScripts(insertSQL, reads);
		}
		// Counts only calls made while enabled and connected.
		cycle++;
		if (slave != null) {
			slave.process(inv);
		}
	}

	private String getCacheKey(DeviceEvent.EventType type, String ctx) {
		return type + "." + ctx;
	}

	private String getCacheKey(EventBaseType type, TagAlarmEvent event) {
		return type + "." + event.getEPC();
	}

	// Same flow as process, but returns an inventory: the slave's result when slavePropagate is
	// set, otherwise the input. Unlike process, a disconnected database returns inv without
	// consulting the slave at all.
	@Override
	public synchronized Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {
		if (!enabled) {
			if (slave != null && slavePropagate) {
				return slave.synchProcess(inv, slavePropagate);
			}
			return inv;
		}
		try {
			if (conn == null || conn.isClosed()) {
				return inv;
			}
		} catch (SQLException e) {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "CONNERR", 30000)) {
				log.error("SQL server is closed.");
			}
			return inv;
		}
		reads.clear();
		for (ReadEvent re : inv.getItems().values()) {
			if (sqlCacheTime > 0) {
				String key = getCacheKey(DeviceEvent.EventType.TAG_READ, re.getEPC());
				if (sqlCache.get(key) != null) {
					continue;
				}
				else {
					sqlCache.put(key, (byte) 0, sqlCacheTime);
				}
			}

			if (useBatchInserts) {
				if (asynchReadQueue.size() > MAX_ASYNCH_QUEUE_SIZE) {
					if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "INV_Q", LogUtil.MINUTE_IN_MILLIS)) {
						log.warn("Inventory Batch queue is full. Discarding inventory: " + inv);
					}
				}
				else {
					asynchReadQueue.add(re);
				}
			}
			else {
				reads.add(re);
			}
		}
		if (!useBatchInserts) {
			executeInsertScripts(insertSQL, reads);
		}
		cycle++;
		if (slave != null && slavePropagate) {
			return slave.synchProcess(inv, slavePropagate);
		}
		return inv;
	}

	// Scratch list reused by process and synchProcess; both hold the lock on this while using it.
	List<ReadEvent> reads = new ArrayList<>();

	// Runs each insert statement over the whole read list, so N statements and M accepted reads
	// bind N×M rows. Afterwards it records timing, queues per-device SQL_COMMIT events if no
	// SQLException occurred, and logs stats every five minutes.
	private void executeInsertScripts(List<AliasesStatement> insertSQL, List<ReadEvent> reads) throws SQLException {
		if (conn == null || conn.isClosed() || reads.size() == 0) {
			return;
		}
		long now = System.currentTimeMillis();
		commonTs = useSameTimestamp ? new Date().getTime() : -1;

		String error = null;
		boolean addBatch = false;
		boolean success = true;
		// Counts add up over all statements in the list: with two insert statements and five
		// accepted reads from one device, the commit event reports 10 inserts.
		devsAndInserts.clear();
		PreparedStatement st = null;
		for (AliasesStatement as : insertSQL) {
			error = as.getSQL();
			Map<String, Object> props = null;
			try {
				// Prepared statements are created once per AliasesStatement and reused across
				// calls until an SQLException clears the cache.
				st = statements.get(as);
				if (st == null) {
					if (as instanceof CallableStatement) {
						st = conn.prepareCall(as.getSQL());
					}
					else if (as instanceof AliasesStatement) {
						st = conn.prepareStatement(as.getSQL());
					}
					statements.put(as, st);
				}

				int count = 0;
				for (ReadEvent re : reads) {
					// An empty or null filter list accepts every EPC.
					if ((regexpFilterList != null) && (regexpFilterList != null) && (regexpFilterList.size() > 0) && !TagUtil.acceptsEPC(re.getEPC(), regexpFilterList)) {
						if (debug) {
							log.info("discarded tag: " + re.getEPC());
						}
						continue;
					}
					if (re.getLocatedData() != null && locationID != null && !locationID.equals(re.getLocatedData().getLocation().getLocID())) {
						continue;
					}
					addBatch = true;
					// Counted once per statement per read, feeding the stats log.
					processedEpc++;
					props = prepareProps(re);
					as.applyParams(st, props);
					st.addBatch();
					count++;
					// Counts for the commit events are recorded for every accepted read, under
					// the device of that read.
					Integer i = devsAndInserts.get(re.getDeviceId());
					if (i == null) {
						devsAndInserts.put(re.getDeviceId(), 1);
					} else {
						devsAndInserts.put(re.getDeviceId(), i + 1);
					}
					// The mid-loop flush resets count so the next flush comes after another
					// MAX_BATCH_SIZE rows.
					if (count % MAX_BATCH_SIZE == 0) {
						int[] res = st.executeBatch();
						count = 0;
						if (debug) {
							if (res != null && res.length > 0) {
								log.info("executed " + res.length + " batched queries from inventory data");
							}
						}
					}
				}
				// Flushes the rows left after the last mid-loop flush, for example the final 500
				// of 2500.
				int[] res = st.executeBatch();
				if (debug) {
					if (res != null && res.length > 0) {
						log.info("executed " + res.length + " batched queries from inventory data");
					}
				}
			} catch (SQLException e) {
				log.error("Error executing insert query[" + as.getSQL() + "]: " + error, e);
				log.error("Next exception ", e.getNextException());
				log.info("Last params: " + props);

                DeviceErrorEvent ev = (DeviceErrorEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceErrorEvent.class, DeviceEvent.EventType.SQL_ERROR);
                ev.getContext().put("DEVICE_ID", DeviceUtil.getFirstDeviceID());
                ev.addError(new Date(), 34, e.getMessage());
                AdvanNetManager.getGlobal().getEventManagement().queueEvent(ev, EventUtil.RUNTIME_ASYNCH_MAX_5);			
				
				success = false;
				for (PreparedStatement ps : statements.values()) {
					try {
						ps.close();
					} catch (Exception e2) {
						log.error("Error closing statement: " + e.getMessage());
					}
				}
				statements.clear();
				try {
					conn.close();
				} catch (SQLException e1) {
					log.error("Error closing connection: " + e.getMessage());
				}
			} catch (Exception e) {
				log.error("Error executing insert query[" + as.getSQL() + "]: " + error, e);
				log.info("Error executing insert query[" + as.getSQL() + "] Last params: " + props);
				if (debug) {
					log.debug("", e);
				}
			}
		}
		// Timing is recorded only when at least one read was bound, so calls in which every read
		// was filtered out do not lower the averages.
		if (addBatch) {
			lastBatchTime = (int) (System.currentTimeMillis() - now);
			stats.addMeasure(lastBatchTime);
			workTime+=lastBatchTime;
		}

		if (success) {
			for (Map.Entry<String, Integer> e : devsAndInserts.entrySet()) {
				DeviceInfoEvent ev = (DeviceInfoEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.SQL_COMMIT);
				ev.getContext().put("DEVICE_ID", e.getKey());
				ev.addInfo("Successfully executed " + e.getValue() + " inventory inserts.");
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(ev, EventUtil.RUNTIME_ASYNCH_MAX_5);
			}
		}
		
		// Stats are logged on the first call and then whenever more than statsTimePeriod (300000
		// ms) has passed.
		if (lastStatsTime == 0 || (now - lastStatsTime) > statsTimePeriod) {
			lastStatsTime = now;
			stats(now);
		}
	}

	// Avg queries/batch is (processedEpc + processedEvent) / samples: 3000 EPCs and 200 events
	// over 40 batches give 80.0. Work load is workTime over the time since construction, times
	// 100: 30000 ms of work in 600000 ms gives 5.0 %.
	private void stats(long now) {
		log.info("[STATS] Processed batches: " + (int)stats.getSamples() + " (epcs " + processedEpc
				+ ", events " + processedEvent + ", avg queries/batch " + MathUtil.roundTwoDecimals((double) (processedEpc + processedEvent) / stats.getSamples()) 
				+ ")" 
				+ ", Min " + (stats.getMin()) + " ms, Max " + stats.getMax() 
				+ " ms, Avg: " + MathUtil.roundTwoDecimals(stats.getAvg()) + " ms. Work load: " + MathUtil.roundTwoDecimals((float)workTime / (now - startTime)  * 100) + " %");
	}

	// Shared by both insert paths: timing samples, row counters, the construction time used as the
	// work-load baseline, and total ms spent in batches.
	private MeasureStats stats = MeasureStats.getStats();
	private long processedEvent;
	private long processedEpc;
	private long startTime = System.currentTimeMillis();
	private long workTime = 0;

	// Runs each event statement over the events. An event without EPCs yields one row with no
	// epc_* parameters; an event with EPCs yields one row for each EPC the filter accepts. Unlike
	// the read path, timing is recorded on every call that reaches the loop.
	private void executeEventScripts(List<AliasesStatement> eventSQL,
			List<DeviceEvent> events) throws SQLException {
		if (conn == null || conn.isClosed() || events.size() == 0) {
			return;
		}
		long now = System.currentTimeMillis();
		commonTs = useSameTimestamp ? new Date().getTime() : -1;
		String error = null;
		// Declared outside the statement loop, so the mid-loop flush point counts rows across
		// every statement in this call.
		int count = 0;
		boolean success = true;
		devsAndInserts2.clear();
		PreparedStatement st = null;
		for (AliasesStatement as : eventSQL) {
			error = as.getSQL();
			Map<String, Object> props = null;
			try {
				st = statements.get(as);
				if (st == null) {
					st = conn.prepareStatement(as.getSQL());
					statements.put(as, st);
				}

				for (DeviceEvent event : events) {
					Collection<String> epcs = getEventEpcs(event);
					if (epcs == null || epcs.size() == 0) {
						processedEvent++;
						props = prepareProps(event, null);
						as.applyParams(st, props);
						st.addBatch();
						count++;
						if (count % MAX_BATCH_SIZE == 0) {
							int[] res = st.executeBatch();
							count = 0;
							if (debug) {
								if (res != null) {
									log.info("executed " + res.length
											+ " batched event queries");
								}
							}
						}
						Integer i = devsAndInserts2.get(event.getDeviceId());
						if (i == null) {
							devsAndInserts2.put(event.getDeviceId(), 1);
						} else {
							devsAndInserts2.put(event.getDeviceId(), i + 1);
						}

					} else {
						for (String epc : epcs) {
							// Counted before the filter, so EPCs that the filter skips still
							// appear in the stats.
							processedEvent++;
							
							if ((regexpFilterList != null) && (regexpFilterList != null) && (regexpFilterList.size() > 0) && !TagUtil.acceptsEPC(epc, regexpFilterList)) {
								if (debug) {
									log.info("discarded tag for event table: " + epc);
								}
								continue;
							}
							
							props = prepareProps(event, epc);
							as.applyParams(st, props);
							st.addBatch();
							count++;
							if (count % MAX_BATCH_SIZE == 0) {
								int[] res = st.executeBatch();
								count = 0;
								if (debug) {
									if (res != null) {
										log.info("executed " + res.length
												+ " batched event queries");
									}
								}
							}
						}
						// Adds the full EPC count, including filtered EPCs: four EPCs with one
						// filtered give three rows and a count of 4.
						Integer i = devsAndInserts2.get(event.getDeviceId());
						if (i == null) {
							devsAndInserts2.put(event.getDeviceId(), epcs.size());
						} else {
							devsAndInserts2.put(event.getDeviceId(), i + epcs.size());
						}
					}
				}
				int[] res = st.executeBatch();
				if (debug) {
					if (res != null) {
						log.info("executed " + res.length
								+ " batched event queries");
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				log.error("Error executing event query[" + as.getSQL() + "]: "
						+ error);
				log.info("Error executing event query[" + as.getSQL()
						+ "] Last params: " + props);
				if (debug) {
					log.debug("", e);
				}
				String freqId2 = this.getClass().getName() + "SQL_executeStartupScripts3";
				if (LogUtil.shouldLogWithTimeFrequency(
						freqId2, 600000)) {
			        DeviceErrorEvent ev = (DeviceErrorEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceErrorEvent.class, DeviceEvent.EventType.SQL_ERROR);
			        ev.getContext().put("DEVICE_ID", DeviceUtil.getFirstDeviceID());
			        ev.addError(new Date(), 35, e.getMessage());
			        AdvanNetManager.getGlobal().getEventManagement().queueEvent(ev, EventUtil.RUNTIME_ASYNCH_MAX_5);
				}

				success = false;
				for (PreparedStatement ps : statements.values()) {
					try {
						ps.close();
					} catch (Exception e2) {
						log.error("Error closing statement: " + e.getMessage());
					}
				}
				statements.clear();
				try {
					conn.close();
				} catch (SQLException e1) {
					log.error("Error closing connection: " + e.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Error executing event query[" + as.getSQL() + "]: "
						+ error);
				log.info("Error executing event query[" + as.getSQL()
						+ "] Last params: " + props);
				if (debug) {
					log.debug("", e);
				}
			}
		}

		if (success) {
			for (Map.Entry<String, Integer> e : devsAndInserts2.entrySet()) {
				DeviceInfoEvent ev = (DeviceInfoEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.SQL_COMMIT);
				ev.getContext().put("DEVICE_ID", e.getKey());
				ev.addInfo("Successfully executed " + e.getValue() + " event inserts.");
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(ev, EventUtil.RUNTIME_ASYNCH_MAX_5);
			}
		}
		// Measured whether or not any row was added, so the executor's wait follows this duration
		// too.
		lastBatchTime = (int) (System.currentTimeMillis() - now);
		stats.addMeasure(lastBatchTime);	
		workTime+=lastBatchTime;
		if (lastStatsTime == 0 || (now - lastStatsTime) > statsTimePeriod) {
			lastStatsTime = now;
			stats(now);
		}
	}

	// Written by the execute*Scripts methods and read by the executor to size its sleep.
	private int lastBatchTime = 0;
	private long lastStatsTime = 0;
	private long statsTimePeriod = 300000;
	// Per-device row counts for the current read call and the current event call, keyed by device
	// id; each is cleared at the start of its method.
	private Map<String, Integer> devsAndInserts = new HashMap<>();
	private Map<String, Integer> devsAndInserts2 = new HashMap<>();
	

	// Concurrent map because reads, events and the executor thread can reach the cache from
	// different threads.
	private Map<AliasesStatement, PreparedStatement> statements = new ConcurrentHashMap<>();

	// Builds the named parameters that applyParams binds for one read. Signal and port values come
	// from the read's first TagData. device_ip and gpi_status are present only when the device id
	// resolves to a Device. Without an encoding the EPC is not decoded, and epc_decoded and
	// epc_serial become "" and 0.
	private Map<String, Object> prepareProps(ReadEvent re) {
		Map<String, Object> m = new HashMap<>();
		TagData first = re.getFirst();
		Device d = DeviceUtil.getDeviceByID(re.getDeviceId());
		if (d != null) {
			m.put("device_ip", d.getIP());
		}
		m.put("device_id", re.getDeviceId());
		m.put("epc_hex", re.getEPC());
		m.put("rssi", first.getDataForId(TagDataValueId.RSSI));
		EPCDecoded decoded = null;
		if (!ObjectHelper.isVoid(encoding)) {
			decoded = TagUtil.decode(re.getEPC(), encoding);
		}
		if (decoded != null) {
			String tmp = decoded.getSKU();
			// When the flag is set and the decoded SKU is a GTIN-14, it is replaced by
			// GS1Util.GTIN13fromGTIN14; if that throws, the original SKU is kept.
			if (convertGTIN13toGTIN14 && GS1Util.isGTIN14(tmp)) {
				try {
					tmp = GS1Util.GTIN13fromGTIN14(tmp);
				} catch (Exception e) {
					if (LogUtil.shouldLogWithFrequency(this.getClass()
							.getName(), 120000)) {
						log.info("Invalid GTIN14? " + tmp);
					}
				}
			}
			m.put("epc_decoded", tmp);
			m.put("epc_serial", decoded.getSerial());
		} else {
			m.put("epc_decoded", "");
			m.put("epc_serial", 0);
		}
		m.put("reader_port",
				first.getDataForId(TagDataValueId.ANTENNA_PORT));
		m.put("mux1_port", first.getDataForId(TagDataValueId.MUX1));
		m.put("mux2_port", first.getDataForId(TagDataValueId.MUX2));
		// -1 means useSameTimestamp is off, so the row takes the latest TIME_STAMP among the
		// read's tag data.
		if (commonTs != -1) {
			m.put("time", commonTs);
		} else {
			m.put("time", TagDataUtil.getMaxDate(re, TagDataValueId.TIME_STAMP).getTime());
		}
		
		if (re.getLocatedData() != null) {
			m.put("location", re.getLocatedData().getLocation().toString());
			m.put("location_id", re.getLocatedData().getLocation().getLocID());
			m.put("location_x", re.getLocatedData().getLocation().getX());
			m.put("location_y", re.getLocatedData().getLocation().getY());
			m.put("location_z", re.getLocatedData().getLocation().getZ());
			// antenaX/Y/Z repeat the location coordinates under a second set of names.
			m.put("antenaX", re.getLocatedData().getLocation().getX() );
			m.put("antenaY",  re.getLocatedData().getLocation().getY());
			m.put("antenaZ",  re.getLocatedData().getLocation().getZ());
		}
		else {
			m.put("location", "");
			m.put("location_id", "");
			// Without location data, coordinates are bound as Integer.MIN_VALUE and the text
			// fields as empty strings, so every statement finds all keys.
			m.put("location_x", Integer.MIN_VALUE);
			m.put("location_y", Integer.MIN_VALUE);
			m.put("location_z", Integer.MIN_VALUE);
			m.put("antenaX", Integer.MIN_VALUE);
			m.put("antenaY", Integer.MIN_VALUE);
			m.put("antenaZ", Integer.MIN_VALUE);
		}
		m.put("cycle", cycle);
		// For read rows data_source is this instance's status ID; event rows put the device id
		// there instead.
		m.put("data_source", AdvanNetUtil.getStatus().getID());
		
		// A failing GPI lookup leaves gpi_status out of the map and is logged at most every 10
		// minutes.
		try {
			if (d != null) {
				String lines = DeviceUtil.getActiveGPIsForSeries100(d, GPI_STATUS_SEPARATOR);

				m.put("gpi_status", lines);

				
			}
		} catch (Exception e) {
			if (LogUtil.shouldLogWithFrequency(getClass().getName() + "_GPI", 600000)) {
				log.info("Error retrieving gpi status: " + e.getMessage());
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
			}
		}
		
		return m;
	}

	// Builds parameters for one event row. device_id is set only when the device resolves, and
	// epc_* keys only when an EPC is given. The event context must hold a Date under EVENT_TIME;
	// otherwise the cast or getTime throws, which executeEventScripts logs under its general
	// catch.
	private Map<String, Object> prepareProps(DeviceEvent event, String epc) {
		Map<String, Object> m = new HashMap<>();
		Device d = DeviceUtil.getDeviceByID(event.getDeviceId());
		if (d != null) {
			m.put("device_ip", d.getIP());
			m.put("device_id", d.getID());
		}
		if (epc != null) {
			m.put("epc_hex", epc);
			EPCDecoded decoded = null;
			if (!ObjectHelper.isVoid(encoding)) {
				decoded = TagUtil.decode(epc, encoding);
			}
			if (decoded != null) {
				String tmp = decoded.getSKU();
				if (convertGTIN13toGTIN14 && GS1Util.isGTIN14(tmp)) {
					try {
						tmp = GS1Util.GTIN13fromGTIN14(tmp);
					} catch (Exception e) {
						if (LogUtil.shouldLogWithFrequency(this.getClass()
								.getName(), 120000)) {
							log.info("Invalid GTIN14? " + tmp);
						}
					}
				}
				m.put("epc_decoded", tmp);
				m.put("epc_serial", decoded.getSerial());
			} else {
				m.put("epc_decoded", "");
				m.put("epc_serial", 0);
			}
		}

		m.put("time", ((Date) event.getContext().get("EVENT_TIME")).getTime());
		m.put("data_source", event.getDeviceId());
		m.put("event", event.getType().toString());
		// event_param1 holds the direction type for direction events and the line for GPI events,
		// and is empty otherwise; only GPI events get event_param2.
		if (event instanceof DirectionEvent) {
			m.put("event_param1",  event.getContext().get("DIRECTION_TYPE"));
		}
		else if (event instanceof GPIEvent) {
			m.put("event_param1", event.getContext().get("LINE"));
			try {
				// A missing LOW_TO_HIGH value defaults to false, giving HIGH_TO_LOW; a value that
				// cannot be read as a boolean yields UNKNOWN.
				if (ObjectHelper.figureOutBoolean(event.getContext().get("LOW_TO_HIGH"), false)) {
					m.put("event_param2", "LOW_TO_HIGH");
				}
				else {
					m.put("event_param2", "HIGH_TO_LOW");
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				m.put("event_param2", "UNKNOWN");
			}
		}
		else {
			m.put("event_param1", "");
		}
		return m;
	}

	// Called by the scheduler task. It reconnects only when conn is null or fails isValid within 1
	// s, since 1500 ms truncates to 1 second. tryAcquire makes a second caller skip rather than
	// block while a connection attempt is running.
	private void executeStartupScripts(List<AliasesStatement> startUpSQL) throws SQLException {
		if (!enabled) {
			return;
		}
		if (conn == null || !conn.isValid((int) TimeUnit.MILLISECONDS.toSeconds(1500))) {
			boolean taken = false;
			try {
				if (initSemaphore.tryAcquire()) {
					taken = true;
					executeStartupScriptsUnsynch(startUpSQL);
				}
			} finally {
				if (taken) {
					initSemaphore.release();
				}
			}
		}
	}

	// Opens the connection if needed, then runs the check-and-create pairs until one full pass
	// succeeds. Callers must hold initSemaphore.
	private void executeStartupScriptsUnsynch(List<AliasesStatement> startUpSQL)
			throws SQLException {
		if (conn == null || conn.isClosed()) {
			log.info("Connecting to SQL database: " + connString);
			try {
				// Loads the configured JDBC driver class by name before DriverManager is asked for
				// a connection.
				Class.forName(driverClass);
				Properties properties = new Properties();
				// Timeout passed in milliseconds: the default 4 seconds becomes "4000".
				properties.put("connectTimeout", "" + (loginTimeoutSeconds * 1000));
				properties.put("user", user);
				properties.put("password", password);
				conn = DriverManager.getConnection(connString, properties);
			} catch (ClassNotFoundException e) {
				String freqId = this.getClass().getName() + "SQL_executeStartupScripts";
				if (!LogUtil.shouldLogWithTimeFrequency(freqId,
						60 * 60 * 1000)) {
					return;
				}
				String msg = "Unable to find SQL driver: " + driverClass
						+ ". Make sure db library exists in lib directory";
				log.error(msg);
				AdvanNetManager.getGlobal().getAdvanNetStatus()
						.addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg), 60000);
				return;
			} catch (SQLException e) {
				String msg = "Unable to connect to db:: " + connString + " ["
						+ e.getMessage() + "]";
				log.error(msg);
				String freqId = this.getClass().getName() + "SQL_executeStartupScripts2";
				if (LogUtil.shouldLogWithTimeFrequency(freqId,
						60 * 60 * 1000)) {
					log.error("", e);
					AdvanNetManager
							.getGlobal()
							.getAdvanNetStatus()
							.addMessage(
									AdvanNetUtil
											.createMessage(
													AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
													msg), 60000);
				}

				String freqId2 = this.getClass().getName() + "SQL_executeStartupScripts3";
				if (LogUtil.shouldLogWithTimeFrequency(
						freqId2, LogUtil.MINUTE_IN_MILLIS)) {
			        DeviceErrorEvent ev = (DeviceErrorEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceErrorEvent.class, DeviceEvent.EventType.SQL_ERROR);
			        ev.getContext().put("DEVICE_ID", DeviceUtil.getFirstDeviceID());
			        ev.addError(new Date(), 36, e.getMessage());
			        AdvanNetManager.getGlobal().getEventManagement().queueEvent(ev, EventUtil.RUNTIME_ASYNCH_MAX_5);
				}

				return;
			}

		}
		if (executeInitSQLScripts) {

			String error = null;
			PreparedStatement st = null;
			boolean success = true;

			for (AliasesStatement as : startUpSQL) {
				error = as.getSQL();

				boolean createTable = false;

				log.info("Executing verification command: " + as.getCheckSQL());
				// The table is treated as present when the check SQL returns at least one row. An
				// empty check SQL, or one that returns no result set, leaves createTable false, so
				// that create statement never runs.
				try (Statement stm = conn.createStatement()) {
					if (!ObjectHelper.isVoid(as.getCheckSQL())
							&& stm.execute(as.getCheckSQL())) {
						ResultSet rs = stm.getResultSet();
						if (rs != null && rs.next()) {
							log.info("Table exist");
						} else {
							log.info("Table does not exist. it will be created");
							createTable = true;
						}
					}
				} catch (SQLException e) {
					log.error("Error executing query: " + as.getCheckSQL());
					log.info("Table does not exist. it will be created");
					createTable = true;
					if (debug) {
						log.debug("", e);
					}

					String freqId2 = this.getClass().getName() + "SQL_executeStartupScripts3";
					if (LogUtil.shouldLogWithTimeFrequency(
							freqId2, 600000)) {
				        DeviceErrorEvent ev = (DeviceErrorEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceErrorEvent.class, DeviceEvent.EventType.SQL_ERROR);
				        ev.getContext().put("DEVICE_ID", DeviceUtil.getFirstDeviceID());
				        ev.addError(new Date(), 36, e.getMessage());
				        AdvanNetManager.getGlobal().getEventManagement().queueEvent(ev, EventUtil.RUNTIME_ASYNCH_MAX_5);
					}

					success = false;
				} catch (Exception e) {
					log.error("Error executing query: " + as.getCheckSQL());
					if (debug) {
						log.debug("", e);
					}
					success = false;
				}

				try {
					if (createTable) {
						// Create statements are bound with an empty parameter map and closed even
						// when execution fails.
						st = conn.prepareStatement(as.getSQL());
						try {
							as.applyParams(st, new HashMap<String, Object>());
							st.executeUpdate();
						} finally {
							st.close();
						}
					}

				} catch (Exception e) {
					log.error("Error executing query: " + error);
					if (debug) {
						e.printStackTrace();
					}
					success = false;
				}
			}

			// Once every pair passes, later reconnections skip the scripts.
			executeInitSQLScripts = !success;
		}
	}

	// Cron job: runs each cleanup statement after substituting the current time. Returns false
	// without doing anything when disabled or before any connection has been opened; a failing
	// statement does not stop the ones after it.
	@Override
	public boolean callback(CronHandler handler) {
		if (enabled && conn != null) {
			for (AliasesStatement as : cleanDbSqls) {
				try {
					String sql = processCleanSQL(as.getSQL());
					PreparedStatement st;
					st = conn.prepareStatement(sql);

					int deleted;
					try {
						deleted = st.executeUpdate();
					} finally {
						st.close();
					}
					if (deleted > 0) {
						log.info("Executed Clean DB sql[" + sql
								+ "], " + deleted + " entries deleted.");
					}

				} catch (SQLException e) {
					log.error("Error executing clean query: " + as.getSQL(), e);

					// Each SQL failure also queues an ADVANNET_OTHER_PROBLEMS message event
					// carrying the exception.
					AdvanNetMsgEvent ev = (AdvanNetMsgEvent) EventUtil
							.createEvent(
									AdvanNetMsgEvent.class,
									AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS);
					ev.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus()
							.getID());
					ev.setMsg(e.getMessage());
					ev.setMsgException(e);

					AdvanNetManager.getGlobal().getEventManagement()
							.queueEvent(ev, EventUtil.RUNTIME_ASYNCH_MAX_5);

				} catch (Exception e) {
					log.error("Error executing clean query: " + as.getSQL(), e);
				}
			}
			return true;
		}
		return false;
	}

	// Replaces the "now" property in the SQL with the current epoch milliseconds as a string.
	private String processCleanSQL(String sql) {
		Map<String, Object> props = new HashMap<>();
		props.put("now", "" + System.currentTimeMillis());
		sql = StringUtil.replaceProperties(sql, props);
		return sql;
	}

	// Only DeviceEvents are handled; any other event is ignored.
	@Override
	public void notify(EventBase event) {
		if (event instanceof DeviceEvent) {
			notify((DeviceEvent) event);
		}
	}

	// Events that arrive while disabled or disconnected are dropped, not queued. The semaphore
	// handles one event at a time, and any exception is printed and swallowed so the caller is
	// unaffected.
	@Override
	public void notify(DeviceEvent event) {
		if (!enabled) {
			return;
		}
		try {
			if (conn == null || conn.isClosed()) {
				return;
			}
		} catch (SQLException e) {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "CONNERR", 30000)) {
				log.error("SQL server is closed.");
			}
			return;
		}

		boolean acquired = false;
		try {
			eventSemaphore.acquire();
			acquired = true;
			handleEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (acquired) {
				eventSemaphore.release();
			}
		}

	}

	// Accepts inventory, direction, GPI and DefaultTagAlarmEvent events, and DefaultTagEvent only
	// for the three TAG_ADPY types. A MultiEventBase is unpacked and each child handled
	// recursively. Other types are dropped with an hourly log per type.
	private void handleEvent(DeviceEvent event) throws SQLException {
		if (event instanceof InventoryEvent || event instanceof DirectionEvent) {
			// proceed as usual
		} else if (event instanceof MultiEventBase) {
			MultiEventBase me = (MultiEventBase) event;
			Set<DeviceEvent> events = me.getEvents();
			for (DeviceEvent e : events) {
				handleEvent(e);
			}
			return;
		} else if (event instanceof GPIEvent) {
			// proceed as usual
		} else if (event instanceof DefaultTagEvent) {
			if (DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(event.getType())
					|| DeviceEvent.EventType.TAG_ADPY_RETURN.equals(event.getType()) 
					|| DeviceEvent.EventType.TAG_ADPY_READ.equals(event.getType())) {
				if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "EVENT_PROCESED" + "_" + event.getType(), 1000l * 60 * 60)) {
					log.info("Event type[" + event.getType() + "] will be processed.");
				}
			}
			else {
				if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "EVENT_NOT_PROCESED" + "_" + event.getType(), 1000l * 60 * 60)) {
					log.info("Event type[" + event.getType() + "] won't be processed.");
				}
				return;
			}
		} else if (event instanceof DefaultTagAlarmEvent) {
			// proceed as usual
		} else {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "EVENT_NOT_PROCESED" + "_" + event.getType(), 1000l * 60 * 60)) {
				log.info("Event type[" + event.getType() + "] won't be processed.");
			}
			return;
		}

		boolean eventInCache = false;
		// Only tag alarm events that carry an EPC are de-duplicated, keyed by event type and EPC,
		// so two alarm types for the same EPC are both written.
		if (sqlCacheTime > 0 && (event instanceof TagAlarmEvent)) {
			TagAlarmEvent tae = (TagAlarmEvent) event;
			if (tae.containsEPC()) {
				String key = getCacheKey(event.getType(), tae);
				if (sqlCache.get(key) == null) {
					sqlCache.put(key, (byte) 0, sqlCacheTime);
				}
				else {
					eventInCache = true;
				}
			}
		}
		
		if (!eventInCache) {
			if (useBatchInserts) {
				if (asynchEventQueue.size() > MAX_ASYNCH_QUEUE_SIZE) {
					if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "EV_Q", LogUtil.MINUTE_IN_MILLIS)) {
						log.warn("Events batch queue is full. Discarding event: " + event);
					}
				}
				else {
					asynchEventQueue.add(event);
				}
			}
			else {
				List<DeviceEvent> events = new ArrayList<>();
				events.add(event);
				// The inline path takes the same lock as process and synchProcess, so event
				// inserts never share the statement cache with a running read insert.
				synchronized (this) {
					executeEventScripts(eventSQL, events);
				}
			}
		}
	}

	// Returns the EPCs that become one row each: every read of an inventory event, the direction
	// event's own collection (possibly null, which the caller handles), one EPC for the accepted
	// tag and alarm events, and an empty list for GPI events.
	private Collection<String> getEventEpcs(DeviceEvent event) {
		Collection<String> epcs = new ArrayList<String>();
		if (event instanceof InventoryEvent) {
			Inventory inv = ((InventoryEvent) event).getInventory();
			for (ReadEvent re : inv.getItems().values()) {
				epcs.add(re.getEPC());
			}
		} else if (event instanceof DirectionEvent) {
			epcs = ((DirectionEvent) event).getEpcs();
		} else if (event instanceof DefaultTagEvent) {
			if (DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(event.getType())
					|| DeviceEvent.EventType.TAG_ADPY_RETURN.equals(event.getType()) 
					|| DeviceEvent.EventType.TAG_ADPY_READ.equals(event.getType())) {
				epcs.add(((DefaultTagEvent) event).getTag().getEPC());
			}
		} else if (event instanceof DefaultTagAlarmEvent) {
			epcs.add(((DefaultTagAlarmEvent) event).getEPC());
		}
		return epcs;
	}

	// Marks the processor disposed, stops the executor (the interrupt triggers one last queue
	// drain), closes the connection and removes the cleanup cron.
	@Override
	public void dispose() {
		super.dispose();
		disposed = true;

		if (batchExecutor != null) {
			batchExecutor.shutdown = true;
			batchExecutor.interrupt();
			// Cleared so a later onInit or fromXMap with batch inserts starts a fresh thread.
			batchExecutor = null;
		}

		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.warn("Error disposing SQL connection: " + e.getMessage(), e);
			}
		}

		if (handler != null) {
			CronManager.getGlobal().removeSpecification(handler);
		}
	}

	// Writes the configuration into the map. Each statement list is stored as its SQL texts joined
	// with STATEMENT_SEPARATOR; only the SQL text of each statement is written.
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "connString", connString);
		XMLMarshallableUtil.setString(m, "driverClass", driverClass);
		XMLMarshallableUtil.setString(m, "user", user);
		XMLMarshallableUtil.setString(m, "password", password);
		XMLMarshallableUtil.setString(m, "cleanDbCron", cleanDbCron);
		XMLMarshallableUtil.setString(m, "dateFormat", dateFormat);
		XMLMarshallableUtil.setString(m, "locationID", locationID);
		XMLMarshallableUtil.setString(m, "regExpFilter", regExpFilter);
		XMLMarshallableUtil.setBoolean(m, "useBatchInserts", useBatchInserts);
		XMLMarshallableUtil.setBoolean(m, "useSameTimestamp", useSameTimestamp);
		XMLMarshallableUtil.setInt(m, "minBatchWaitTime", minBatchWaitTime);
		XMLMarshallableUtil.setInt(m, "loginTimeoutSeconds", loginTimeoutSeconds);
		
		XMLMarshallableUtil.setInt(m, "connectionCheckTime", connectionCheckTime);
		
		final Map<String, AliasesStatement> templates = new HashMap<String, AliasesStatement>();
		String s;

		s = StringUtil.fromList(new TransformList(cleanDbSqls) {
			public Object transform(Object object) {
				AliasesStatement as = (AliasesStatement) object;
				return as.getSQL();
			}
		}, STATEMENT_SEPARATOR);
		XMLMarshallableUtil.setString(m, "cleanDbSqls", s);

		s = StringUtil.fromList(new TransformList(startUpSQL) {
			public Object transform(Object object) {
				AliasesStatement as = (AliasesStatement) object;
				return as.getSQL();
			}
		}, STATEMENT_SEPARATOR);
		XMLMarshallableUtil.setString(m, "initSqls", s);

		s = StringUtil.fromList(new TransformList(insertSQL) {
			public Object transform(Object object) {
				AliasesStatement as = (AliasesStatement) object;
				return as.getSQL();
			}
		}, STATEMENT_SEPARATOR);
		XMLMarshallableUtil.setString(m, "onReadSqls", s);

		s = StringUtil.fromList(new TransformList(eventSQL) {
			public Object transform(Object object) {
				AliasesStatement as = (AliasesStatement) object;
				return as.getSQL();
			}
		}, STATEMENT_SEPARATOR);
		XMLMarshallableUtil.setString(m, "onEventSqls", s);

		return m;

	}

	// Applies a configuration map. Most string settings change only when present and different,
	// and regExpFilter is recompiled when it changes. Each statement list is cleared and rebuilt
	// from its packed string, using null for the other two AliasesStatement constructor arguments,
	// so an absent key leaves that list empty.
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		boolean changed = false;
		String s = XMLMarshallableUtil.getString(m, "connString");
		if (s != null && !s.equals(connString)) {
			connString = s;
			changed = true;
		}
		s = XMLMarshallableUtil.getString(m, "user");
		if (s != null && !s.equals(user)) {
			user = s;
			changed = true;
		}
		s = XMLMarshallableUtil.getString(m, "password");
		if (s != null && !s.equals(password)) {
			password = s;
			changed = true;
		}
		s = XMLMarshallableUtil.getString(m, "dateFormat");
		if (s != null && !s.equals(dateFormat)) {
			dateFormat = s;
			changed = true;
		}
		
		s = XMLMarshallableUtil.getString(m, "driverClass");
		if (s != null && !s.equals(driverClass)) {
			driverClass = s;
			changed = true;
		}
		s = XMLMarshallableUtil.getString(m, "locationID");
		if (s != null && !s.equals(locationID)) {
			locationID = s;
			changed = true;
		}
		s = XMLMarshallableUtil.getString(m, "regExpFilter");
		if (s != null && !s.equals(regExpFilter)) {
			regExpFilter = s;
			regexpFilterList = RegexpUtil.parseRegExp(s);
			changed = true;
		}
		
		s = XMLMarshallableUtil.getString(m, "cleanDbCron");
		// cleanDbCron is set to null before the comparison, so any non-empty value re-registers
		// the cron handler on every call, and an empty value leaves cleanDbCron null.
		cleanDbCron = null;
		if (!ObjectHelper.isVoid(s) && !s.equals(cleanDbCron)) {
			cleanDbCron = s;
			if (handler != null) {
				CronManager.getGlobal().removeSpecification(handler);
			}
			handler = CronManager.getGlobal().addSpecification(cleanDbCron,
					this);
		}
		s = XMLMarshallableUtil.getString(m, "cleanDbSqls");
		cleanDbSqls.clear();
		if (!ObjectHelper.isVoid(s)) {
			List<String> l = StringUtil.toList(s, STATEMENT_SEPARATOR);
			for (String ss : l) {
				cleanDbSqls.add(new AliasesStatement(ss, null, null));
			}
		}

		s = XMLMarshallableUtil.getString(m, "initSqls");
		startUpSQL.clear();
		if (!ObjectHelper.isVoid(s)) {
			List<String> l = StringUtil.toList(s, STATEMENT_SEPARATOR);
			for (String ss : l) {
				startUpSQL.add(new AliasesStatement(ss, null, null));
			}
		}

		s = XMLMarshallableUtil.getString(m, "onReadSqls");
		insertSQL.clear();
		if (!ObjectHelper.isVoid(s)) {
			List<String> l = StringUtil.toList(s, STATEMENT_SEPARATOR);
			for (String ss : l) {
				insertSQL.add(new AliasesStatement(ss, null, null));
			}
		}

		s = XMLMarshallableUtil.getString(m, "onEventSqls");
		eventSQL.clear();
		if (!ObjectHelper.isVoid(s)) {
			List<String> l = StringUtil.toList(s, STATEMENT_SEPARATOR);
			for (String ss : l) {
				eventSQL.add(new AliasesStatement(ss, null, null));
			}
		}
		
		// Falls back to 100 on every call when the key is absent.
		minBatchWaitTime = XMLMarshallableUtil.getInt(m, "minBatchWaitTime", 100);
		

		int tmp = XMLMarshallableUtil.getInt(m, "loginTimeoutSeconds", 4);
		if (tmp != loginTimeoutSeconds) {
			loginTimeoutSeconds = tmp;
			changed = true;
		}
		
		tmp = XMLMarshallableUtil.getInt(m, "connectionCheckTime", 15000);
		if (tmp != connectionCheckTime) {
			connectionCheckTime = tmp;
			changed = true;
		}


		// The booleans change only when their keys are present, so a partial map keeps the current
		// modes.
		if (m.containsKey("useBatchInserts")) {
			useBatchInserts = XMLMarshallableUtil.getBoolean(m, "useBatchInserts");
		}
		if (m.containsKey("useSameTimestamp")) {
			useSameTimestamp = XMLMarshallableUtil.getBoolean(m, "useSameTimestamp");
		}
		
		// Starts the executor if batch inserts are now on and no thread exists; switching them off
		// here leaves an existing executor running.
		if (useBatchInserts && batchExecutor == null) {
			batchExecutor = new SQLBatchExecutor(); 
			batchExecutor.start();
		}
	}
}
