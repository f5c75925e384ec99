/*
 * Boots the agent as a standalone process. main registers a JVM shutdown hook that calls stop and
 * then calls start. On its first call, start resolves the deploy and base directories from system
 * properties and loads an optional hook class. It then runs the startup body inside an agent
 * context nested in a context named advannet_session; that body calls the hook's pre-start
 * callback, applies parameters.xml and starts the device controller. The static hook is shared by
 * start and stop, and applyParameters reads from the deploy directory that start recorded.
 */
package com.welmevio.agent;

import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.agent.context.AgentContextUtil;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.spec.advannet.AdvanNetHook;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.SystemParam;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.ihg.framework.context.ContextExecute;
import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ApplicationName;
import net.ihg.util.ApplicationNameStatic;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMapManager;
import net.ihg.util.xmap.XMapParseException;
import net.ihg.util.xmap.XMapUtil;

public class Start {

	protected static ClassLog log = ClassLogFactory.getLog("[ADVANNET]");

	/**
	 * Guards the one-time setup in start, so a later call skips directory and hook resolution but
	 * still runs the context body again.
	 */
	protected boolean inited;
	/**
	 * Set inside the context body before the device controller starts, so isStarted returns true
	 * even when no controller exists or its start throws.
	 */
	protected boolean started = false;
	/**
	 * Set only after every teardown step in stop has returned, so a stop that throws partway can
	 * be run again.
	 */
	protected boolean shuttedDown = false;
	protected String clientName;

	/**
	 * Static, so it is shared by all instances; start assigns it only when the named class
	 * implements AdvanNetHook, and stop reads it.
	 */
	public static AdvanNetHook hook;

	public Start() {
	}

