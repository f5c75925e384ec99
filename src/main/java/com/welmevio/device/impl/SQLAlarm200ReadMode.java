/*
 * Decides whether each RFID tag read should raise an alarm by running a configured SQL SELECT
 * against a JDBC database, using the tag's EPC as the parameter. processPossibleAlarm alarms at
 * once on a cached positive result. Otherwise it pushes the tag into a bounded queue, and a
 * QueueDispatcher thread drains that queue, calls shouldAlarm for each tag and calls handleAlarm
 * when the result is true. openConnection opens the connection and prepared statement from start,
 * and again on a fixed-delay scheduler task, with initSemaphore guarding it. onInit reads settings
 * and builds the queue before start runs; stop pauses the dispatcher and closes the connection,
 * and shutdown ends the thread.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.Tuple;
import com.welmevio.util.math.MeasureStats;
import com.welmevio.util.sql.AliasesStatement;
import com.welmevio.util.sql.SQLUtil;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class SQLAlarm200ReadMode extends EPCAlarmReadModeStaticTags implements RFIDDeviceCallback {

	protected String driverClass;
	protected String connString;
	protected String user;
	protected String password;
	private String alarmMaskHex;
	private AliasesStatement alarmQuery;
	private String queryString;
	private Connection conn;
	private PreparedStatement st;

	private String connectionError;
	private ObjectCache<String, Boolean> queryCache;
	private int queryCacheTime;

	private Semaphore initSemaphore = new Semaphore(1);
	/**
	 * Shared by every instance: binds parameter index 1 as a String taken from the ${epc} alias.
	 * Both onInit and fromXMap build alarmQuery with it.
	 */
	private static Map<Integer, Tuple> params = new HashMap<Integer, Tuple>();
	static {
		params.put(1, new Tuple("java.lang.String", "${epc}"));
	}
	private int loginTimeoutSeconds;
	private boolean stopOnDBError;
	private boolean invert;
	private long reconnectTime;
	private ScheduledFuture<?> checkDBTask = null;
	private boolean checkValidity;
	private int timeout;
	private boolean soundOnQueryError;
	private boolean generateAlarmOnError;

	/**
	 * When true, the dispatcher sleeps inCommErrorWaitPeriod ms (60 000 unless parseADConf sets
	 * it) before its next pass, then clears the flag.
	 */
	private boolean inCommError = false;
	private int inCommErrorWaitPeriod = 60 * 1000;

	/**
	 * Milliseconds during which uncached tags are dropped after a dispatcher error; it is set only
	 * by fromXMap, with a default of 120 000 ms.
	 */
	private int errorVoidPeriod;
	private int maxQueueSize = 32;

	private Queue<TagDataX> queue;

	private QueueDispatcher dispatcher;

	/**
	 * A tag older than this many ms when a batch starts causes the whole queue to be cleared; the
	 * default is 15 000.
	 */
	private int maxQueueTime = 15 * 1000;

	public SQLAlarm200ReadMode() {
		super(RFIDOperationMode.SQL_EAS_200_ALARM);
	}

	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper config = getConfigurationHelper();
		driverClass = config.getString("driverClass");
		connString = config.getString("connString");
		user = config.getString("user");
		password = config.getString("password");
		queryString = config.getString("queryString");

		// The statement is rebuilt whenever settings are reloaded, and start reapplies queryString
		// to it before checking that the query is a SELECT.
		alarmQuery = new AliasesStatement(queryString, null, params);

		// Milliseconds a positive query result stays in queryCache; a value of 0 or less stops all
		// cache writes.
		queryCacheTime = config.getInt("queryCacheTime", 1500);
		// Used twice: as the DriverManager login timeout in seconds, and times 1000 as the
		// connectTimeout property, so 4 gives "4000".
		loginTimeoutSeconds = config.getIntX("loginTimeoutSeconds", "com.welmevio.sqlalarm.LoginTimeoutSeconds", 4);// seconds
		checkValidity = config.getBooleanX("checkValidity", "com.welmevio.sqlalarm.CheckValidity", true);
		stopOnDBError = config.getBoolean("stopOnDBError", false);
		invert = config.getBoolean("invert", false);
		reconnectTime = config.getInt("reconnectTime", 30 * 1000);
		sqlADConf = config.getString("sqlADConf");

		// A cache supplied through configuration takes precedence; init creates one only when none
		// has been set.
		if (queryCache == null) {
			queryCache = (ObjectCache<String, Boolean>) config.getObject("queryCache");
		}

		// A parse failure is logged and posted as a status message, but init still runs, and
		// fields that parseADConf had not yet assigned keep their defaults.
		if (ObjectHelper.isNotVoid(sqlADConf)) {
			try {
				parseADConf(sqlADConf);
			}
			catch (Exception e) {
				String msg = "Error parsing Advanced JSON conf: " + sqlADConf;
				log.error(msg, e);
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}

				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", "Conf Error (" + msg + ")", e), true, 10_000L);
			}
		}
		// the queue is sized from the settings read above
		init();
	}

	/**
	 * A null parse result leaves settings untouched, and a non-map value throws
	 * InvalidFormatException, which onInit catches. Missing keys reset their fields to the
	 * defaults given here.
	 */
	private void parseADConf(String jsonConf) {
		Object json = JSONUtil.fromJSON(jsonConf);
		if (json == null) {
			return;
		}

		if (!(json instanceof Map)) {
			throw new InvalidFormatException("WRONG_TYPE " + json.getClass().getName());
		}

		@SuppressWarnings("rawtypes")
		Map conf = (Map) json;

		debug = ObjectHelper.getBoolean("debug", conf, false);
		maxQueueSize = ObjectHelper.getInt("maxQueueSize", conf, 32);
		inCommErrorWaitPeriod = ObjectHelper.getInt("inCommErrorWaitPeriod", conf, 60 * 1000);
		maxQueueTime = ObjectHelper.getInt("maxQueueTime", conf, 15 * 1000);
	}

	@Override
	protected void init() {
		super.init();
		if (queryCache == null) {
			queryCache = (ObjectCache<String, Boolean>) ObjectCacheManager.getNew("ALARM_QUERYCACHE", "ALARM_QUERYCACHE");
		}

		// The capacity is maxQueueSize, 32 unless parseADConf sets it. ArrayBlockingQueue lets
		// the producing thread evict a tag while the dispatcher thread drains it.
		queue = new ArrayBlockingQueue<TagDataX>(maxQueueSize);
	}

	private boolean openConnection() throws SQLException, DeviceException {
		// An open, valid connection with an open statement is kept as is. Returns true only when a new
		// connection was made in this call. Returns false when the existing one is reused or
		// another thread holds initSemaphore.
		if (conn != null && !conn.isClosed() && (st != null && !st.isClosed())) {
			boolean valid = true;
			// isValid gets a 2-second limit; if it throws, valid stays true and the existing
			// connection is reused.
			if (checkValidity) {
				try {
					valid = conn.isValid(2);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (valid) {
				return false;
			}
		}

		boolean taken = false;
		try {
			// Does not wait for the permit, so the scheduler task and start never open two
			// connections at the same time; the thread that loses returns false.
			if (!initSemaphore.tryAcquire()) {
				return false;
			}
			taken = true;

			Class.forName(driverClass);
			DriverManager.setLoginTimeout(loginTimeoutSeconds);
			Properties properties = new Properties();
			properties.put("connectTimeout", "" + (loginTimeoutSeconds * 1000));
			// A database without user or password gets neither property.
			if (user != null) properties.put("user", user);
			if (password != null) properties.put("password", password);

			// The old connection is closed before it is replaced; a failure while closing is only
			// logged.
			if (conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					log.error(e.getMessage(), e);
				}
			}

			conn = DriverManager.getConnection(connString, properties);
			// Clearing connectionError on success means the DeviceException message in start
			// reports only failures that happened after this point.
			connectionError = null;
			// A DeviceException from prepareQuery is not caught here; it propagates to the caller
			// after the finally block releases the permit.
			prepareQuery();

			String msg = "Successfully connected to DB[" + connString + "]";
			log.info(msg);
			AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, msg, null), true, 60_000L);

			return true;
		}
		catch (ClassNotFoundException e) {
			String freqId = this.getClass().getName() + "SQL_alarm";
			// The log entry and status message are rate-limited to once per 30 s, and
			// connectionError is updated only when the log fires.
			if (LogUtil.shouldLogWithTimeFrequency(freqId, 30_000L)) {
				connectionError = "Unable to find SQL driver: " + driverClass + ". Make sure db library exists in lib directory";
				log.error(connectionError);

				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, connectionError, e), true, 60_000L);
			}
			if (!disableByError) {
				log.error("Mode[" + mode + "] disabled.");
			}
			// The mode is disabled only when stopOnDBError is set; with the default of false it
			// keeps running, and checkDBTask retries later.
			disableByError = stopOnDBError;
		}
		catch (SQLException e) {
			String freqId = this.getClass().getName() + "SQL_alarm2";
			if (LogUtil.shouldLogWithTimeFrequency(freqId, 30_000L)) {
				connectionError = "Unable to connect to db:: " + connString + " [" + e.getMessage() + "]";
				log.error(connectionError, e);

				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, connectionError, e), true, 60_000L);
			}
			if (!disableByError) {
				log.error("Mode[" + mode + "] disabled.");
			}

			disableByError = stopOnDBError;
		}
		finally {
			// taken ensures the permit is released only when this call acquired it; an early
			// return after a failed tryAcquire releases nothing.
			if (taken) {
				initSemaphore.release();
			}
		}
		return false;
	}

	@Override
	protected boolean getApplyEPCGen2Filter() {
		// The hardware Gen2 filter is used only when a mask length is configured and filtering is
		// not limited to software.
		return filterMaskBitLength > 0 && !swFilterOnly;
	}

	@Override
	public void start() throws DeviceException {
		// Clears every timing and query cache so that results from an earlier run do not carry
		// over into this one.
		timeCache.clear();
		timeCacheTID.clear();
		timeFilterRepeats.clear();
		timeReadCache.clear();
		timeFilterListCache.clear();
		queryCache.clear();
		disableByError = false;

		alarmQuery.setQuery(queryString);
		if (!SQLUtil.verifySelectQuery(alarmQuery.getSQL())) {
			log.error("Alarm query[" + alarmQuery + "] must be a SELECT query!!");
			log.error("Mode[" + mode + "] disabled.");
			disableByError = true;
		}

		SchedulerService scheduler = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
		// The check task is scheduled only once, because a non-null checkDBTask blocks a second
		// schedule. It first runs after 1 ms, then reconnectTime ms (30 000 by default) after each
		// run ends.
		if (scheduler != null && checkDBTask == null) {
			checkDBTask = scheduler.scheduleTaskWithFixedDelay(new SchedulerServiceCallback() {

				@Override
				public String getName() {
					return "checkDBTask";
				}

				@Override
				public boolean callback() {
					try {
						openConnection();
					}
					catch (Throwable e) {
						if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "CONNERR", 60_000L)) {
							String msg = "Unable to verify connection to: " + connString + ". Please check configuration and check the SQL server is up.";
							log.error(msg);

							AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, new Exception()), true, 60_000L);
						}
						if (!disableByError) {
							log.error("Mode[" + mode + "] disabled.");
						}
						disableByError = stopOnDBError;
					}
					return true;
				}

			}, 1L, reconnectTime, TimeUnit.MILLISECONDS);
		}

		try {
			openConnection();
		}
		catch (SQLException e) {
			log.error(e.getMessage(), e);
			if (!disableByError) {
				log.error("Mode[" + mode + "] disabled.");
			}

			disableByError = stopOnDBError;
		}

		if (disableByError) {
			throw new DeviceException(17, "Mode[" + mode + "] cannot start because of an earlier error: "
					+ connectionError);
		}

		// The dispatcher is created once and reused across start/stop cycles; because a Thread can
		// be started only once, start is guarded by isAlive.
		if (dispatcher == null) {
			dispatcher = new QueueDispatcher();
		}
		if (!dispatcher.isAlive()) {
			dispatcher.start();
		}

		if (printerHandler != null) {
			CronManager.getGlobal().removeSpecification(printerHandler);
		}
		// Any earlier report registration is removed first, so only one printer schedule is active
		// at a time.
		printerHandler = CronManager.getGlobal().addSpecification(reporterSpec, printer);

		// The dispatcher is unpaused before super.start, so it is ready to drain reads as soon as
		// they arrive.
		dispatcher.startStop(true);
		super.start();
	}

	@Override
	public void stop() {
		if (dispatcher != null) {
			// Pausing blocks the dispatcher only while the queue is empty; tags already queued are
			// still taken, and shouldAlarm returns false for them once the connection is closed.
			dispatcher.startStop(false);
		}
		if (conn != null) {
			try {
				conn.close();
				String msg = "Successfully closed connection to DB[" + connString + "]";
				log.info(msg);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, msg, null), true, 60_000L);
			}
			catch (SQLException e) {
				log.error(e.getMessage(), e);
				String msg = "Error closing connection to DB[" + connString + "]";
				log.warn(msg);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, e), true, 60_000L);
			}
		}
		if (checkDBTask != null) {
			// Passing true lets cancel interrupt a connection check that is in progress.
			checkDBTask.cancel(true);
			checkDBTask = null;
		}

		if (printerHandler != null) {
			CronManager.getGlobal().removeSpecification(printerHandler);
			printerHandler = null;
		}

		super.stop();
	}

	private void prepareQuery() throws DeviceException {
		if (conn != null) {
			try {
				// Turns the alias into a JDBC placeholder; for example, "WHERE epc = ${epc}"
				// becomes "WHERE epc = ?", which applyParams then binds.
				String realQuery = StringUtil.replaceString(alarmQuery.getSQL(), "${epc}", "?");
				if (st != null) {
					try {
						st.close();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				st = conn.prepareStatement(realQuery);
			}
			catch (SQLException e) {
				String freqId = this.getClass().getName() + "SQL_alarm4";
				if (LogUtil.shouldLogWithTimeFrequency(freqId, 60_000L)) {
					String msg = "Device[" + device.getID() + "] Error executing alarm query[" + alarmQuery.getSQL() + "]";
					log.error(msg, e);

					AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, e), true, 60_000L);
				}
				throw new DeviceException(17, e);
			}
		}
	}

	@Override
	public boolean shutdown() {
		if (dispatcher != null) {
			dispatcher.shutdown();
		}
		return super.shutdown();
	}

	@Override
	public void callback(Event event) {
		// Only error events are handled; any other event is ignored.
		if (handleErrorEvents(event)) {
			return;
		}
	}

	/**
	 * These counters track processPossibleAlarm calls and executed queries, and the printer logs
	 * them with the query time statistics.
	 */
	private long totalProcessed = 0;
	private long totalQueries = 0;
	private MeasureStats queryTime = MeasureStats.getStats();

	/**
	 * Runs each time reporterSpec fires; it only logs the counters and returns false.
	 */
	private CronCallback printer = new CronCallback() {
		@Override
		public boolean callback(CronHandler handler) {
			log.info("SQLAlarm200ReadMode() total processed: " + totalProcessed + " total queries: " + totalQueries + " Query time: " + queryTime);

			return false;
		}
	};

	private CronHandler printerHandler;

	@Override
	protected void processPossibleAlarm(TagDataX tag) {
		totalProcessed++;

		String epc = tag.getEPC().toHexString();

		// Cache keys are upper-case hex EPCs. A cached true alarms without querying, while a
		// cached false or a missing entry goes on to the queue.
		Boolean cached = queryCache.get(epc.toUpperCase());
		if (cached != null && cached) {
			if (debug) {
				log.info("SQL Alarm[" + epc + "]");
			}

			handleAlarm(tag);
			return;
		}

		// lastErrorTime is in nanoseconds, so the period is scaled up; for example, 120 000 ms
		// becomes 1.2e11 ns after a dispatcher error.
		if (System.nanoTime() - lastErrorTime < (errorVoidPeriod * 1000000L)) {
			return;
		}

		// When the queue is full, the oldest tag is removed and the new one is offered again, so
		// the latest reads are kept.
		if (!queue.offer(tag)) {
			TagDataX discarded = queue.poll();
			if (debug && !isInError) {
				log.warn("SQL queue is full. Tag[" + discarded + "] discarded");
			}

			queue.offer(tag);
		}

		// Wakes the dispatcher if it is waiting on the queue's monitor.
		synchronized (queue) {
			queue.notify();
		}
	}

	private class QueueDispatcher extends Thread {
		/**
		 * stop starts as true, so the thread waits until startStop(true) is called.
		 */
		private volatile boolean shutdown = false;
		private volatile boolean stop = true;

		public QueueDispatcher() {
			super("Welmevio.AdvanNet.SQLAlarm.QueueDispatcher");
		}

		public void shutdown() {
			// Clearing stop as well makes the wait loop in run exit promptly once it is notified.
			stop = false;
			shutdown = true;
			synchronized (queue) {
				queue.notifyAll();
			}
		}

		public void startStop(boolean start) {
			stop = !start;
		}

		@Override
		public void run() {
			TagDataX tag = null;
			StringBuilder sb = new StringBuilder();
			while (!shutdown) {
				try {
					if (shutdown) {
						return;
					}

					if (inCommError) {
						try {
							Thread.sleep(inCommErrorWaitPeriod);
						}
						catch (InterruptedException e) {
							return;
						}
					}

					inCommError = false;

					// Each wait lasts at most 10 s before the loop checks again; the loop waits
					// only while the dispatcher is paused and the queue is empty.
					while (stop && queue.isEmpty()) {
						synchronized (queue) {
							queue.wait(10_000);
						}
					}

					if (shutdown) {
						return;
					}

					if (queue.isEmpty()) {
						continue;
					}

					// Both times are taken once per batch: isTooOld measures every tag against the
					// batch start, and queryMillis grows across the batch rather than timing a
					// single query.
					long now = System.currentTimeMillis();
					long nowNanos = System.nanoTime();
					while ((tag = queue.poll()) != null) {
						TagDataX td = tag;
						// One stale tag clears the whole queue; for example, with maxQueueTime 15
						// 000, a tag read at 1 000 checked at 17 000 is 16 000 ms old and is
						// discarded.
						if (isTooOld(tag, now)) {
							log.warn("Discarding tag[" + tag.getEPC() + "] as it has been too much time in the queue. Queue is cleared.");
							queue.clear();
							break;
						}

						boolean isAlarmed = shouldAlarm(tag);
						long queryMillis = (System.nanoTime() - nowNanos) / 1000000;
						if (debug || queryMillis > 200) {
							log.info("Query time: " + queryMillis + " ms");
						}
						if (isAlarmed) {
							if (queryCacheTime > 0) {
								queryCache.put(td.getEPC().toHexString().toUpperCase(), true, queryCacheTime);
							}

							// A failure in handleAlarm is logged, and the batch goes on with the
							// next tag.
							try {
								handleAlarm(td);
								if (debug) {
									log.info("Alarm[" + td.getEPC() + "]");
								}
							}
							catch (Exception e) {
								log.error("", e);
							}
							continue;
						}

						// A negative result is cached as false, which processPossibleAlarm treats
						// the same as no entry and queries again.
						if (queryCacheTime > 0) {
							queryCache.put(td.getEPC().toHexString().toUpperCase(), false, 0L);
						}
					}
				}
				catch (InterruptedException e) {
					return;
				}
				catch (OutOfMemoryError e) {
					log.error(e.getMessage(), e);
					System.exit(45);
				}
				catch (Throwable t) {
					log.error("Error dispatching reads: " + t.getMessage());
					if (LogUtil.shouldLogWithTimeFrequency(getClass().hashCode(), 1800_000L)) {
						log.error("", t);
					}

					lastErrorTime = System.nanoTime();
					isInError = true;
				}
			}
		}

		private boolean isTooOld(TagDataX tag, long now) {
			// Both values are wall-clock milliseconds, so this comparison assumes the tag
			// timestamp comes from System.currentTimeMillis.
			long readTime = tag.getTimestamp();
			return now - readTime > maxQueueTime;
		}
	}

	/**
	 * A reused alias map for binding query parameters; in the code here, only the dispatcher
	 * thread touches it, through shouldAlarm.
	 */
	Map<String, Object> m = new HashMap<String, Object>();
	/**
	 * Holds a System.nanoTime value, not epoch milliseconds, and is compared only against
	 * nanoTime.
	 */
	public long lastErrorTime;
	public boolean isInError;

	private boolean shouldAlarm(TagDataX tag) throws SQLException, ClassNotFoundException, IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException, DeviceException {
		// This method does not reconnect; it returns false and leaves recovery to checkDBTask.
		if (conn == null || conn.isClosed() || (st == null || st.isClosed())) {
			String freqId = this.getClass().getName() + "SQL_connerr";
			if (LogUtil.shouldLogWithTimeFrequency(freqId, 120_000L)) {
				String msg = "DB connection is in error. Waiting for automatic reconnect...";
				log.error(msg);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, msg, null), true, 60_000L);
			}
			return false;
		}

		long now = System.nanoTime();
		totalQueries++;
		String epc = tag.getEPC().toHexString();

		// Old bindings are cleared, then the EPC is bound by its alias name through applyParams.
		st.clearParameters();
		m.put("epc", epc);
		alarmQuery.applyParams(st, m);
		ResultSet res = st.executeQuery();
		queryTime.addMeasure(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - now));

		// Any row counts as a match. Without invert, a row means alarm; with invert, no row means
		// alarm.
		if (res != null && (res.next())) {
			if (!invert) {
				if (queryCacheTime > 0) {
					queryCache.put(epc.toUpperCase(), true, queryCacheTime);
				}

				StringBuilder sb = new StringBuilder(epc);
				// Keeps the latest alarmed EPC for each antenna, replacing the previous entry.
				alarmTags.put((int) tag.getAntenna(), sb);

				log.info("Alarm[" + epc + "]");
				return true;
			}
			else {
				log.info("EPC[" + epc + "] is not alarmed");
				if (queryCacheTime > 0) {
					queryCache.put(epc.toUpperCase(), false, 0L);
				}
			}
		}
		else {
			if (invert) {
				if (queryCacheTime > 0) {
					queryCache.put(epc.toUpperCase(), true, queryCacheTime);
				}
				alarmTags.put((int) tag.getAntenna(), new StringBuilder(epc));
				log.info("Alarm[" + epc + "]");
				return true;
			}
			log.info("EPC[" + epc + "] is not alarmed");
			if (queryCacheTime > 0) {
				queryCache.put(epc.toUpperCase(), false, 0L);
			}
		}
		return false;
	}

	@Override
	public Map toXMap() {
		Map xmap = super.toXMap();
		XMLMarshallableUtil.setString(xmap, "driverClass", driverClass);
		XMLMarshallableUtil.setString(xmap, "connString", connString);
		XMLMarshallableUtil.setString(xmap, "user", user);
		XMLMarshallableUtil.setString(xmap, "password", password);
		XMLMarshallableUtil.setString(xmap, "queryString", queryString);
		XMLMarshallableUtil.setBoolean(xmap, "invert", invert);
		XMLMarshallableUtil.setInt(xmap, "queryCacheTime", queryCacheTime);

		XMLMarshallableUtil.setInt(xmap, "errorVoidPeriod", errorVoidPeriod);
		XMLMarshallableUtil.setInt(xmap, "timeout", timeout);
		XMLMarshallableUtil.setString(xmap, "user", user);
		XMLMarshallableUtil.setString(xmap, "password", password);
		XMLMarshallableUtil.setInt(xmap, "queryCacheTime", queryCacheTime);
		XMLMarshallableUtil.setBoolean(xmap, "soundOnQueryError", soundOnQueryError);
		XMLMarshallableUtil.setBoolean(xmap, "generateAlarmOnError", generateAlarmOnError);

		return xmap;
	}

	@Override
	public void fromXMap(Map xmap) throws InvalidFormatException {
		super.fromXMap(xmap);
		driverClass = XMLMarshallableUtil.getString(xmap, "driverClass");
		connString = XMLMarshallableUtil.getString(xmap, "connString");
		user = XMLMarshallableUtil.getString(xmap, "user");
		password = XMLMarshallableUtil.getString(xmap, "password");
		queryString = XMLMarshallableUtil.getString(xmap, "queryString");
		invert = XMLMarshallableUtil.getBoolean(xmap, "invert");

		alarmQuery = new AliasesStatement(queryString, null, params);
		queryCacheTime = XMLMarshallableUtil.getInt(xmap, "queryCacheTime");

		errorVoidPeriod = XMLMarshallableUtil.getInt(xmap, "errorVoidPeriod", DEFAULT_ERROR_PERIOD);
		timeout = XMLMarshallableUtil.getInt(xmap, "timeout", DEFAULT_TIMEOUT);
		user = XMLMarshallableUtil.getString(xmap, "user");
		password = XMLMarshallableUtil.getString(xmap, "password");
		soundOnQueryError = XMLMarshallableUtil.getBoolean(xmap, "soundOnQueryError", false);
		generateAlarmOnError = XMLMarshallableUtil.getBoolean(xmap, "generateAlarmOnError", false);
		queryCacheTime = XMLMarshallableUtil.getInt(xmap, "queryCacheTime", DEFAULT_CACHE_TIME);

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
	 * All three defaults are in milliseconds: 120 000 for the error period, 1 000 for the timeout
	 * and 5 000 for the cache time.
	 */
	private static final int DEFAULT_ERROR_PERIOD = 2 * 60 * 1000;
	private static final int DEFAULT_TIMEOUT = 1000;
	private static final int DEFAULT_CACHE_TIME = 5000;
	private String sqlADConf;
}
