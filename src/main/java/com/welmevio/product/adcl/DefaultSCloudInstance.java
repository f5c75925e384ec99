/*
 * Controls a local SCloud process through named OS commands and sends messages to it over a bus
 * client. start, stop and restart are synchronized, and start and stop each ignore a call that
 * comes within a configured period of the previous one, using System.nanoTime stamps. isRunning
 * judges state from a process-count command and falls back to probing a local port. Settings live
 * in a properties file cached in props, reloaded when forced or when the cache is older than 30
 * seconds, and rewritten whole by addOrOverrideParams. connect must be called before posting; each
 * non-ping post stamps lastPost, and a failed post may trigger a restart that is deferred while
 * posts are recent.
 */
package com.welmevio.product.adcl;

import com.welmevio.busclient.Busclient;
import com.welmevio.busclient.BusclientManager;
import com.welmevio.busclient.util.BusClientUtil;
import com.welmevio.os.OSManager;
import com.welmevio.os.linux.LinuxUtil;
import com.welmevio.spec.advancloud.SCloudException;
import com.welmevio.spec.advancloud.SCloudInstance;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.net.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;

public class DefaultSCloudInstance implements SCloudInstance {
	private static final ClassLog log = ClassLog.getClassLog("[SCLOUD]");
	/**
	 * These settings are read once from global configuration, when the instance is built.
	 */
	private String CONF_FILE_NAME = ConfigurationHelper.getGlobal().getStringX(
			"com.welmevio.scloud.ConfFile", "com.welmevio.scloud.ConfFile", "/home/appuser/scloud/config/config.properties");
	/**
	 * Converted to nanoseconds so it compares directly with System.nanoTime differences; the 5
	 * given here becomes 5,000,000,000 ns.
	 */
	private long COMMAND_REPEAT_PERIOD = TimeUnit.SECONDS.toNanos(ConfigurationHelper.getGlobal().getIntX(
			"com.welmevio.scloud.CommandRepeatPeriod", "com.welmevio.scloud.CommandRepeatPeriod", 5));
	/**
	 * Converted to milliseconds for the Thread.sleep in stop; 5 seconds becomes 5000.
	 */
	private int WAIT_AFTER_FLUSH_MILLIS = (int) TimeUnit.SECONDS.toMillis(ConfigurationHelper.getGlobal().getIntX(
			"com.welmevio.scloud.WaitAfterFlush", "com.welmevio.scloud.WaitAfterFlush", 5));
	/**
	 * Port on localhost that isRunning probes when the process-count command cannot be used.
	 */
	private int SCLOUD_TEMPLATE_PORT = ConfigurationHelper.getGlobal().getIntX(
			"com.welmevio.scloud.SCloudtemplatePort", "com.welmevio.scloud.SCloudtemplatePort", 7499);
	/**
	 * Command IDs passed to the OS management layer; the X2 shutdown command is tried only after
	 * the first shutdown path throws.
	 */
	private static final String SHUTDOWN_CMD_ID_X = "scloud.ShutdownX";
	private static final String SHUTDOWN_CMD_ID_X2 = "scloud.ShutdownX2";
	private static final String START_CMD_ID = "scloud.Start";
	private static final String COUNT_CMD_ID = "scloud.KClientCount";
	private static final String HOST_PROP_NAME = "host";
	private static final String CODE_PROP_NAME = "code";
	private static final String PING_OPID = "ping";

	/**
	 * Starts at construction time, so postMessageReal cannot trigger an automatic restart until
	 * restartPeriodNanos has passed (10 minutes with the 10 given here).
	 */
	private long lastRestart = System.nanoTime();
	private long restartPeriodNanos = TimeUnit.MINUTES.toNanos(ConfigurationHelper.getGlobal().getIntX(
			"com.welmevio.adcl.SCloudRestartPeriodMins", "com.welmevio.adcl.SCloudRestartPeriodMins", 10));

	/**
	 * A failed post triggers a restart only if the last non-ping post is older than this period.
	 */
	private long minErrorPeriodNanos = TimeUnit.MINUTES.toNanos(ConfigurationHelper.getGlobal().getIntX(
			"com.welmevio.adcl.MinErrorPeriodNanos", "com.welmevio.adcl.MinErrorPeriodNanos", 5));
	
