/*
 * Runs the agent as a kernel Module identified by an id. start resolves directories once through
 * KernelUtil properties and loads an optional hook. It then either idles forever in SILENT mode or
 * runs the startup body in an agent context, which marks the module running and starts the device
 * controller. stop tears down in a new agent context and clears the inited flags so that a later
 * start rebuilds everything. shutdown is a separate synchronized teardown that polls the running
 * flag while a start is still in progress.
 */
package com.welmevio.agent;

import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.kernel.spec.KernelMessage;
import com.welmevio.kernel.spec.Module;
import com.welmevio.kernel.util.KernelUtil;
import com.welmevio.spec.advannet.AdvanNetHook;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.EventUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.ihg.framework.service.Service;
import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ApplicationName;
import net.ihg.util.ApplicationNameStatic;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.log.LogManager;

public class StartWrapper implements Module {

	private static ClassLog log = ClassLogFactory.getLog("[ADVANNET]");
	/**
	 * The upper bound in milliseconds (one minute) that shutdown waits for a start in progress.
	 */
	private static long SHUTDOWN_WAITTIME = 60000;

	final Lock lock = new ReentrantLock();
	final Condition isInited = lock.newCondition();
	final Condition isRunning = lock.newCondition();

	/**
	 * Set at the top of start, outside the monitor. It is cleared when the startup body marks the
	 * module running or when start finds it already running. It stays true after a failed startup
	 * body or in SILENT mode.
	 */
	private boolean starting = false;
	/**
	 * Cleared by stop, so the next start resolves the directories again.
	 */
	private boolean inited = false;
	private boolean running = false;
	/**
	 * Set only by shutdown, never by stop.
	 */
	private boolean shutdown = false;
	
	private String id;
	
	/**
	 * Static and shared across modules; every start that finds a valid hook class replaces it.
	 */
	public static AdvanNetHook hook;


	public StartWrapper(String id) {
		this.id = id;
	}
	
