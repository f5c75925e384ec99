/*
 * Decides for each accepted tag read whether to raise an SQL EAS alarm by running a configured
 * SELECT query with the tag's EPC bound as its parameter. handleRead filters reads and passes them
 * to processPossibleAlarm, which alarms at once when a cached positive answer exists and otherwise
 * puts the tag on a bounded queue. The QueueDispatcher thread drains that queue, calls shouldAlarm
 * on the shared connection and prepared statement, writes results to queryCache and sends alarms.
 * onInit must run before start because it reads the settings and sizes the queue. start connects,
 * and a scheduled task calls openConnection again every reconnectTime ms; stop pauses the
 * dispatcher and closes the connection, and shutdown ends the thread.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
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

public class SQLAlarmReadMode extends EPCAlarmReadModeSupport implements RFIDDeviceCallback{
	/**
	 * Fallback for the timeout setting when fromXMap finds no value.
	 */
	private static final int DEFAULT_TIMEOUT = 1000;
	/**
	 * Fallback for errorVoidPeriod, in milliseconds: handleRead multiplies it by 1,000,000 to
	 * compare against nanoTime, so 120000 gives a 120 s window.
	 */
	private static final int DEFAULT_ERROR_PERIOD = 120000;
	/**
	 * Fallback for queryCacheTime in fromXMap; onInit uses 1500 instead.
	 */
	private static final int DEFAULT_CACHE_TIME = 5000;
	/**
	 * Static and shared by every instance: parameter index 1 is bound as a String from the ${epc}
	 * alias of each AliasesStatement.
	 */
	private static Map<Integer,Tuple> params = new HashMap<Integer, Tuple>();
	static{
		params.put(1, new Tuple("java.lang.String","${epc}"));
	}	
	private String alarmMaskHex;
	
	// SQL related parameters
	protected String driverClass;
	protected String connString;
	protected String user;
	protected String	password;
	/**
	 * Built from queryString in onInit and fromXMap; prepareQuery turns its ${epc} alias into a
	 * JDBC placeholder and applyParams fills it.
	 */
	private AliasesStatement alarmQuery;
	private String queryString;
	/**
	 * conn and st are used by start, the scheduled check task and the dispatcher thread; st is
	 * prepared again whenever a new connection is made.
	 */
	private Connection	conn;
	private PreparedStatement st;
	/**
	 * Text of the last connection failure, reported in the exception thrown by start; it is
	 * cleared after a successful connect.
	 */
	private String connectionError; 
	
	/**
	 * Maps an upper-case EPC to the last decision; only a true entry lets processPossibleAlarm
	 * skip the database.
	 */
	private ObjectCache<String,Boolean> queryCache;
	private int queryCacheTime;
	/**
	 * One permit, so only one caller builds a connection at a time; tryAcquire makes other callers
	 * return false at once instead of waiting.
	 */
	private Semaphore initSemaphore = new Semaphore(1);
	private int loginTimeoutSeconds;
	private boolean stopOnDBError;
	private boolean invert;
	/** time between reconnection attempts */
	private long 			reconnectTime;
	/**
	 * A non-null value means the check task is already scheduled, so a repeated start does not add
	 * a second one.
	 */
	private ScheduledFuture<?> checkDBTask = null;
	private boolean checkValidity;

	private int             timeout;
	private boolean         soundOnQueryError;
	private boolean         generateAlarmOnError;
	
	/**
	 * When true, the dispatcher sleeps inCommErrorWaitPeriod ms before its next pass and then
	 * clears the flag.
	 */
	private boolean inCommError = false;
	private int inCommErrorWaitPeriod = 60000;
	/**
	 * Milliseconds after a dispatcher failure during which handleRead ignores every read.
	 */
	private int errorVoidPeriod;

	/**
	 * Read only when init builds the queue, so changing it afterwards does not resize an existing
	 * queue.
	 */
	private int maxQueueSize = 32;
	private Queue<TagDataX> queue;
	private QueueDispatcher dispatcher;
	/**
	 * Maximum age in ms, measured from the tag's timestamp, before a queued tag is discarded.
	 */
	private int maxQueueTime = 15000;
	
	private String sqlADConf;
	/**
	 * nanoTime of the last dispatcher failure; it starts at 0.
	 */
	private long lastErrorTime;
	/**
	 * Set while dispatching fails; it silences the queue-full warning and is cleared after the
	 * next successful query.
	 */
	private boolean isInError;
	
	public SQLAlarmReadMode() {
		super(RFIDOperationMode.SQL_EAS_ALARM);
	}
	
	/**
	 * Reads the settings, then applies the JSON overrides, then calls init. This order lets
	 * maxQueueSize from sqlADConf set the queue capacity.
	 */
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper(); 
		driverClass = ch.getString("driverClass");
		connString = ch.getString("connString");
		user = ch.getString("user");
		password = ch.getString("password");
		queryString = ch.getString("queryString");
		alarmQuery = new AliasesStatement(queryString,null,params);

		queryCacheTime = ch.getInt("queryCacheTime", 1500);
		loginTimeoutSeconds = ch.getIntX("loginTimeoutSeconds", "com.welmevio.sqlalarm.LoginTimeoutSeconds", 4);
		checkValidity = ch.getBooleanX("checkValidity", "com.welmevio.sqlalarm.CheckValidity", true);
		stopOnDBError = ch.getBoolean("stopOnDBError", false);
		invert = ch.getBoolean("invert", false); // invert the alarm logic
		reconnectTime = ch.getInt("reconnectTime", 30000); 
		errorVoidPeriod = ch.getInt("errorVoidPeriod", DEFAULT_ERROR_PERIOD);
		sqlADConf = ch.getString("sqlADConf");
		// A cache set earlier is kept; if the configuration supplies none, init creates one.
		if(queryCache == null){
			queryCache = (ObjectCache<String, Boolean>) ch.getObject("queryCache");
		}
		// A parse error is logged and posted as a status message, and the mode keeps running with
		// default values.
		if(ObjectHelper.isNotVoid(sqlADConf)){
			try{
				parseADConf(sqlADConf);
			}catch(Exception e){
				String msg = "Error parsing Advanced JSON conf: " + sqlADConf;
				log.error(msg,e);
				if(log.isDebugEnabled())
					log.debug("",e);
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,"", "Conf Error (" + msg + ")",e),true,10000L);
			}
		}
		// the queue is sized from the settings read above
		init();
	}
	
	/**
	 * A null JSON result changes nothing, and a non-map result throws, which onInit catches. Keys
	 * that are absent fall back to the field defaults, for example {"maxQueueSize":64} gives
	 * capacity 64 and maxQueueTime 15000.
	 */
	private void parseADConf(String jsonConf){
		Object o = JSONUtil.fromJSON(jsonConf);
		if(o == null){
			return;
		}
		if(!(o instanceof Map)){
			throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());
		}
		Map m = ((Map)o);
		debug = ObjectHelper.getBoolean("debug", m, false);
		maxQueueSize = ObjectHelper.getInt("maxQueueSize", m, 32);
		inCommErrorWaitPeriod = ObjectHelper.getInt("inCommErrorWaitPeriod", m, 60000);
		maxQueueTime = ObjectHelper.getInt("maxQueueTime", m, 15000);
	}
	
	
	/**
	 * Each call replaces the queue, so any tags still queued are dropped.
	 */
	protected void init() {
		super.init();
		if(queryCache == null)
			queryCache = ObjectCacheManager.getNew("ALARM_QUERYCACHE", "ALARM_QUERYCACHE");
		// Capacity comes from maxQueueSize (32 unless parseADConf sets it).
		queue = new ArrayBlockingQueue<TagDataX>(maxQueueSize);
	}


	
	/**
	 * Returns true only when a new connection was opened and the statement prepared. It returns
	 * false when the open connection was only checked, when another thread holds the semaphore, or
	 * after a driver or connection failure.
	 */
	private boolean openConnection() throws SQLException, DeviceException{
		// The connection is reused only if it and the statement are open.
		// Otherwise a fresh connection is made.
		if(conn != null && !conn.isClosed() && (st != null && !st.isClosed())){
			// just checking the connection to force an exception
			if(checkValidity){
				// Any exception from the validity check is printed and swallowed, so the
				// connection stays as it is.
				try{
					// A connection that fails the check within 2 s is closed, so the next
					// check reconnects.
					if(!conn.isValid(2)) //2 seconds timeout
						conn.close();
				}catch(Exception e){ 
					e.printStackTrace();
				}
			}
		}else{
			boolean taken = false;
			try{
				// tryAcquire does not block, so a second caller leaves with false while the first
				// is still connecting.
				if(initSemaphore.tryAcquire())
					taken = true;
				else
					return false;
				// Loads the driver class so that DriverManager can find the driver for connString.
				Class.forName(driverClass);
			
				// DriverManager's login timeout is static, so this setting applies to every JDBC
				// connection in the JVM.
				DriverManager.setLoginTimeout(loginTimeoutSeconds);
	
				Properties properties = new Properties();
				// Derived from the same seconds value; the default of 4 gives "4000".
				properties.put("connectTimeout",""+(loginTimeoutSeconds*1000));
				// A database without user or password gets neither property.
				if (user != null) properties.put("user", user);
				if (password != null) properties.put("password", password);
				
				// The old connection is closed before conn is replaced, so it is not left open.
				if(conn != null){
					try{
						conn.close();
					}catch(SQLException e){
						log.error(e.getMessage(),e);
					}
				}
				conn = DriverManager.getConnection(connString, properties);
				connectionError = null;
				// Must follow getConnection because the statement is prepared on the new
				// connection.
				prepareQuery();
				String msg = "Successfully connected to DB[" + connString + "]";
				log.info(msg);
				
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO,msg,null),true,60000);

				return true;
			}catch(ClassNotFoundException e){
				// Logs at most once every 30 s per key, and connectionError is only updated when
				// the message is logged.
				String freqId = getClass().getName() + "SQL_alarm"; 
				if(LogUtil.shouldLogWithTimeFrequency(freqId, 30000)){
					connectionError = "Unable to find SQL driver: " + driverClass + ". Make sure db library exists in lib directory";
					log.error(connectionError);
					AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,connectionError,e),true,60000);
				}
				if(!disableByError){
					log.error("Mode["+mode+"] disabled.");
				}
				// With stopOnDBError false the mode stays enabled, so start does not throw for
				// this failure.
				disableByError = stopOnDBError;
			}catch(SQLException e){
				String freqId = getClass().getName() + "SQL_alarm2"; 
				if(LogUtil.shouldLogWithTimeFrequency(freqId, 30000)){
					connectionError = "Unable to connect to db:: " + connString + " [" + e.getMessage() + "]";
					log.error(connectionError,e);
					AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,connectionError,e),true,60000);
				}
				if(!disableByError){
					log.error("Mode["+mode+"] disabled.");
				}
				disableByError = stopOnDBError;
				return false;
			}finally{
				if(taken)
					initSemaphore.release();
			}
		}
		// Reached after the open connection was checked, or after a missing driver.
		return false;
	}

	@Override
	protected boolean getApplyEPCGen2Filter() {
		return filterMaskBitLength > 0 && !swFilterOnly;
	}

	/**
	 * Clears the read and query caches, checks the query, schedules the reconnect task, connects,
	 * and throws if the mode is disabled. After that it resumes the dispatcher and registers the
	 * statistics printer.
	 */
	public void start() throws DeviceException {
		timeCache.clear();
		timeCacheTID.clear();
		timeFilterRepeats.clear();
		timeReadCache.clear();
		timeFilterListCache.clear();
		queryCache.clear();
		disableByError = false;

		alarmQuery.setQuery(queryString);
		// A query that is not a SELECT marks the mode as disabled.
		if(!SQLUtil.verifySelectQuery(alarmQuery.getSQL())){
			log.error("Alarm query[" + alarmQuery + "] must be a SELECT query!!");
			log.error("Mode["+mode+"] disabled.");
			disableByError = true;
		}
		// Without a registered scheduler there is no periodic reconnect.
		SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
		if(ss != null){
			if(checkDBTask == null){
				// The first run comes after 1 ms, then again reconnectTime ms after each run
				// finishes.
				checkDBTask = ss.scheduleTaskWithFixedDelay(new SchedulerServiceCallback(){
	
					@Override
					public String getName() {
						return "checkDBTask";
					}
	
					@Override
					public boolean callback() {
						try{
							// Catches Throwable, which includes the DeviceException that
							// prepareQuery can throw.
							openConnection();
						}catch(Throwable e) {
							String freqId = getClass().getName() + "CONNERR"; 
							if(LogUtil.shouldLogWithTimeFrequency(freqId, 60000)){
								String msg = "Unable to verify connection to: " + connString + ". Please check configuration and check the SQL server is up.";
								log.error(msg);
								AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,msg,new Exception()),true,60000);
							}
							if(!disableByError){
								log.error("Mode["+mode+"] disabled.");
							}
							disableByError = stopOnDBError;
						}			
						return true;
					}
					
				}, 1, reconnectTime, TimeUnit.MILLISECONDS);
			}
		}		
		try{
			// If the check task holds the semaphore at this moment, this call returns false and
			// the task makes the connection.
			openConnection();

		}catch(SQLException e){
			log.error(e.getMessage(),e);
			if(!disableByError){
				log.error("Mode["+mode+"] disabled.");
			}
			disableByError = stopOnDBError;
		}

		// connectionError is null here when the SELECT check, not the connection, disabled the
		// mode.
		if(disableByError){
			throw new DeviceException(17,
					"Mode[" + mode + "] cannot start because of an earlier error: " + connectionError);
		}

		// The thread is created once and kept across stop and start; startStop(true) lets it wait
		// for work again.
		if(dispatcher == null)
			dispatcher = new QueueDispatcher();
		if(!dispatcher.isAlive()){
			dispatcher.start();
		}
		dispatcher.startStop(true);
		
		// Any earlier printer specification is removed first, so repeated starts register only
		// one.
		if(printerHandler != null)
			CronManager.getGlobal().removeSpecification(printerHandler);
		printerHandler = CronManager.getGlobal().addSpecification(reporterSpec,printer);
		super.start();
	}


	/**
	 * Pauses the dispatcher without ending the thread, then closes the connection. conn keeps its
	 * closed object, so the next openConnection finds it closed and reconnects.
	 */
	public void stop() {
		if(dispatcher != null)
			dispatcher.startStop(false);

		if (conn != null)
			try {
				conn.close();
				String msg = "Successfully closed connection to DB[" + connString + "]";
				log.info(msg);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO,msg,null),true,60000);
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				String msg = "Error closing connection to DB[" + connString + "]";
				log.warn(msg);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,msg,e),true,60000);
			}

		// cancel(true) may interrupt a check that is already running.
		if(checkDBTask != null){
			checkDBTask.cancel(true);
			checkDBTask = null;
		}
		if(printerHandler != null){
			CronManager.getGlobal().removeSpecification(printerHandler);
			printerHandler = null;
		}
		super.stop();
	}
	

	/**
	 * Replaces the alias with a JDBC placeholder, for example "SELECT 1 FROM alarms WHERE epc =
	 * ${epc}" becomes "... epc = ?". It closes the previous statement first and does nothing while
	 * conn is null.
	 */
	private void prepareQuery() throws DeviceException{
		if(conn != null){
			try {
				String realQuery = StringUtil.replaceString(alarmQuery.getSQL(),
										"${epc}","?");
				if(st != null){
					try{
						st.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				st = conn.prepareStatement(realQuery);
			} catch (SQLException e) {
				String freqId = getClass().getName() + "SQL_alarm4"; 
				if(LogUtil.shouldLogWithTimeFrequency(freqId, 60000)){
					String msg = "Device["+device.getID() +"] Error executing alarm query["+alarmQuery.getSQL()+"]";
					log.error(msg,e);
					AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,msg,e),true,60000);
				}
				// Throws whether or not the 60 s log throttle lets the message through.
				throw new DeviceException(17,e);
			}
		}
	}
	
	
	/**
	 * Signals the dispatcher to end and wakes it, without waiting for the thread to finish.
	 */
	public boolean shutdown(){
		if(dispatcher != null)
			dispatcher.shutdown();
		return super.shutdown();
	}
	
	public void callback(RFIDDeviceCallback.Event event) {
		if(handleErrorEvents(event)) return;
	}

	@Override
	public void handleRead(RFIDReader reader,TagDataX tag) {
		if(System.nanoTime() - lastErrorTime < ((long)errorVoidPeriod) * 1000000L)
			return;

		if(tag == null || isInTagCache(tag))
			return;

		if(tag != null && !acceptsTag(tag)){
			return;
		}
		processPossibleAlarm(tag);
	}
	
	/**
	 * A cached true alarms right away. A cached false or a missing entry sends the tag to the
	 * queue for a fresh query.
	 */
	protected void processPossibleAlarm(TagDataX tag){
		totalProcessed++;
		String epc = tag.getEPC().toHexString();
		// The key is upper-cased so that EPC hex in either case shares one entry.
		Boolean cached = queryCache.get(epc.toUpperCase());

		try{
			if(cached != null && cached){
				if(debug)
					log.info("SQL Alarm["+epc+"]");
				sendAlarmEvent(tag, AlarmEvent.AlarmType.SQL_EAS);
			}else{
				// offer does not block when the queue is full. The oldest tag is removed to make
				// room, so with capacity 32 the 33rd waiting tag pushes out the head.
				if(!queue.offer(tag)){
					TagDataX discarded = queue.poll();
					if(debug && !isInError)
						log.warn("SQL queue is full. Tag["+discarded+"] discarded");
					queue.offer(tag);
				}
				// notify must hold the queue monitor, which is the same one the dispatcher waits
				// on.
				synchronized(queue){
					queue.notify();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes the SQL settings next to the superclass entries, using the keys that fromXMap reads.
	 */
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m,"driverClass",driverClass);
		XMLMarshallableUtil.setString(m,"connString",connString);
		XMLMarshallableUtil.setString(m,"user",user);
		XMLMarshallableUtil.setString(m,"password",password);
		XMLMarshallableUtil.setString(m,"queryString",queryString);
		XMLMarshallableUtil.setBoolean(m,"invert",invert);
		XMLMarshallableUtil.setInt(m,"queryCacheTime",queryCacheTime);
		XMLMarshallableUtil.setInt(m,"errorVoidPeriod",errorVoidPeriod);
		XMLMarshallableUtil.setInt(m,"timeout",timeout);
		XMLMarshallableUtil.setString(m,"user",user);
		XMLMarshallableUtil.setString(m,"password",password);
		XMLMarshallableUtil.setInt(m,"queryCacheTime",queryCacheTime);
		XMLMarshallableUtil.setBoolean(m,"soundOnQueryError",soundOnQueryError);
		XMLMarshallableUtil.setBoolean(m,"generateAlarmOnError",generateAlarmOnError);
		return m;
	}

	
	/**
	 * queryCacheTime is read twice, and the second read, which falls back to DEFAULT_CACHE_TIME,
	 * sets the final value.
	 */
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		driverClass = XMLMarshallableUtil.getString(m, "driverClass");
		connString = XMLMarshallableUtil.getString(m, "connString");
		user = XMLMarshallableUtil.getString(m, "user");
		password = XMLMarshallableUtil.getString(m, "password");
		queryString = XMLMarshallableUtil.getString(m, "queryString");
		invert = XMLMarshallableUtil.getBoolean(m, "invert", false);
		alarmQuery = new AliasesStatement(queryString,null,params);
		queryCacheTime = XMLMarshallableUtil.getInt(m,"queryCacheTime");
		errorVoidPeriod = XMLMarshallableUtil.getInt(m, "errorVoidPeriod", DEFAULT_ERROR_PERIOD);
		timeout = XMLMarshallableUtil.getInt(m, "timeout", DEFAULT_TIMEOUT);
		user = XMLMarshallableUtil.getString(m, "user");
		password = XMLMarshallableUtil.getString(m, "password");
		soundOnQueryError = XMLMarshallableUtil.getBoolean(m,"soundOnQueryError",false);
		generateAlarmOnError = XMLMarshallableUtil.getBoolean(m,"generateAlarmOnError",false);
		queryCacheTime = XMLMarshallableUtil.getInt(m,"queryCacheTime",DEFAULT_CACHE_TIME);
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer(getMode().toString());
		sb.append("[");
		sb.append("on:" + onTime);
		sb.append(",off:" + offTime);
		sb.append(",alarmMaskHex:" + alarmMaskHex);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Reused parameter map for shouldAlarm, which is called only from the dispatcher thread.
	 */
	Map<String,Object> m = new HashMap<String, Object>();


	/**
	 * totalProcessed is counted in processPossibleAlarm and totalQueries in shouldAlarm; the
	 * printer reports both.
	 */
	private long totalProcessed = 0;
	private long totalQueries = 0;
	private MeasureStats queryTime = MeasureStats.getStats();
	/**
	 * Logs the counters and query-time statistics each time reporterSpec fires.
	 */
	private CronCallback printer = new CronCallback(){

		@Override
		public boolean callback(CronHandler handler) {
			log.info("SQLAlarmReadMode() total processed: " + totalProcessed + " total queries: " + totalQueries + " Query time: " + queryTime);
			return false;
		}
		
	};
	private CronHandler printerHandler;
	
	/**
	 * Returns false without a query while the connection is missing or closed, or the statement is
	 * closed, and logs that at most every 120 s. Otherwise it binds the EPC and runs the query. A
	 * row means alarm, or with invert no row means alarm. A positive result is cached for
	 * queryCacheTime and a negative one with time 0.
	 */
	private boolean shouldAlarm(TagDataX tag) throws SQLException, ClassNotFoundException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, DeviceException {
		if(conn == null || conn.isClosed() || (st != null && st.isClosed())){
			String freqId = getClass().getName() + "SQL_connerr"; 
			if(LogUtil.shouldLogWithTimeFrequency(freqId, 120000)){
				String msg = "DB connection is in error. Waiting for automatic reconnect...";
				log.error(msg);
				AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,msg,null),true,60000);
			}
			return false;
		}

		long now = System.nanoTime();
		totalQueries++;
		String epc = tag.getEPC().toHexString();
		st.clearParameters();
		m.put("epc",epc);
		alarmQuery.applyParams(st, m);
		ResultSet res = st.executeQuery();
		// Elapsed time is truncated to ms, so 3,500,000 ns is recorded as 3.
		queryTime.addMeasure(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-now));
		// Only whether a first row exists matters, not how many rows there are.
		if(res != null && res.next()){
			if(!invert){
				if(queryCacheTime > 0)
					queryCache.put(epc.toUpperCase(), true,queryCacheTime);
				
					log.info("Alarm["+epc+"]");
				return true;
			}

			log.info("EPC["+epc+"] is not alarmed");
			if(queryCacheTime > 0)
				queryCache.put(epc.toUpperCase(), false,0);
		}else{
			if(invert){
				if(queryCacheTime > 0)
					queryCache.put(epc.toUpperCase(), true,queryCacheTime);
				log.info("Alarm["+epc+"]");
				return true;
			}
			log.info("EPC["+epc+"] is not alarmed");
			if(queryCacheTime > 0)
				queryCache.put(epc.toUpperCase(), false,0);
		}

		return false;
  }

	/**
	 * Worker thread that waits on the queue's monitor. stop pauses waiting for new work and
	 * shutdown ends the loop.
	 */
	private class QueueDispatcher extends Thread{
		volatile private boolean shutdown = false;
		volatile private boolean stop = true;
		public QueueDispatcher() {
			super("Welmevio.AdvanNet.SQLAlarm.QueueDispatcher");
		}
		/**
		 * Clears stop so the wait loop can exit, then wakes every waiter so the shutdown flag is
		 * seen.
		 */
		public void shutdown(){
			stop = false;
			shutdown = true;
			synchronized(queue){
				queue.notifyAll();
			}
		}
		
		public void startStop(boolean start){
			this.stop = !start;
		}
		
		/**
		 * Each pass handles one batch. An exception stops the batch, marks the error and starts
		 * the next pass.
		 */
		public void run(){
			TagDataX tag = null;
			StringBuilder sb = new StringBuilder();
			while(!shutdown){
				try{
					if(shutdown)
						return;
					if(inCommError){
						try{
							Thread.sleep(inCommErrorWaitPeriod);
						}catch(InterruptedException e){
							return;
						}
					}
					inCommError = false;
					// wait for notification or periodically (every 10 seconds) check
					while(stop && queue.isEmpty()){
						synchronized(queue){
							queue.wait(10000);
						}
					}
					if(shutdown)
						return;
					if(queue.isEmpty())
						continue;
					
					// now is taken once per batch. With maxQueueTime 15000, a tag read 16 s before
					// the batch began is discarded and the whole queue cleared.
					long now = System.currentTimeMillis();
					long nowNanos = System.nanoTime();
					while((tag = queue.poll()) != null){
						TagDataX td = tag;
						if(isTooOld(tag, now)){
							log.warn("Discarding tag[" + tag.getEPC() + "] as it has been too much time in the queue. Queue is cleared.");
							queue.clear();
							break;
						}
						// An exception here skips the rest of the batch and reaches the Throwable
						// handler below.
						boolean isAlarmed = shouldAlarm(tag); 
						isInError = false;
						// Measured from the start of the batch, so the value adds up across the
						// tags of one batch.
						long elapsedMs = (System.nanoTime()-nowNanos)/1000000L; 
						if(debug || elapsedMs > 200 ){
							log.info("Query time: " + (elapsedMs) + " ms");
						}
						if(isAlarmed){
							if(queryCacheTime > 0)
								queryCache.put(td.getEPC().toHexString().toUpperCase(), true,queryCacheTime);
							
							try{
								sendAlarmEvent(tag, AlarmEvent.AlarmType.SQL_EAS);
								if(debug){
									log.info("Alarm["+td.getEPC()+"]");
								}
							}catch(Exception e){
								log.error("",e);
							}
						}else{
							if(queryCacheTime > 0)
								queryCache.put(td.getEPC().toHexString().toUpperCase(), false,0);
						}
						
					}
				}catch(InterruptedException e){
					return;
				}catch(OutOfMemoryError e){
					log.error(e.getMessage(),e);
					// Out of memory ends the JVM with status 45.
					System.exit(45);
				}catch(Throwable t){
					// Setting lastErrorTime makes handleRead ignore reads for errorVoidPeriod. The
					// full stack trace is logged at most every 30 minutes.
					lastErrorTime = System.nanoTime();
					isInError = true;
					log.error("Error dispatching reads: " + t.getMessage());
					if(LogUtil.shouldLogWithTimeFrequency(getClass().hashCode(), 1800000)){
						log.error("",t);
					}
				}
			}
			
		}
		
		/**
		 * True when more than maxQueueTime ms lie between the tag's timestamp and the batch time;
		 * a difference exactly equal to the limit keeps the tag.
		 */
		private boolean isTooOld(TagDataX tag,long now){
			long readTime = tag.getTimestamp();
			if(now - readTime > maxQueueTime){
				return true;
			}
			return false;
		}
	}
}