	private boolean enableRestart = ConfigurationHelper.getGlobal().getBooleanX(
			"com.welmevio.adcl.EnableRestart", "com.welmevio.adcl.EnableRestart", true);

	private boolean debug = ConfigurationHelper.getGlobal().getBooleanX(
			"com.welmevio.adcl.Debug", "com.welmevio.adcl.Debug", false);
	
	/**
	 * restart(false) is deferred while the last non-ping post is within this window, and the
	 * deferred task sleeps this long between its checks.
	 */
	private long inactivityMinNanos = TimeUnit.SECONDS.toNanos(ConfigurationHelper.getGlobal().getIntX(
			"com.welmevio.adcl.InactivityMinSecs", "com.welmevio.adcl.InactivityMinSecs", 60));

	private boolean	debugPosts = ConfigurationHelper.getGlobal().getBooleanX(
			"com.welmevio.adcl.DebugPosts", "com.welmevio.adcl.DebugPosts", true);
	

	private File confFile;
	private long lastStartCommand;
	private long lastStopCommand;
	private long lastPost;
	private Properties props;
	private long lastLoadedProps;
	/**
	 * Cached props are treated as fresh for this long; only a non-forced loadConfFile honours it.
	 */
	private long loadedPropsPeriod;

	private String host;
	private String token;
	private Busclient busclient;

	/**
	 * Pending deferred restart, if any; each new restart request cancels it, so at most one
	 * deferred restart is scheduled.
	 */
	private ScheduledFuture<?> restartTask;

	public DefaultSCloudInstance() {
		this.confFile = new File(this.CONF_FILE_NAME);
		this.props = new Properties();
		this.lastLoadedProps = 0;
		this.loadedPropsPeriod = TimeUnit.SECONDS.toNanos(30);
		this.lastStartCommand = 0;
		this.lastStopCommand = 0;
		this.lastPost = 0;
	}

	/**
	 * Does nothing when called within COMMAND_REPEAT_PERIOD of the previous call. The finally
	 * block stamps lastStartCommand even when the call is skipped or fails, so repeated calls keep
	 * pushing the window forward. With a 5 s period, after a call that runs, a call 3 s later is
	 * skipped, and a call 7 s later is also skipped, because 7 - 3 = 4 s is under the period.
	 */
	public synchronized void start() throws SCloudException {
		long now = System.nanoTime();
		try {
			if (now - lastStartCommand > COMMAND_REPEAT_PERIOD) {
				try {
					if (!this.isRunning()) {
						executeCommand(START_CMD_ID);
						// Stamping lastRestart here also delays the next automatic restart in
						// postMessageReal.
						this.lastRestart = now;
					}
				} catch (Exception e) {
					throw new SCloudException("start() Error while starting", e);
				}
			}
		} finally {
			this.lastStartCommand = now;
		}
	}

	@Override
	public synchronized void stop() throws SCloudException {
		long now = System.nanoTime();
		try {
			if (now - lastStopCommand > COMMAND_REPEAT_PERIOD) {
				try {
					if (this.isRunning()) {
						/*
						 * Before stopping the scloud instance, let's try to
						 * flush the data in case there is any pending data
						 */
						 try {
							// The flush posts with restart disabled, and any failure here is only
							// printed, so the shutdown command still runs; the sleep gives the
							// process time to drain.
							forceFlush();
							Thread.sleep(WAIT_AFTER_FLUSH_MILLIS);
						} catch (Exception e) {
							e.printStackTrace();
						}
						executeCommand(SHUTDOWN_CMD_ID_X);
					}
				} catch (Exception e) {
					// Reached when isRunning or the first shutdown command throws. If the second
					// command also fails, the exception thrown carries the first failure as its
					// cause.
					log.warn("Error executing: " + SHUTDOWN_CMD_ID_X + ". Trying with: " + SHUTDOWN_CMD_ID_X2);
					try {
						executeCommand(SHUTDOWN_CMD_ID_X2);
					} catch (Exception e2) {
						throw new SCloudException("stop() Error while stopping", e);
					}
				}
			}
		} finally {
			lastStopCommand = now;
		}
	}

