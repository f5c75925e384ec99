/*
 * Bootstraps the agent runtime once per JVM and then runs subclass work inside a per-thread
 * context. The first constructor call triggers the synchronized static init, which checks the
 * deploy and base directory properties and sends a startup event. It then starts cron, applies OS
 * patches, loads configuration and services, registers start hooks, starts the device, GPS and tag
 * data components, and may register JMX beans. Each subclass instance then calls start, which
 * pushes a fresh AgentContextItem for the current thread, delegates to run and pops it afterwards,
 * so AgentContextUtil attributes are only reachable while run executes.
 */
package com.welmevio.agent.context;

import com.welmevio.advannet.impl.mxbean.DeviceParamsMXBeanImpl;
import com.welmevio.advannet.impl.mxbean.MCUParamsMXBeanImpl;
import com.welmevio.advannet.impl.mxbean.MetricsMXBeanImpl;
import com.welmevio.advannet.impl.mxbean.ReaderParamsMXBeanImpl;
import com.welmevio.agent.Start;
import com.welmevio.agent.StartWrapper;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.kernel.util.KernelUtil;
import com.welmevio.os.OSUtil;
import com.welmevio.os.linux.LinuxUtil;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.PatchManager;
import com.welmevio.spec.conf.ConfManagement;
import com.welmevio.spec.conf.SystemConfig;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.gps.GPSManager;
import com.welmevio.spec.model.TagDataEngine;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.MBeanUtil;

import java.io.BufferedReader;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import javax.management.MBeanServer;