	public void start() {

		// Everything up to the inited flag runs only on the first call to start.
		if (!inited) {
	
			try {
				// A missing KEONNDEPLOY property throws inside this try and is only printed, so
				// startup continues without a deploy directory being recorded.
				String s = System.getProperty("KEONNDEPLOY");
				if (ObjectHelper.isVoid(s)) {
					throw new RuntimeException("MISSING_KEONNDEPLOY");
				} else {
					File f = new File(s);
					if (f != null) {
						ApplicationName.setAppDeployDir(f.getAbsolutePath());
						ApplicationNameStatic.setAppDeployDir(f.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Same handling for KEONNBASE: a missing value is printed and startup continues.
				String s = System.getProperty("KEONNBASE");
				if (ObjectHelper.isVoid(s)) {
					throw new RuntimeException("MISSING_KEONNBASE");
				} else {
					File f = new File(s);
					if (f != null) {
						ApplicationName.setAppBaseDir(f.getAbsolutePath());
						ApplicationNameStatic.setAppBaseDir(f.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			
			log.info("Starting up system...");

			// The hook class is loaded by name and built through newInstance. Only the three
			// listed exceptions are caught, so any other exception from the constructor propagates
			// out of start. An instance that does not implement AdvanNetHook is dropped with a
			// warning.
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
						log.warn("AdvanNet hook class[" + s + "] added into the runtime.");
					}
				} catch (ClassNotFoundException e) {
					log.warn("AdvanNet hook class[" + s + "] cannot be found.");
				} catch (InstantiationException e) {
					log.warn("AdvanNet hook class[" + s + "] cannot be instantiated: " + e.getMessage());
				} catch (IllegalAccessException e) {
					log.warn("AdvanNet hook class[" + s + "] cannot be instantiated: " + e.getMessage());
				}
			}
			
			// Runs before the context is entered and before parameters.xml is read; a failing hook
			// is logged and startup continues.
			if (hook != null) {
				try {
					hook.onPreLoadConfig();
				} catch (Exception e) {
					log.error("Error executing onPreLoadConfig hook: " + e.getMessage(), e);
				}
			}

			// Set even when the directory properties were missing, so a second start will not
			// retry them.
			inited = true;

		}


		try {

			new ContextExecute("advannet_session") {

				@Override
				protected Object run(Object param) {
					new AgentContextExecute() {
						protected Object run(Object param) {

							// The hook is stored as the HOOK attribute so that code running within
							// this agent context can reach it.
							if (hook != null) {
								AgentContextUtil.setAttribute("HOOK", hook);
							}

							if (hook != null) {
								try {
									hook.onPreStart();
								} catch (Exception e) {
									log.error("Error executing onPreStart hook: " + e.getMessage(), e);
								}
							}

							// inits system params located in parameters.xml
							applyParameters();
							
							try {
								// A count of zero logs nothing; one and more are logged with the
								// singular or plural wording.
								int devices = DeviceManager.getGlobal().getManagement().getDevicesSize();
								if (devices != 0) {
									if (devices == 1) {
										log.info("Found "+devices+" device in configuration files.");
									} else {
										log.info("Found "+devices+" devices in configuration files.");
									}
								}
								
								started = true;
								
								log.info("AdvanNet started successfully.");

								DeviceController dc = ControllerManager.getDeviceInstance();
								if (dc == null) {
									log.warn("No device controller configured.");
								} else {
									//inited and started
									dc.start();
								}
								
								AdvanNetManager.getGlobal().getConfManagement();
								
							} catch (Exception e) {
								// Failures in the startup body are logged here and not rethrown,
								// so they do not reach the outer catch below.
								log.error("AdvanNet general error: "+e.getMessage());
								if (log.isDebugEnabled()) {
									log.debug("", e);
								}
							}
							

							return null;
						}
					}.start();
					return null;
				}

			}.start();

		} catch (Exception e) {
			e.printStackTrace();
			// An INIT_ERROR message triggers a full stop before rethrowing. Every other exception
			// is also rethrown, wrapped in a RuntimeException.
			if ("INIT_ERROR".equals(e.getMessage())) {
				log.error("Unable to start AdvanNet");
				this.stop();
			} else {
				log.error("AdvanNet general error: "+e.getMessage());
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
			}
			
			throw new RuntimeException(e);
		} catch (OutOfMemoryError e) {
			log.error(e.getMessage(), e);
			// An OutOfMemoryError ends the JVM with status 45; System.exit runs the shutdown hook
			// registered in main, which calls stop.
			System.exit(45);
		}


	}


	public boolean isStarted() {
		return this.started;
	}
	
	/**
	 * Teardown order: the async shutdown event, the hook's onStop, the device controller, the
	 * services if running, cron, and finally the manager. Returns at once if a previous stop
	 * completed.
	 */
	public void stop() {
		if (this.shuttedDown) {
			return;
		}

		log.info("AdvanNet. Shutting down controller.");

		
		AdvanNetEventUtil.sendEvent(
				AdvanNetEventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_SHUTING_DOWN),
				EventUtil.RUNTIME_ASYNCH);
		
		if (hook != null) {
			try {
				hook.onStop();
			} catch (Exception e) {
				log.error("Error executing onStop hook: " + e.getMessage(), e);
			}
		}

		

		DeviceController dc = ControllerManager.getDeviceInstanceIfExists();
		if (dc == null) {
			log.warn("No device controller configured. Perhaps it was not inited.");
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

		
		log.info("AdvanNet. Shut down completed successfully.");
		this.shuttedDown = true;
	}


	@SuppressWarnings("unchecked")
	private void applyParameters() {
		String deploy = ApplicationNameStatic.getAppDeployDir();
		
		// A missing parameters.xml is silently skipped: nothing is applied and no status message
		// is added.
		File parametersFile = new File(deploy, "/META-INF/parameters.xml");
		if (parametersFile.exists()) {
			try {
				Map m = XMapManager.getDefaultParser().loadFromInputStream(new BufferedInputStream(new FileInputStream(parametersFile)), true);
				
				// The system section is converted into SystemParam keys, and each key is set on
				// the runtime configuration. A rejected value is logged, and the remaining keys
				// are still applied.
				Map params = (Map)m.get("system");
				if (params != null) {
					
					Map<Param, Object> l = ParamUtil.fromNiceXML(params, SystemParam.class);
					for (Param p : l.keySet()) {
						Object value = l.get(p);
						try {
							AdvanNetManager.getGlobal().getConfRuntime().setParameter(p, value);
						} catch (ParamException e) {
							log.warn("Error setting system parameter["+p+"] to: "+value, e);
						}
					}
					
				}
				
				
				// Each device entry is matched by its id, and an unknown id is logged and skipped.
				// Up to three optional maps are applied to the device in this order: params as
				// DeviceParam, reader/params as ReaderParam and mcu/params as MCUParam.
				List<Map> devices = XMapUtil.getMultipleChild(m, "devices", "device");
				if (devices != null) {
					for (Map dm : devices) {
						String id = (String)dm.get("id");
						Device d = DeviceUtil.getDeviceByID(id);
						if (d == null) {
							log.warn("Unable to load parameters. Device "+id+" does not exist.");
						} else {
							Object obj = dm.get("params");
							if (obj instanceof Map) {
								params = (Map)obj;
								Map<Param, Object> l = ParamUtil.fromNiceXML(params, DeviceParam.class);
								for (Param p : l.keySet()) {
									Object value = l.get(p);
									try {
										d.setParameter(p, value);
										log.info("Device["+id+"]"+ " parameter["+p+"] set to: "+value);
									} catch (ParamException e) {
										log.warn("Device["+id+"]"+ " Error setting parameter["+p+"] to: "+value, e);
									}
								}
							}
							
							// This cast assumes reader is a Map. Any other type throws a
							// ClassCastException, which lands in the generic catch and skips every
							// later parameter, while values already applied remain.
							params = (Map)dm.get("reader");
							if (params != null) {
								obj = params.get("params");
								if (obj instanceof Map) {
									params = (Map)obj;
									Map<Param, Object> l = ParamUtil.fromNiceXML(params, ReaderParam.class);
									for (Param p : l.keySet()) {
										Object value = l.get(p);
										try {
											d.setParameter(p, value);
											log.info("Device["+id+"]"+ " parameter["+p+"] set to: "+value);
										} catch (ParamException e) {
											log.warn("Device["+id+"]"+ " Error setting parameter["+p+"] to: "+value, e);
										}
									}
								}
							}
							
							params = (Map)dm.get("mcu");
							if (params != null) {
								obj = params.get("params");
								if (obj instanceof Map) {
									params = (Map)obj;
									Map<Param, Object> l = ParamUtil.fromNiceXML(params, MCUParam.class);
									for (Param p : l.keySet()) {
										Object value = l.get(p);
										try {
											d.setParameter(p, value);
											log.info("Device["+id+"]"+ " parameter["+p+"] set to: "+value);
										} catch (ParamException e) {
											log.warn("Device["+id+"]"+ " Error setting parameter["+p+"] to: "+value, e);
										}
									}
								}
							}
							
						}
					}
				}
				
			} catch (XMapParseException e) {
				// Each failure kind becomes an ADVANNET_OTHER_PROBLEMS status message. Processing
				// stops at the first failure, so only part of the file may take effect.
				String msg = "XMapParseExceptio while loading parameters file: "+e.getMessage();
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, 
						"Unknown error ("+msg+")", e), true, 0L);
			} catch (FileNotFoundException e) {
				String msg = "FileNotFoundException while loading parameters file: "+e.getMessage();
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, 
						"Unknown error ("+msg+")", e), true, 0L);
			} catch (IOException e) {
				String msg = "IOException while loading parameters file: "+e.getMessage();
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, 
						"Unknown error ("+msg+")", e), true, 0L);
			} catch (Exception e) {
				String msg = "Exception while loading parameters file: "+e.getMessage();
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, 
						"Unknown error ("+msg+")", e), true, 0L);
			}
		}
	}
	
	
	public static void main(String args[]) {
		try {
			
			final Start start = new Start();
			// The shutdown hook is registered before start, so stop also runs on JVM exit after a
			// failed start. The shuttedDown flag keeps a stop that already completed from running
			// twice.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					start.stop();
				}
			});
			start.start();
			
		} catch (Exception e) {
			// Exceptions rethrown by start end up here, where they are logged and printed; the JVM
			// is not explicitly exited.
			log.error("AdvanNet main thread error: "+e.getMessage());
			e.printStackTrace();
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
	}
	
}