	@Override
	public synchronized void restart(boolean force) throws SCloudException {
		final long now = System.nanoTime();
		if (!force && now - lastPost <= inactivityMinNanos) {
			SchedulerService ss = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
			if (ss == null) {
				this.restart(true);
				return;
			}
			if (this.restartTask != null) {
				this.restartTask.cancel(true);
			}
			log.info("Restart operation delayed, there is scloud activity at the moment...");
			// The task first runs 5 s later and checks up to five times, sleeping between checks;
			// after that it restarts anyway. With 60 s of inactivity required, the last check
			// happens at about 245 s and the forced restart at about 305 s. Any exception is
			// printed and the task returns false.
			this.restartTask = ss.scheduleTask(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					try {
						for (int i = 0; i < 5; i++) {
							long now = System.nanoTime();
							log.info("Attempting[" + (i + 1) + "] delayed restart operation...");
							if (now - lastPost > inactivityMinNanos) {
								restartReal();
								return true;
							}
							// Converts nanoseconds to milliseconds; 60 s becomes 60000.
							Thread.sleep(inactivityMinNanos / 1000000L);
						}
						log.info("Forcing delayed restart operation...");
						restartReal();
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			}, 5, TimeUnit.SECONDS);

		} else {
			// On the immediate path, any deferred restart is cancelled first so it cannot run a
			// second restart later.
			if (this.restartTask != null) {
				this.restartTask.cancel(true);
			}
			this.restartReal();
		}
	}

	/**
	 * Runs stop and then start; each keeps its own repeat guard, so either one does nothing if it
	 * ran within COMMAND_REPEAT_PERIOD. This method is not synchronized itself, but the stop and
	 * start it calls are.
	 */
	private void restartReal() throws SCloudException {
		log.info("Starting restart operation...");
		try {
			stop();
			start();
		} catch (Exception e) {
			throw new SCloudException("restart() Error while restarting", e);
		}
	}