	/**
	 * Reports success unconditionally, whatever the outcome of start.
	 */
	public boolean hasLoadedSuccessfully() {
		return true;
	}

	
	/**
	 * Teardown runs when the module is running or still starting (then it first waits up to
	 * SHUTDOWN_WAITTIME for the start); otherwise the call only logs. Unlike stop(), it sends no event and does not call the hook. The manager is shut down first,
	 * then the controller, services, cron and ApplicationName.
	 */
	public synchronized void shutdown() {
		
		log.info("AdvanNet["+id+"] Shutting down module...");
		if (starting || running) {
			if (starting) {
				long now = System.currentTimeMillis();
				// The startup body sets running without notifying, so this loop checks the flag
				// every 500 ms. If the body failed before setting running, or SILENT mode is on,
				// shutdown waits the full minute before tearing down.
				while (!running) {
					try {
						this.wait(500);
						if (System.currentTimeMillis() - now >  SHUTDOWN_WAITTIME) {
							log.warn("Waited more than "+SHUTDOWN_WAITTIME+" for the module to start. Proceed with shutdown.");
							break;
						}
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		
			//INFO: shut down AdvanNet
			com.welmevio.spec.advannet.AdvanNetManager.getGlobal().shutdown();

			DeviceController dc = ControllerManager.getDeviceInstance();
			if (dc != null) {
				dc.stop();
			}

			ServiceManager.getGlobal().stopServices();
			
			CronManager.getGlobal().stop();

			if (log.isDebugEnabled()) {
				log.info("thread: "+Thread.currentThread().getName() + " id: "+Thread.currentThread().getId());
			}
			
			ApplicationName.shutdown();

			this.running = false;
			this.shutdown = true;
		}
	}
	
	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Also returns true while a start is still in progress, since only running is checked.
	 */
	public boolean isStopped() {
		return !this.running;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public void start() {

		this.starting = true;
		
		synchronized (this) {
			// Checked under the monitor, so two concurrent starts cannot both pass while the first
			// is already running. The starting flag, however, was set before the lock was taken.
			if (this.running) {
				log.info("AdvanNet["+id+"] module already running.");
				this.starting = false;
				return;
			}
			
			if (!inited) {
				try {
					// A null file leaves that directory unset; an IOException is printed and the
					// next property is still tried.
					File f = KernelUtil.getPropertyAsFile("KEONNDEPLOY");
					if (f != null) {
						String path = f.getAbsolutePath();
						ApplicationName.setAppDeployDir(path);
						ApplicationNameStatic.setAppDeployDir(path);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
	
				try {
					File f = KernelUtil.getPropertyAsFile("KEONNBASE");
					if (f != null) {
						String path = f.getAbsolutePath();
						ApplicationName.setAppBaseDir(path);
						ApplicationNameStatic.setAppBaseDir(path);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				inited = true;
			}
		}

		log.info("AdvanNet["+id+"] starting up module...");

		// Unlike the standalone launcher, a successfully loaded hook is not logged here.
		String s = System.getProperty("com.welmevio.advannet.hook");
		if (!ObjectHelper.isVoid(s)) {
			try {
				Class cl = Class.forName(s);
				Object obj = cl.newInstance();
				if (!(obj instanceof AdvanNetHook)) {
					log.warn("AdvanNet hook class[" + s + "] is invalid. It does not implement AdvanNetHook interface.");
				} else {
					hook = (AdvanNetHook) obj;
					AdvanNetUtil.getStatus().setParameter("/runtime/hook", hook);
				}
			} catch (ClassNotFoundException e) {
				log.warn("AdvanNet hook class[" + s + "] cannot be found.");
			} catch (InstantiationException e) {
				log.warn("AdvanNet hook class[" + s + "] cannot be instantiated: " + e.getMessage());
			} catch (IllegalAccessException e) {
				log.warn("AdvanNet hook class[" + s + "] cannot be instantiated: " + e.getMessage());
			}
		}

		if (hook != null) {
			try {
				hook.onPreLoadConfig();
			} catch (Exception e) {
				log.error("Error executing onPreLoadConfig hook: " + e.getMessage(), e);
			}
		}
		
		
		
		// In SILENT mode the calling thread never returns: it sleeps in 500 ms steps and logs
		// roughly every 11 seconds. On the counter, i reaches 21 on the 22nd pass, which logs and
		// resets it. Only an interrupt ends the loop, and running is never set.
		if (ObjectHelper.isTrue(KernelUtil.getProperty("SILENT"))) {
			//this keeps module context without running (just a silent agent running in the JVM)
			int i = 0;
			while (true) {
				if (i++ > 20) {
					log.info("AdvanNet["+id+"] silent mode on");
					i = 0;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		
		try {

			new AgentContextExecute() {
				@Override
				protected Object run(Object param) {
					
					try {
						AdvanNetUtil.IS_MODULE = true;

						//disables LogManager default logger
						LogManager.useDefaultLogger(false);

						if (hook != null) {
							try {
								hook.onPreStart();
							} catch (Exception e) {
								log.error("Error executing onPreStart hook: " + e.getMessage(), e);
							}
						}

						int devices = DeviceManager.getGlobal().getManagement().getDevicesSize();
						if (devices != 0) {
							if (devices == 1) {
								log.info("Found " + devices + " device in configuration files.");
							} else {
								log.info("Found " + devices + " devices in configuration files.");
							}
						}
						
						log.info("AdvanNet module started successfully.");

						// Set before the startup event is sent and the controller is started, so a
						// controller failure still leaves the module marked running.
						running = true;
						starting = false;

						//notify online
						SystemEvent eb = (SystemEvent) AdvanNetEventUtil.createEvent(SystemEvent.class, 
								SystemEvent.SystemEventType.SYSTEM_STARTED_UP);
						AdvanNetEventUtil.sendEvent(eb, EventUtil.RUNTIME_ASYNCH_MAX_1);

						DeviceController dc = ControllerManager.getDeviceInstance();
						if (dc == null) {
							log.warn("No device controller configured.");
						} else {
							//inited and started
							dc.start();
						}

					} catch (Exception e) {
						log.error("AdvanNet general error: " + e.getMessage());
						if (log.isDebugEnabled()) {
							log.debug("", e);
						}
					}

					if (log.isDebugEnabled()) {
						log.info("thread: "+Thread.currentThread().getName() + " id: "+Thread.currentThread().getId());
					}

					
					// Runs after the startup body whether it succeeded or failed.
					ApplicationName.shutdown();
					
					return null;
				}

			}.start();

		} catch (Exception e) {
			e.printStackTrace();
			// On an INIT_ERROR message the module is stopped; unlike the standalone launcher, the
			// exception is not rethrown.
			if ("INIT_ERROR".equals(e.getMessage())) {
				log.error("Unable to start AdvanNet module");
				this.stop();
			} else {
				log.error("AdvanNet module general error: " + e.getMessage());
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
			}
		}

	}

	/**
	 * Only the running check is under the monitor. The hook's onStop runs on the caller, and the
	 * rest of the teardown runs inside a new agent context.
	 */
	public void stop() {
		synchronized (this) {
			if (!this.running) {
				log.info("AdvanNet["+id+"] module already stopped");
				return;
			}
		}
		
		log.info("AdvanNet["+id+"] Stopping reader controller.");

		if (hook != null) {
			try {
				hook.onStop();
			} catch (Exception e) {
				log.error("Error executing onStop hook: " + e.getMessage(), e);
			}
		}
		
		new AgentContextExecute() {
			@Override
			protected Object run(Object param) {
				
				try {
					log.info("AdvanNet. Shutting down controller.");

					AdvanNetEventUtil.sendEvent(
							AdvanNetEventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_SHUTING_DOWN),
							EventUtil.RUNTIME_ASYNCH);
					
					// Event and action processing are shut down before the GPIOMonitor service and
					// the controller stop, and the manager itself is shut down last.
					AdvanNetManager.getGlobal().getEventManagement().shutdown();
					AdvanNetManager.getGlobal().getActuatorManager().getActionExecutor().shutdown();
					Service s = ServiceManager.getGlobal().getService("GPIOMonitor");
					if (s != null) {
						s.stop();
					}
					DeviceController dc = ControllerManager.getDeviceInstance();
					if (dc == null) {
						log.warn("No device controller configured.");
					} else {
						dc.stop();
					}
					
					if (ServiceManager.getGlobal().servicesRunning()) {
						log.info("AdvanNet. Shutting down services...");
						ServiceManager.getGlobal().stopServices();
					}
					
					log.info("AdvanNet. Shutting down cron services...");
					CronManager.getGlobal().stop();
					
					//INFO: shut down AdvanNet
					com.welmevio.spec.advannet.AdvanNetManager.getGlobal().shutdown();
					
					log.info("AdvanNet shut down successfully.");
					
					// Reached only if every step above succeeded; after an exception these flags
					// keep their old values, and running stays true.
					running = false;
					StartWrapper.this.inited = false;
					// the agent's context is set up again by the next start()
					AgentContextExecute.inited = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}
		
		}.start();
	}

	@Override
	public void onKernelMessage(KernelMessage msg) {
		log.info("KernelMessage: "+msg.getType());
	}

	
	@Override
	public String getVersion() {
		return AdvanNetManager.getGlobal().getAdvanNetStatus().getVersion().getCompleteVersion();
	}

	
	@Override
	public void onPreUpgrade() {

		try {
			// The setting holds a comma-separated list of directories; each one is deleted in
			// turn, and the outcome is logged per directory. For the value "a,b", a is handled
			// first and then b. An exception stops the remaining deletions.
			String tmp = ConfigurationHelper.getGlobal().getString("com.welmevio.rest.aliasfile.AdvanNetCacheDir");
			if (ObjectHelper.isNotVoid(tmp)) {
				String msg = "";
				List<String> files = StringUtil.toList(tmp, ",");
				for (String f : files) {
					msg = "[onPreUpgrade] Removing cache dir[" + f + "]...";
					if (FileUtil.deleteDir(new File(f), true)) {
						msg += " Done";
					} else {
						msg += " Directory couldn't be removed.";
					}
					log.info(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}	
	
}
