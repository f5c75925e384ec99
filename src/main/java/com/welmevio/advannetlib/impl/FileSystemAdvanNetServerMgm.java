/*
 * Launches an AdvanNet server as a separate java process built from a base directory's lib jars,
 * unless one already answers on localhost and forcing is off. start() resolves the directory,
 * builds a NUL-separated command line, spawns the process, registers a ServerContext under a
 * generated id, then waits on a shared lock until the daemon MonitorThread sees the start message
 * in the output or the boot time passes. The monitor polls every registered server's stdout and
 * stderr every 100 ms and echoes them to System.out. stop() and shutdown() close the streams and
 * destroy processes; shutdown also runs from a JVM shutdown hook and acts only once.
 */
package com.welmevio.advannetlib.impl;

import com.welmevio.advannetlib.spec.AdvanNetException;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.device.AdvanNetServerManagement;
import com.welmevio.os.OSUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.IDGenerator;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;

/**
 * An implementation that creates an AdvanNet Server using External JVM instance
 * and command line stuff. Conventions between AdvanNetLib and server are set up
 * here. If an instance is already detected running, it will do nothing.
 */
public class FileSystemAdvanNetServerMgm extends InitializableBase implements AdvanNetServerManagement {
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET_SERVER]");
	/**
	 * Signals that actual Advan server start, should come after this message
	 * appears in sysout. If not, somethings went wrong or instance was not
	 * detected as running at start.
	 */
	private static final String SERVER_START_OK = "REST service started";
	/**
	 * Whether to attempt to start an instance even if there is one already
	 * running.
	 */
	private static final boolean FORCE_BOOT = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.advannetlib.advannet.ForceBoot", false);
	/**
	 * Default time to wait for a successful server boot. A warning appears if
	 * server not up after this time.
	 */
	private static final long WAIT_TIME = ConfigurationHelper.getGlobal().getLong("com.welmevio.advannetlib.advannet.BootTime", 10 * 1000);
	/**
	 * Joins the lib entries of the -classpath argument; defaults to ";" on Windows and ":"
	 * elsewhere, overridable by configuration.
	 */
	private static final String SEPARATOR = ConfigurationHelper.getGlobal().getString("com.welmevio.advannetlib.advannet.ClasspathSeparator",
			OSUtil.IS_WINDOWS ? ";" : ":");

	/**
	 * Keyed by generated id; a concurrent map because the monitor thread iterates it while start()
	 * and stop() add and remove entries.
	 */
	private Map<String, ServerContext> servers = new ConcurrentHashMap<>();
	private MonitorThread monitor = null;
	/**
	 * Set once shutdown() has run, so a second call, such as the shutdown hook after an explicit
	 * shutdown, does nothing.
	 */
	private boolean down = false;
	/**
	 * The monitor thread notifies this object when it sees the start message, and start() waits on
	 * it.
	 */
	private Object lock = new Object();

	public void onInit() {
		super.onInit();
	}

	public FileSystemAdvanNetServerMgm() {
		// Each instance registers its own hook so spawned processes are destroyed when the JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				shutdown();
			}
		});
	}

	@Override
	public synchronized String start(Map<String, ?> context) throws AdvanNetLibException {
		if (instanceRunning()) {
			log.info("An instance of AdvanNet server has been detected.");
			if (!FORCE_BOOT)
				return null;
			log.info("Forcing start of new instance.");
		}
		String base = (String) context.get("dir");
		if (ObjectHelper.isVoid(base)) {
			log.error("Missing base directory for AdvanNet server.");
			return null;
		}
		File baseDir = figureOutBaseDir(base);
		if (baseDir == null) {
			log.error("Base directory[" + base + "] or env variables does not point to a valid AdvanNet server directory.");
			return null;
		}

		ServerContext sc = new ServerContext();
		sc.baseDir = baseDir;
		String command = prepareCommand(baseDir);
		if (command == null) {
			log.error("Unable to found server start script for system: " + OSUtil.OS_NAME + ": " + OSUtil.OS_ARCH);
			return null;
		}
		Process p = null;
		try {
			// Created lazily on the first launch; a daemon so it does not keep the JVM alive.
			if (monitor == null) {
				monitor = new MonitorThread();
				monitor.setDaemon(true);
				monitor.start();
			}
			// Splitting on NUL keeps paths containing spaces as single arguments; the working
			// directory is baseDir so the relative lib/ classpath entries resolve.
			p = Runtime.getRuntime().exec(command.split("\0"), null, baseDir);
			sc.process = p;
			sc.stderr = new BufferedInputStream(p.getErrorStream());
			sc.stdout = new BufferedInputStream(p.getInputStream());
			sc.id = IDGenerator.generateNewId("advannet.server.id");
			// Registered before waiting so the monitor can read this process's output and find the
			// start message.
			servers.put(sc.id, sc);

			long now = System.currentTimeMillis();
			synchronized (lock) {
				lock.wait(WAIT_TIME + 100);
			}
			// Elapsed time beyond WAIT_TIME means no notify came in time, e.g. with 10000 ms the
			// wait ends near 10100 ms; this only warns and the id is still returned.
			if (System.currentTimeMillis() - now > WAIT_TIME) {
				log.warn("Embedded AdvanNet server is taking a long time (more than " + WAIT_TIME
						+ " ms) to start. Either check no errors are produced ot increase it boot time settings.");
			}
			return sc.id;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			servers.remove(sc.id);
			p.destroy();
			Thread.currentThread().interrupt();
		}
		return null;
	}

	private boolean instanceRunning() {
		// Gets an instance from the global factory, points it at localhost and treats a successful
		// validate() as a running server; any of the caught exceptions counts as not running.
		DefaultAdvanNetServerInstance advannet = (DefaultAdvanNetServerInstance) ClassFactoryManager.getGlobal().getInstance("ADVANNET_INSTANCE");
		try {
			advannet.setAddress(InetAddress.getByName("127.0.0.1"));
			advannet.validate();
			return true;
		} catch (UnknownHostException e) {
			if (log.isDebugEnabled())
				log.debug("UnknownHostException validating AdvanNet server at localhost", e);
		} catch (AdvanNetException e) {
			if (log.isDebugEnabled())
				log.debug("AdvanNetException validating AdvanNet server at localhost", e);
		} catch (IOException e) {
			if (log.isDebugEnabled())
				log.debug("IOException validating AdvanNet server at localhost", e);
		}
		return false;
	}

	private String prepareCommandOld(File baseDir) {
		if (OSUtil.IS_WINDOWS)
			return "bin/AdvanNet.bat";
		else if (OSUtil.IS_LINUX || OSUtil.IS_MACOSX)
			return "bin/AdvanNet.sh";
		else
			return null;
	}

	/**
	 * Builds e.g. "java\0-classpath\0lib/a.jar:lib/b.jar\0-D...\0com.welmevio.agent.Start";
	 * returns null when lib is missing or cannot be listed.
	 */
	private String prepareCommand(File baseDir) {
		StringBuffer sb = new StringBuffer("java");
		sb.append("\0-classpath\0");
		File[] libs = new File(baseDir, "lib").listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Matches on the name suffix only, so any name ending in "jar" or "zip" is
				// included.
				return pathname.getName().endsWith("jar") || pathname.getName().endsWith("zip");
			}
		});
		if (libs == null)
			return null;
		for (File lib : libs) {
			sb.append("lib/" + lib.getName() + SEPARATOR);
		}
		// Removes the separator appended after the last jar.
		sb.deleteCharAt(sb.length() - 1);
		sb.append("\0-DLOG_LEVEL=info");
		sb.append("\0-Dcom.welmevio.system.defs=server,adrd-150-series,adrd-200-series");
		sb.append("\0-DAGENT_ID=advannetlib.local");
		sb.append("\0-Dsystemlog=0");
		sb.append("\0-DKEONNBASE=" + baseDir.getAbsolutePath());
		sb.append("\0-DKEONNDEPLOY=" + new File(baseDir, "conf").getAbsolutePath());
		sb.append("\0-Dlogback.configurationFile=" + new File(baseDir, "conf/META-INF/logback.xml").getAbsolutePath());
		sb.append("\0com.welmevio.agent.Start");

		return sb.toString();
	}

	/**
	 * Tries the given path, then the advannet.server.base system property, then
	 * ~/.advannet/server; the first that passes containsAdvanNetBase wins, otherwise null.
	 */
	private File figureOutBaseDir(String basedir) {
		File candidate = new File(basedir);
		if (containsAdvanNetBase(candidate))
			return candidate;
		String conf = System.getProperty("advannet.server.base");
		if (!ObjectHelper.isVoid(conf)) {
			candidate = new File(conf);
			if (containsAdvanNetBase(candidate))
				return candidate;
		}
		candidate = new File(System.getProperty("user.home"), ".advannet/server");
		if (containsAdvanNetBase(candidate))
			return candidate;

		return null;
	}

	private boolean containsAdvanNetBase(File candidate) {
		File connectors = new File(candidate, "conf/META-INF/connectors.xml");
		File devicesDir = new File(candidate, "templates/devices");
		File systemsDir = new File(candidate, "templates/systems");
		// A directory qualifies only if connectors.xml exists and both template directories are
		// directories.
		return connectors.exists() && devicesDir.isDirectory() && systemsDir.isDirectory();
	}

	@Override
	public void stop(String id) {
		// An unknown id is ignored. A stopped server's entry is removed from the map.
		ServerContext sc = servers.remove(id);
		if (sc != null) {
			try {
				sc.stderr.close();
				sc.stdout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sc.process.destroy();
		}
	}

	@Override
	public Set<String> getIds() {
		// Returns the live key view, so later starts and stops show through it.
		return servers.keySet();
	}

	private static class ServerContext {
		public String id;
		public Process process;
		public BufferedInputStream stderr;
		public BufferedInputStream stdout;
		public File baseDir;
		/**
		 * Holds the tail of earlier stdout so the start message can be matched across reads.
		 */
		public String recent = "";
	}

	private class MonitorThread extends Thread {
		private volatile boolean shutdown;

		public void run() {
			while (!shutdown) {
				for (String id : servers.keySet()) {
					// May be null when stop() removed the entry after the key was listed.
					ServerContext sc = servers.get(id);
					if (sc == null)
						continue;
					try {
						// Reading only what is available keeps one quiet process from blocking the
						// polling of the others.
						int i = sc.stdout.available();
						if (i > 0) {
							byte[] bb = new byte[i];
							sc.stdout.read(bb);
							String s = new String(bb);
							String seen = sc.recent + s;
							// the start message wakes up the waiting start() call
							if (seen.contains(SERVER_START_OK)) {
								synchronized (lock) {
									lock.notify();
								}
							}
							// Keeps the last length-1 characters: with a 20-character message, 19
							// are kept, so "REST serv" ending one read and "ice started" beginning
							// the next still match.
							sc.recent = seen.substring(Math.max(0, seen.length() - (SERVER_START_OK.length() - 1)));
							System.out.print("[" + id + "] OUT:" + s);
						}
						i = sc.stderr.available();
						if (i > 0) {
							byte[] bb = new byte[i];
							sc.stderr.read(bb);
							String s = new String(bb);
							System.out.print("[" + id + "] ERR:" + s);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					// Poll interval; an interrupt ends the loop.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	@Override
	public synchronized void shutdown() {
		if (!down) {
			if (monitor != null)
				monitor.shutdown = true;
			try {
				// Gives the monitor time to notice its flag before the streams it reads are
				// closed.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// Entries stay in the map; only streams and processes are closed.
			for (ServerContext sc : servers.values()) {
				try {
					sc.stderr.close();
					sc.stdout.close();
					sc.process.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			down = true;
		}
	}
}