	/**
	 * A null command result makes parseInt throw, and a non-numeric result does the same, so both
	 * cases go to the port probe. If the localhost lookup fails, it is printed and the result is
	 * false.
	 */
	public synchronized boolean isRunning() throws SCloudException {
		try {
			String res = executeCommand(COUNT_CMD_ID);
			if (res != null) {
				res = res.trim();
			}
			// Two is subtracted before testing: an output of "3\n" trims to 3 and gives 1, which
			// means running; "2" gives 0, which means not running.
			int counter = Integer.parseInt(res) - 2;
			if (counter > 0) {
				log.info("Seems kclient[" + counter + "] is running");
			} else {
				log.info("Seems kclient is not running");
			}
			return counter > 0;
		} catch (Exception e) {
			log.warn("Unable to check for existing KClient processes: " + e.getMessage(), e);
			try {
				if (NetworkUtil.isSocketOpened(InetAddress.getByName("localhost"), this.SCLOUD_TEMPLATE_PORT, 500)) {
					log.info("Seems kclient[socket-" + this.SCLOUD_TEMPLATE_PORT + "] is running");
					return true;
				} else {
					log.info("Seems kclient[socket-" + this.SCLOUD_TEMPLATE_PORT + "] is not running");
				}
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Forces a reload, then copies the properties into a LinkedHashMap and returns an unmodifiable
	 * snapshot. If the file is missing or unusable, the snapshot shows whatever props already
	 * held.
	 */
	public Map<String, String> getConfiguredParams() throws SCloudException {
		try {
			this.loadConfFile(true);
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (String key : props.stringPropertyNames()) {
				map.put(key, props.getProperty(key));
			}
			return Collections.unmodifiableMap(map);
		} catch (Exception e) {
			throw new SCloudException("getConfiguredParams() Error while getting params", e);
		}
	}

	@Override
	public void addOrOverrideParam(String name, String value) throws SCloudException {
		this.addOrOverrideParams(Collections.singletonMap(name, value));
	}

	/**
	 * The forced reload comes first so new values merge onto the current file contents before the
	 * whole set is written back. If the file does not exist, the cached props are written and the
	 * file is created. A null value makes setProperty throw, and this is rethrown as
	 * SCloudException.
	 */
	public void addOrOverrideParams(Map<String, String> params) throws SCloudException {
		try {
			this.loadConfFile(true);
			for (String key : params.keySet()) {
				String value = params.get(key);
				props.setProperty(key, value);
			}
			this.updateFile();
		} catch (Exception e) {
			throw new SCloudException("addOrOverrideParams() Error while saving params", e);
		}
	}

	@Override
	public String getHost() throws SCloudException {
		// Does not force a reload, so the value may be up to 30 s old; returns null when the key
		// is absent.
		this.loadConfFile(false);
		return props.getProperty(HOST_PROP_NAME);
	}

	@Override
	public String getCode() throws SCloudException {
		this.loadConfFile(false);
		return props.getProperty(CODE_PROP_NAME);
	}

	/**
	 * Creates the parent directory if needed and writes the whole property set, with a header that
	 * includes the AdvanNet version. A failure to change the file owner is only printed.
	 */
	private void updateFile() throws IOException {
		FileUtil.makeSureDirectoryExists(confFile.getParentFile());
		try (FileWriter writer = new FileWriter(confFile)) {
			props.store(writer, "Updated by AdvanNet" + AdvanNetManager.getGlobal().getAdvanNetStatus().getVersion());
		}
		try {
			LinuxUtil.changeOwner(confFile.toPath(), "appuser");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The finally block stamps lastLoadedProps even when the file is missing, is a directory,
	 * cannot be written, or fails to load, so a non-forced caller does not retry for
	 * loadedPropsPeriod. The three early returns keep the previous props unchanged. The write
	 * check runs after the attempted ownership change.
	 */
	private void loadConfFile(boolean force) throws SCloudException {
		long now = System.nanoTime();
		try {
			if (force || now - lastLoadedProps > loadedPropsPeriod) {
				log.info("Loading scloud settings...");
				if (!confFile.exists()) {
					log.info("Scloud config file does not exist: " + CONF_FILE_NAME);
					log.info("Scloud config file will be created if required");
					return;
				}
				if (confFile.isDirectory()) {
					log.info("Scloud config file is a directory: " + CONF_FILE_NAME);
					return;
				}
				try {
					LinuxUtil.changeOwner(confFile.toPath(), "appuser");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!confFile.canWrite()) {
					log.info("Scloud config file cannot be written: " + CONF_FILE_NAME);
					return;
				}
				// props is replaced before loading, so a load that fails partway leaves an empty
				// or partial set rather than the previous one; the failure is thrown, so
				// addOrOverrideParams does not write that set back over the file.
				props = new Properties();
				try (FileInputStream in = new FileInputStream(confFile)) {
					props.load(in);
					log.info("SCloud properties: " + props.keySet() + "," + props.values());
				} catch (IOException e) {
					log.error("Scloud config cannot be loaded as a Properties file: " + CONF_FILE_NAME, e);
					throw new SCloudException("loadConfFile() Error while loading " + CONF_FILE_NAME, e);
				}
			}
		} finally {
			lastLoadedProps = now;
		}
	}

	/**
	 * An IOException is logged and rethrown, so the caller sees the command fail.
	 */
	private String executeCommand(String commandID) throws IOException {
		// Whatever the OS layer returns, null included, is logged and returned unchanged.
		String res = null;
		try {
			res = OSManager.getGlobal().getOSManagement().executeCommand(commandID);
			log.info("Executed SCloud command[" + commandID + "]: " + res);
		} catch (IOException e) {
			log.error("Error executing SCloud command[" + commandID + "]: " + e.getMessage(), e);
			throw e;
		}
		return res;
	}

	@Override
	public void postMessage(String fromid, String toid, String opid, String content) {
		this.postMessageReal(fromid, toid, opid, content, true);
	}

	@Override
	public void connect(String host, String token) {
		this.busclient = BusclientManager.getBusclient(host, token);
		this.host = host;
		this.token = token;
	}

	@Override
	public boolean isConnected() {
		if (this.busclient == null) {
			// Uses the same BUSCLIENT_NULL rate-limit key as postMessageReal, so both draw on one
			// limit.
			if (LogUtil.shouldLogWithTimeFrequency("BUSCLIENT_NULL", 600000)) {
				log.warn("busclient has not been initialized");
			}
			return false;
		}
		return this.busclient.getIsConnected();
	}

	@Override
	public void forceFlush() {
		this.postMessageReal(null, null, "shutdownProcessing", "{}", false);
	}

	/**
	 * Returns false without posting only when connect has not been called. Returns true on
	 * success. On a RuntimeException it logs, may trigger a restart, then rethrows.
	 */
	private boolean postMessageReal(String fromid, String toid, String opid, String content, boolean rebootIfRequired) {
		if (this.busclient == null) {
			if (LogUtil.shouldLogWithTimeFrequency("BUSCLIENT_NULL", 600000)) {
				log.warn("busclient has not been initialized");
			}
			return false;
		}
		try {
			BusClientUtil.postMessage(host, token, fromid, toid, opid, content);
			if (this.debugPosts) {
				// When post debugging is on, every non-ping post is logged, but pings are limited
				// by the PING_POST key. The token is shown as ***.
				if (!PING_OPID.equals(opid) || LogUtil.shouldLogWithTimeFrequency("PING_POST", 3600000)) {
					log.info("Posted[" + this.host + ",***," + fromid + "," + toid + "," + opid + ","
							+ content + ",]");
				}
			}

			// Pings do not count as activity, so periodic pings neither hold off a deferred
			// restart nor block the error-restart gate below.
			if (!PING_OPID.equals(opid)) {
				lastPost = System.nanoTime();
			}
			return true;
		} catch (RuntimeException e) {
			String msg = e.getMessage();
			if ("COULDNOTPOSTNOTOK".equals(msg)) {
				log.warn("Perhaps the data posted is not supported or SCloud instance may have been commanded to force a flush of the queue data.");
			}
			// The rate limit is keyed by the error message, so different errors are logged
			// independently; debug logs every one.
			if (debug || LogUtil.shouldLogWithTimeFrequency(msg, 300000)) {
				log.warn("postMessageReal() error[" + e.getClass().getName() + "]: " + msg);
				log.warn("postMessageReal() Data not posted[" + this.host + ",***," + fromid + "," + toid + "," + opid + "," + content + ",]");
			}

			/*
			 * It looks like something is wrong with scloud, let's try to restart
			 * it
			 */
			if (rebootIfRequired && enableRestart) {
				long now = System.nanoTime();
				// Both gates must pass. For example, if the last restart was 20 minutes ago but
				// the last post was 2 minutes ago, nothing happens. With the values given here the
				// last post is then over 5 minutes old, past the 60 s window, so restart(false)
				// runs at once instead of deferring. lastRestart is stamped even when the restart
				// fails, so the next attempt waits a full period.
				if (now - lastRestart > this.restartPeriodNanos && now - lastPost > minErrorPeriodNanos) {
					try {
						restart(false);
					} catch (SCloudException e1) {
						log.error("Error restarting scloud", e1);
					} finally {
						lastRestart = now;
					}
				}
			}
			// Rethrown after any restart attempt so the caller still sees the post fail.
			throw e;
		}
	}

	@Override
	public boolean ping() {
		try {
			postMessageReal(null, null, PING_OPID, "{}", false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean error(String id, String msg, Level level) {
		AssertUtil.assertNotNull(id);
		AssertUtil.assertNotNull(level);
		try{
			if(ObjectHelper.isNotVoid(msg)){
				postMessageReal(null, null, "error", "{\"value\":\""+ JSONUtil.escape(id) +"\",\"data\":{\"alarmStatus\": \""+level.toString()+"\",\"alarmText\": \""+JSONUtil.escape(msg)+"\"}}", true);
			}else{
				postMessageReal(null, null, "error", "{\"value\":\""+ JSONUtil.escape(id) +"\",\"data\":{\"alarmStatus\": \""+level.toString()+"\"}}", true);
			}			
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

}