import net.ihg.framework.service.ServiceManager;
import net.ihg.util.Application;
import net.ihg.util.ApplicationName;
import net.ihg.util.ApplicationNameStatic;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnvManager;
import net.ihg.util.ObjectHelper;
import net.ihg.util.VersionMismatchException;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public abstract class AgentContextExecute {
	/**
	 * Message of the RuntimeException the constructor throws when init returns false.
	 */
	public static final String INIT_ERROR = "INIT_ERROR";
	
	/**
	 * Set to true only after every init step has returned normally; a failed init leaves it false,
	 * so the next constructor call retries the whole sequence from the start.
	 */
	protected static boolean inited=false;
	private static ClassLog log = ClassLogFactory.getLog("[ADVANNET]");
	
	/**
	 * Both flags are read once, when the class loads; later configuration changes do not affect
	 * them.
	 */
	private static final boolean SERVER_MODE = 			ConfigurationHelper.getGlobal().getBoolean ("com.welmevio.core.serverMode", false);
	private static final boolean ENABLE_JMX = 			ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.core.EnableJMX", "com.welmevio.core.EnableJMX", false);
	
	public AgentContextExecute(){
		super();
		// Construction fails whenever init reports failure, so an instance only exists once
		// initialization has completed.
		if(!init()) {
			throw new RuntimeException(INIT_ERROR);
		}
	}
	
    /**
     * Synchronized on the class, so concurrent constructors cannot run the sequence at the same
     * time; after a success, later calls skip straight to returning true.
     */
    private synchronized static boolean init(){
  	  if (!inited) {
    	try{
    		{
    			String s = KernelUtil.getProperty("KEONNDEPLOY");
    			// A missing KEONNDEPLOY aborts init only in server mode; outside server mode it is
    			// tolerated.
    			if (ObjectHelper.isVoid(s) && SERVER_MODE) {
    				log.error("KEONNDEPLOY not defined. Please make sure the .bat or .sh script contains a valid KEONNDEPLOY entry.");
    				return false;
    			}
    			if (log.isDebugEnabled() && !ObjectHelper.isVoid(s)) log.debug("KEONNDEPLOY: "+new File(s).getAbsolutePath());
    		}
    		
    		// WELMEVIO BASE
    		{
    			String s = KernelUtil.getProperty("KEONNBASE");
    			// Unlike KEONNDEPLOY, a missing KEONNBASE only logs an error, and initialization
    			// continues.
    			if (ObjectHelper.isVoid(s) && SERVER_MODE) {
    				log.error("KEONNBASE not defined. Please make sure the .bat or .sh script contains a valid KEONNBASE entry.");
    			} else if (log.isDebugEnabled() && !ObjectHelper.isVoid(s)) log.debug("KEONNBASE: "+new File(s).getAbsolutePath());            
    			
    			// The application base directory is set only when none was set before and the
    			// property exists, so an earlier setting is kept.
    			if(ApplicationName.getAppBaseDir()==null && s!=null){
    				File baseDir = new File(s);
    				if(baseDir!=null) {
    					String path=baseDir.getAbsolutePath();
    					ApplicationName.setAppBaseDir(path); 
    					ApplicationNameStatic.setAppBaseDir(path); 
    				}
    			}
    		}
    		
    		// Load Version
    		Application app = EnvManager.findVersion();
    		if (ObjectHelper.isVoid(app)) {
    			log.warn("AdvanNet version not defined. Is AdvanNet running from a development environment?");
    		} else {
    			log.info("AdvanNet version: "+app);
    			if (log.isDebugEnabled()) log.debug("AdvanNet components: ");
    			if (log.isDebugEnabled()) log.debug(EnvManager.getFormattedComponents());
    		}
    		
    		ActuatorEvent eb=null;
    		
            // Send start up event
    		eb = (ActuatorEvent)AdvanNetEventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_STARTING_UP);
    		// The startup event is sent asynchronously before services and devices start;
    		// DeviceManager is started only after it.
    		AdvanNetEventUtil.sendEvent(eb, EventUtil.RUNTIME_ASYNCH);
    		AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO,"Starting AdvanNet..."),0L);
            
    		/*
    		 * Init crons
    		 */
    		{
    			// Guarded so that a retried init does not start the global cron a second time; the
    			// CRON_INITIALIZER instance is requested only on the start that actually happens.
    			if (!CronManager.getGlobal().isRunning()) {
    				if (log.isDebugEnabled()) log.debug("Starting up cron...");
    				CronManager.getGlobal().start();
    				
    				ClassFactoryManager.getGlobal().getInstance("CRON_INITIALIZER");
    			}
    		}
    		
    		/*
        	 * Here we set the patches config
        	 */
    		{
    			log.info("Applying OS fixes...");
    			PatchManager pm = PatchManager.getGlobal();
    			
    			PatchManager.PatchStatus status;
    			
    			// Each patch goes through PatchManager with false as the last argument, and only
    			// the returned status is logged. The patch methods catch Throwable and return
    			// false, so a failing patch never aborts init.
    			status = pm.installPatch("181127_SCLOUD_KILL", new PatchManager.Patch() {
    				@Override
    				public boolean install() {
						return applySCloudKill181127();
    				}
    			}, false);
    			log.info("Installed patch 181127_SCLOUD_KILL "+status);
    			
    			status = pm.installPatch("181127_INSTALL_WEBSOCKET", new PatchManager.Patch() {
					@Override
					public boolean install() {
						return installWebsockets181127();
					}
    			}, false);
    			log.info("Installed patch 181127_INSTALL_WEBSOCKET "+status);
    			
    			status = pm.installPatch("181127_RESET_DATA_FIX", new PatchManager.Patch() {
					@Override
					public boolean install() {
						return applyReseDataFix181127();
					}
    			}, false);
    			log.info("Installed patch 181127_RESET_DATA_FIX "+status);
    			
    			status = pm.installPatch("190222_DISK_CRON", new PatchManager.Patch() {
					@Override
					public boolean install() {
						return applyDiskCron190222();
					}
    			}, false);
    			log.info("Installed patch 190222_DISK_CRON "+status);
    			
    			status = pm.installPatch("190312_VARLOG", new PatchManager.Patch() {
					@Override
					public boolean install() {
						return applyVarLog190312();
					}
    			}, false);
    			log.info("Installed patch 190312_VARLOG "+status);
    		}
        	
        	{
        		/*
        		 * Init services
        		 */
        		log.info("Loading services...");
        		// Services are loaded before the system configuration is applied, and started only
        		// after it.
        		ServiceManager.getGlobal().loadAllServices(); 

        		/*
        		 * Load and apply start up configuration.
        		 */
        		log.info("Loading configuration...");
        		ConfManagement cm = AdvanNetManager.getGlobal().getConfManagement();
        		SystemConfig sc = cm.loadSystemConfig();
        		try {
        			// Configuration errors are handled here rather than by the outer catch. A
        			// version mismatch is logged at debug level only, any other exception is
        			// logged as an error, and init carries on in both cases. The flag passed in
        			// defaults to true when neither property is set.
        			AdvanNetManager.getGlobal().getConfRuntime().applyRuntimeSystemConfig(sc.getRuntimeConfig(), 
        					ConfigurationHelper.getGlobal().getBooleanX("allowDifferentConfVersions", "com.welmevio.adcl.allowDifferentConfVersions", true));
        		} catch (VersionMismatchException e) {
        			if (log.isDebugEnabled()) log.debug("", e);
        		} catch(Exception e) {
        			log.error("error while init",e);
        		}
        	}
        	
        	{
        		 /*
        		 * Finally run the services (if any)
        		 */
        		if (!ServiceManager.getGlobal().servicesRunning()) {
        			log.info("Starting up AdvanNet runtime services...");
        			// Skipped when services are already running, for example on a retry after a
        			// later step failed.
        			ServiceManager.getGlobal().startServices();
        		}
        	}
            
        	if (true) { // TODO EXTERNALIZE PROPERTY
        		AdvanNetManager.getGlobal();
        	}
        	
        	{
	            // Register the start hooks as event listeners
				if(Start.hook!=null) {
					// Hooks are registered as listeners only when non-null, and only after the
					// startup event has already been sent.
					AdvanNetManager.getGlobal().getEventManagement().addListener(Start.hook, null);
				}
	    		if(StartWrapper.hook!=null) {
	    			AdvanNetManager.getGlobal().getEventManagement().addListener(StartWrapper.hook, null);
	    		}
        	}
        	// When this switch is set, a hardware error event is sent through the same
        	// asynchronous path as the startup event.
        	if(ConfigurationHelper.getGlobal().getBoolean("com.welmevio.advannet.EmulateHWError", false)){
	            // Send emulated hardware error event
	    		eb=(ActuatorEvent)AdvanNetEventUtil.createEvent(SystemEvent.class,SystemEvent.SystemEventType.SYSTEM_HW_OTHER_ERROR);
	    		AdvanNetEventUtil.sendEvent(eb, EventUtil.RUNTIME_ASYNCH);
        	}
            
			// Start Device Manager AFTER sending STARTUP Event
			{
				log.info("Starting DeviceManager...");
				DeviceManager.getGlobal().start();
				GPSManager.getGlobal().start();
				
				// With JMX enabled, four MXBeans are registered on the platform MBean server under
				// the advannet domain.
				if (ENABLE_JMX) {
					MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
					MBeanUtil.registerMBean(mbs, "advannet:type=Metrics", MetricsMXBeanImpl.class);
					MBeanUtil.registerMBean(mbs, "advannet:type=DeviceParams", DeviceParamsMXBeanImpl.class);
					MBeanUtil.registerMBean(mbs, "advannet:type=ReaderParams", ReaderParamsMXBeanImpl.class);
					MBeanUtil.registerMBean(mbs, "advannet:type=MCUParams", MCUParamsMXBeanImpl.class);
				}
			}
			
			if (true) { 
	    		log.info("Starting TagData engine...");
	        	TagDataEngine engine;
				engine = AdvanNetManager.getGlobal().getTagDataEngine();
	        	// The engine may be absent, in which case nothing is started.
	        	if (engine!= null) engine.start();
			}
        		
			inited = true;
    		return true;
    		
    	} catch (Exception e) {
    		// Any exception not handled by a step itself ends init with false, which the
    		// constructor turns into an INIT_ERROR RuntimeException.
    		e.printStackTrace();
    		
    		log.fatal("Error during initialization: "+e.getMessage());
    		if (log.isDebugEnabled()) log.fatal("", e);
    		return false;
    	}
  	  }
  	  // Reached when an earlier call has already completed initialization.
  	  return inited;
    }

	private static boolean applySCloudKill181127() {
		try {
			String SCLOUD_KILL_SRC = "META-INF/home/welmevio/bin/kill-scloud.sh";
			String SCLOUD_KILL_DST = "/home/welmevio/bin/kill-scloud.sh";
			
			// Copies a bundled classpath script onto the device, owned by welmevio with mode
			// rwxr-xr-x. Any Throwable becomes false, so PatchManager receives a status instead of
			// an exception.
			LinuxUtil.copyResourceToPath(SCLOUD_KILL_SRC, Paths.get(SCLOUD_KILL_DST), "welmevio", "rwxr-xr-x", false);
			
			return true;
			
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}    
	
	private static boolean installWebsockets181127() {
		try {
			// Returns false without changing anything unless LinuxUtil.isBBB() is true.
			if (!LinuxUtil.isBBB()) return false;
			
			{
				String WEBSOCKETD_SRC = "META-INF/sbin/websocketd";
				String WEBSOCKETD_DST = "/sbin/websocketd";
				
				// Order matters: the binary and its init script are copied as root before the
				// service is enabled and then started.
				LinuxUtil.copyResourceToPath(WEBSOCKETD_SRC, Paths.get(WEBSOCKETD_DST), "root", "rwxr-xr-x", false);
			}
			{
				String INITD_WELMEVIO_WEBSOCKETS_SRC = "META-INF/etc/init.d/welmevio-websockets.sh";
				String INITD_WELMEVIO_WEBSOCKETS_DST = "/etc/init.d/welmevio-websockets.sh";
				
				LinuxUtil.copyResourceToPath(INITD_WELMEVIO_WEBSOCKETS_SRC, Paths.get(INITD_WELMEVIO_WEBSOCKETS_DST), "root", "rwxr-xr-x", false);
			}
			{
				LinuxUtil.enableInitdService("welmevio-websockets.sh", true);
			}
			
			{
				LinuxUtil.startInitdService("welmevio-websockets.sh", true);
			}
			
			return true;
			
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}    
    
	private static boolean applyReseDataFix181127() {
        String RESETDATA_RESOURCE		 	= "META-INF/home/welmevio/bin/reset-data.sh";
        String RESETDATA_FILE			 	= "/home/welmevio/bin/reset-data.sh";
        
        try {
            LinuxUtil.copyResourceToPath(RESETDATA_RESOURCE, Paths.get(RESETDATA_FILE), "welmevio", "rwxr-xr-x", false);
            
            return true;
            
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }    
	
	private static boolean applyDiskCron190222() {
        final String CRON_RESOURCE = 			"META-INF/home/welmevio/bin/welmevio-free-space.sh";
        final String CRON_INSTALLER_RESOURCE = 	"META-INF/home/welmevio/bin/welmevio-free-space-installer.sh";
        final String CRON_FILE = 				"/home/welmevio/bin/welmevio-free-space.sh";
        final String CRON_INSTALLER_FILE = 		"/home/welmevio/bin/welmevio-free-space-installer.sh";
        
        try {
        	// TODO: REVIEW THE BEHAVIOUR OF THE OS UTILS, AND ADD CREATE FOLDER IF NOT EXISTS
            LinuxUtil.copyResourceToPath(CRON_RESOURCE, Paths.get(CRON_FILE), "welmevio", "rwxr-xr-x", true);
            // Unlike the other patches, these copies pass true as the last argument.
            LinuxUtil.copyResourceToPath(CRON_INSTALLER_RESOURCE, Paths.get(CRON_INSTALLER_FILE), "welmevio", "rwxr-xr-x", true);

            // Run the installer script
            BufferedReader[] br = OSUtil.runOSCommandX(new String[]{"/bin/sh", "-c", "/home/welmevio/bin/welmevio-free-space-installer.sh"});
            // The installer only runs after both files are copied, through /bin/sh -c, and the
            // readers it returns are handed to processRunOSCommandX.
            OSUtil.processRunOSCommandX(br);
            
            return true;
            
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

	private static boolean applyVarLog190312() {
        try {
			// Sets mode rwxr-xr-x on /var/log; any failure is printed and reported as false.
			Files.setPosixFilePermissions(new File("/var/log").toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
       
		return false;
    }
    
    /**
     * Runs the concrete implementation ensuring a proper context is setup
     * and released.
     * 
     * @return
     */
    public Object start(){
    	// Same as start(param) with a null argument.
    	return start(null);
    }
	
    /**
     * Runs the concrete implementation ensuring a proper context is setup
     * and released.
     * 
     * 
     * @param param optional argument
     * @return
     */
	public Object start(Object param){
		// Returns null without pushing a context or calling run when initialization has not
		// completed.
		if (!inited) {
			log.warn("Trying to run AdvanNet on a non intialized context");
			return null;
		}
		
		try {
			// Each call pushes a new item, so nested start calls on the same thread get their own
			// attributes. The finally block pops the item even when run throws, and the last pop
			// removes the thread's context entirely.
			AgentContext.pushContextItem(new AgentContextItem());
			
			return run(param);
		} catch(RuntimeException rex){
			// Runtime exceptions are printed and rethrown unchanged; the context item is still
			// popped.
			rex.printStackTrace();
			throw rex;
		} finally {
			AgentContext.popContextItem();
		}
	}
	
	
	/**
	 * internal abstract run
	 * 
	 * @param param
	 * @return
	 */
	protected abstract Object run(Object param);
}
