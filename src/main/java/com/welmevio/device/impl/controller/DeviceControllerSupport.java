/*
 * Base for a device controller that registers devices, gets them connected and started, reads
 * them, and feeds their inventories into a processor chain. onInit reads the settings, registers
 * the in and out throughput metrics and a stats cron, and hands the listener to an injector.
 * addDeviceReal uses each device's ControllerMode to choose whether to start it, connect it,
 * attach it to a cron spec, give it to the task scheduler, or simply track it. start() loops over
 * the subclass's run() and retries queued starts until stop() clears running; stop() then waits
 * briefly for the cycle in progress and shuts the devices down. The devices set and startQueue are
 * guarded by locking on themselves.
 */
package com.welmevio.device.impl.controller;

import com.welmevio.device.impl.processor.ProcessorInventorySupport;
import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.framework.util.MetricsUtil;
import com.welmevio.spec.device.ControllerMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.device.DeviceManagement;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.device.scheduler.ReadTask;
import com.welmevio.spec.device.scheduler.TaskCompletion;
import com.welmevio.spec.device.scheduler.TaskExecutor;
import com.welmevio.spec.device.scheduler.TaskScheduler;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryInjector;
import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.NoReentrantSchedulerServiceCallback;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.TransformList;
import net.ihg.util.TransformSet;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public abstract class DeviceControllerSupport extends InitializableBase implements DeviceController, CronCallback {
	
	/**
	 * Read once when the class loads, in seconds; they are the initial delay and fixed period of
	 * every keep-running task made by createRunningTask.
	 */
	private static final long KEEP_RUNNING_INITIAL_DELAY = ConfigurationHelper.getGlobal().getIntX("com.welmevio.device.KeepRunningInitialDelay", "com.welmevio.device.KeepRunningInitialDelay", 5*60); // in seconds // default 5 minutes
	private static final long KEEP_RUNNING_PERIOD = ConfigurationHelper.getGlobal().getIntX("com.welmevio.device.KeepRunningPeriod", "com.welmevio.device.KeepRunningPeriod", 5*60); // in seconds // default 5 minutes
	/**
	 * When true, a device's first start or connect at boot is preceded by shutdown(true).
	 */
	private static final boolean FORCE_SHUTDOWN_ON_BOOT = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.device.ForceShutdownOnBoot", "com.welmevio.device.ForceShutdownOnBoot", true);
	/**
	 * Static, so all controller instances share it and the last onInit to run sets it (default 25
	 * ms).
	 */
	private static long PROCESSOR_THRESHOLD_TIME = 30;
	protected static ClassLog log = ClassLogFactory.getLog("[DEVICE_CONTROLER]");
	protected Map<String, Object> tagReadEventSpecs = new HashMap<String, Object>();
	protected long waitOperationsTimeout;
	protected boolean running;
	protected long waitPeriodOnError;
	protected boolean debug;
	protected boolean verbose;
	protected int cycleCounter = 1;
	protected int cycles;
	protected boolean inProgress;
	/**
	 * Devices tracked by this controller, filled by addDeviceReal or by a StartDevice once it
	 * succeeds; getDevices() and stop() list DeviceManager's devices instead of this set.
	 */
	protected Set<Device> devices = new HashSet<Device>();
	/**
	 * Each inner list is read in order by readAllFromGroupsUnfiltered; filled by initGroups.
	 */
	protected List<List<Device>> groups = new ArrayList<List<Device>>();
	protected long messageInterval;
	protected Object lock = new Object();
	protected boolean processIfEmpty;
	protected long minMessageInterval;
	protected long sleepInterval;
	private int maxOutThroughput;
	

	protected Metric inThroughput;
	private Metric outThroughput;
	private long totalOut = 0;
	private int maxSleepTime;
	private int minSleepTime;
	private int sleepTimeStep;
	
	/**
	 * Serialises whole read passes over the groups, so two readAll calls never read devices at the
	 * same time.
	 */
	private Object readingLock = new Object();
	/**
	 * Pause in ms after each run() in start(); the default -1, or 0, means no pause.
	 */
	private long cycleWait;
	protected int queueSize;
	protected boolean processSynchronously;
	protected boolean debugPerf;
	protected boolean disableSynchDevices;
	protected boolean disableAsynchDevices;
	/**
	 * Device to the time in ms of its last read error; the cron callback drops an entry once
	 * waitPeriodOnError has passed.
	 */
	protected Map<Device, Long> devicesInError = new HashMap<Device, Long>();
	/**
	 * Cron spec to the devices read when it fires; this controller is registered with CronManager
	 * once per distinct spec.
	 */
	protected Map<String, List<Device>> devicesInCron = new HashMap<String, List<Device>>();
	protected TaskExecutor executor;
	protected TaskScheduler scheduler;
	/**
	 * Devices connected while the controller was not yet started, waiting for start() to start
	 * them; guarded by locking on the list.
	 */
	protected List<StartQueueItem> startQueue = new ArrayList<StartQueueItem>();
	private String id;
	protected List<String> eventTypes;
	protected boolean enableEvents;
	private Reporter reporter = new Reporter();
	/**
	 * Set once, so a repeated onInit does not register the reporter a second time.
	 */
	private Object cronHandler;
	/**
	 * Keep-running task of each device, keyed by device ID.
	 */
	protected Map<String, ScheduledFuture<?>>  keepRunningMap = new HashMap<String, ScheduledFuture<?>>();
	/**
	 * Pending StartDevice retry of each device ID; it stops a second task for the same device and
	 * is removed when the task succeeds.
	 */
	protected Map<String, StartDevice> startTasks = new HashMap<String, StartDevice>();
	protected InventoryProcessor processor;
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		this.waitPeriodOnError = ch.getLong("waitPeriodOnError", 20000);
		this.waitOperationsTimeout = ch.getLong("waitOperationsTimeout", 5000);
		// -1 by default, which disables the pause after each cycle.
		this.cycleWait = ch.getLong("cycleWait", -1);
		this.processSynchronously = ch.getBoolean("processSynchronously", false);
		this.queueSize = ch.getIntX("queueSize", "com.welmevio.processor.QueueSize", 1500);
		this.debug = ch.getBoolean("debug", false);
		this.verbose = ch.getBoolean("verbose", false);
		this.debugPerf = ch.getBoolean("debugPerf", false);
		this.disableSynchDevices = ch.getBoolean("disableSynchDevices", false);
		this.disableAsynchDevices = ch.getBoolean("disableAsynchDevices", false);
		this.messageInterval = ch.getLong("messageInterval", 150);
		this.processIfEmpty = ch.getBoolean("processIfEmpty", false);
		this.minMessageInterval = ch.getLong("minMessageInterval", 2000);
		this.sleepInterval = ch.getLong("defaultSleepInterval", 50);
		this.id = ch.getString("instance.unique-id");
		// The head of the processor chain that gets the inventories of the devices.
		this.processor = (InventoryProcessor) ch.getObject("processor");
		if (processor instanceof ProcessorInventorySupport) {
			((ProcessorInventorySupport) processor).setController(this);
		}
		// Overwrites the value shared by all instances.
		PROCESSOR_THRESHOLD_TIME = ch.getLong("PROCESSOR_THRESHOLD_TIME", 25);
		
		tagReadEventSpecs.put("RT_ASYNCH_QUEUE_SIZE", new Integer(0));
		// Used by the cron callback to run its read tasks.
		executor = DeviceManager.getGlobal().getDeviceScheduler().getTaskExecutor();
			
		// Optional "events" map: "enable" turns events on and "eventTypes" is a comma-separated
		// list.
		Map tmp = ch.getMap("events");
		this.enableEvents = ObjectHelper.getBoolean("enable", tmp, false);
		this.eventTypes = StringUtil.toList(ObjectHelper.getString("eventTypes", tmp, ""), ",");
		this.maxOutThroughput = ch.getInt("maxOutThroughput", 15);
		this.maxSleepTime = ch.getInt("maxSleepTime", 150);
		this.minSleepTime = ch.getInt("minSleepTime", 0);
		this.sleepTimeStep = ch.getInt("sleepTimeStep", 10);
		
		String cronSpec = ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0,10,20,30,40,50 * * * *");
		if (cronHandler == null) {
			cronHandler = CronManager.getGlobal().addSpecification(cronSpec, reporter);
		}
	
		// inThroughput stands for both metrics, so they are registered only once per instance.
		if (inThroughput == null) {
			inThroughput = MetricsManager.getGlobal().getManagement().registerMetric("/processor/inThroughput", Metric.MetricType.Throughput);
			outThroughput = MetricsManager.getGlobal().getManagement().registerMetric("/processor/outThroughput", Metric.MetricType.Throughput);
		}
		// An injector (CSV files, the data logger) hands its inventories to this controller's listener,
		// which may get them at once: it is handed on last, when the metrics it records exist.
		InventoryInjector injector = (InventoryInjector) ch.getObject("injector");
		if (injector != null) injector.setInventoryListener(getListener());
	}
	
	protected abstract void run() throws Exception;
	
	protected abstract DeviceListener getListener();
	
	@Override
	public void resetStatus() {
	}

	@Override
	public synchronized void start() {
		if (debug) log.info("Starting device controller...");
		// Set before the queue is drained, so a StartDevice that runs from now on starts its
		// device directly instead of queuing it.
		this.running = true;

		
		// launch devices pending to start
		Iterator<StartQueueItem> it;
		// First pass starts every queued device at once and stamps lastStartTime; a device that
		// fails stays queued with that stamp for the retries below.
		synchronized (startQueue) {
			it = startQueue.iterator();
			while (it.hasNext()) {
				StartQueueItem item = it.next();
				try {
					if (debug) log.info("Device[" + item.d.getID() + "] Starting queued device with mode " + item.mode);
					item.lastStartTime = System.currentTimeMillis();
					item.d.start(item.mode);
					it.remove();
				} catch (IOException e) {
					log.error("Device[" + item.d.getID() + "] cannot be started:" + e.getMessage(), e);
				} catch (DeviceException e) {
					log.error("Device[" + item.d.getID() + "] cannot be started:" + e.getMessage(), e);
				}
			}
		}
		
		// Runs cycles until stop() clears running; an exception in a cycle only pauses the loop
		// for waitPeriodOnError ms.
		while (this.running) {
			try {
				// Tells stop() that a cycle is under way and worth waiting for.
				this.inProgress = true;

				run();

				if (cycleWait > 0) {
					Thread.sleep(cycleWait);
				}
				
				// launch devices pending to start
				synchronized (startQueue) {
					// A queued device is retried only once its restart time has passed since
					// lastStartTime; e.g. with 30000 ms and a start 10 s ago it is skipped this
					// cycle. A failed retry leaves lastStartTime as it was, so later cycles retry
					// it again.
					it = startQueue.iterator();
					while (it.hasNext()) {
						StartQueueItem item = it.next();
						DeviceRuntime runtime = DeviceManager.getGlobal().getDeviceRuntime().getRuntimeForDevice(item.d);
						
						long now = System.currentTimeMillis();
						int restartTime = runtime.getControllerMode().getRestartTime();
						runtime.getControllerMode().getRestartTime();
						if (now - item.lastStartTime > restartTime) {
							try {
								log.info("Device[" + item.d.getID() + "] Starting device in error with mode " + item.mode);
								item.d.start(item.mode);
								it.remove();
							} catch (IOException e) {
								log.error("Device[" + item.d.getID() + "] forced to start from error condition. It cannot be started:" + e.getMessage(), e);
							} catch (DeviceException e) {
								log.error("Device[" + item.d.getID() + "] forced to start from error condition. It cannot be started:" + e.getMessage(), e);
							}
						}
					}
				}

			} catch (IOException e) {
				this.inProgress = false;
				log.warn("start() exception: " + e.getMessage());
				if (log.isDebugEnabled()) this.log.error("", e);
				try {
					this.log.info("start() waiting for: " + this.waitPeriodOnError + " ms.");
					Thread.sleep(this.waitPeriodOnError);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				this.inProgress = false;
				log.warn("start() exception: ", e);
				
				try {
					this.log.info("start() waiting for: " + this.waitPeriodOnError + " ms.");
					Thread.sleep(this.waitPeriodOnError);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			} finally {
				// Wakes a stop() waiting on this object after each cycle, whether it ended
				// normally or with an error.
				synchronized (this) {
					this.notify();
				}
			}
		}
		// Once the loop ends, inProgress is cleared and any waiter is woken.
		this.log.info("start() Sending end notification...");
		this.inProgress = false;
		synchronized (this) {
			this.notify();
		}
	}
	
	@Override
	public void stop() {
		if (!this.running) {
			this.log.info("stop() Controller not running...");
			return;
		}
		this.log.info("stop() Stopping execution...");
		this.running = false;

		// Waits at most waitOperationsTimeout ms for the current cycle; a timeout of 0 or less
		// skips the wait.
		if (this.inProgress && this.waitOperationsTimeout > 0) {
			this.log.info("stop() Waiting [" + this.waitOperationsTimeout
					+ "] for operations in progress...");
			synchronized (this) {
				try {
					if (this.inProgress) this.wait(this.waitOperationsTimeout);
				} catch (InterruptedException e) {
					this.log.warn("stop() Interrupted exception. Shutting down readers...");
				}
			}
		}

		this.log.info("stop() Cleaning up reader state...");
		// Every device known to DeviceManager is removed and shut down, not only this controller's
		// set; a failure is logged and the loop goes on.
		for (Device device : getDevices()) {
			if (device != null) {
				try {
					DeviceManager.getGlobal().getManagement().removeDevice(device);
					device.shutdown();
				} catch (Exception e) {
					this.log.error("stop() Error cleaning up device " + device.getID() + "::" + device.getSpec(), e);
				}
			}
		}
	}

	public boolean isStarted() {
		return this.running;
	}
	
	@Override
	public List<Device> getDevices() {
		final DeviceManagement mgm = DeviceManager.getGlobal().getManagement();
		// Maps each device ID from DeviceManager to its Device; the list follows the set's
		// iteration order.
		Set<Device> l = new TransformSet(mgm.getDevicesIDs()) {
			@Override
			public Object transform(Object obj) {
				return mgm.getDeviceForID((String)obj);
			}
		};
		return l.stream().collect(Collectors.toList());
	}
	
	@Override
	public InventoryX readX(Device device, Set<ReadOptions> options) throws Exception {
		// A null device gives a null result instead of a read.
		if (device != null) {
			return device.inventoryX(options);
		}
		return null;
	}
	
	public InventoryProcessor getProcessor() {
		return processor;
	}

	/**
	 * Hands the inventory to the processor chain. An empty one goes only with processIfEmpty.
	 * countIn adds its reads to the in throughput; a processor slower than
	 * PROCESSOR_THRESHOLD_TIME ms is logged, at most once a minute.
	 */
	protected void processInventory(Inventory inv, boolean countIn) throws Exception {
		// Example: with processIfEmpty false, an inventory with 0 reads returns here and is
		// counted in neither metric.
		if (inv == null || processor == null || (inv.size() == 0 && !processIfEmpty)) {
			return;
		}
		if (countIn) {
			inThroughput.record(inv.size());
		}
		long t = System.currentTimeMillis();
		processor.process(inv);
		t = System.currentTimeMillis() - t;
		// Keyed on the class name plus "PT", so slow-processor warnings are limited per controller
		// class.
		if (t > PROCESSOR_THRESHOLD_TIME && LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "PT", LogUtil.MINUTE_IN_MILLIS)) {
			log.warn("Processor took " + t + " ms. for the inventory of device " + inv.getDeviceId());
		}
		// Out counts inventories while in counts reads, which is why the stats line reports tags/s
		// in and inv/s out.
		outThroughput.record(1);
		totalOut++;
	}

	/** Reads the device once and returns its tags as an Inventory (null for a null device). */
	public Inventory read(Device device, Set<ReadOptions> options) throws Exception {
		InventoryX inv = readX(device, options);
		return inv == null ? null : toInventory(device, inv.getItems(), Inventory.Type.SYNCHRONOUS);
	}

	/**
	 * Reads each device of the groups in turn. A device that is not alive is skipped, and one that
	 * fails is marked in error and skipped.
	 */
	protected Collection<Inventory> readAllFromGroupsUnfiltered(List<List<Device>> groups) throws Exception {
		List<Inventory> l = new ArrayList<Inventory>();
		synchronized (readingLock) {
			for (List<Device> group : groups) {
				for (Device d : group) {
					// A group list may hold null for a device ID that no longer resolves; such
					// entries and dead devices are skipped.
					if (d == null || !DeviceUtil.isAlive(d)) continue;
					try {
						Inventory inv = read(d, DeviceController.NO_CLONES);
						if (inv != null) l.add(inv);
					} catch (Exception e) {
						log.warn("Device[" + d.getID() + "] read error: " + e.getMessage());
						// The failing device is marked and the pass continues with the next
						// device, so one error does not lose the other inventories.
						devicesInError.put(d, System.currentTimeMillis());
					}
				}
			}
		}
		return l;
	}

	/** Reads the groups and hands each inventory to the processor chain. */
	public Collection<Inventory> readAll() throws Exception {
		Collection<Inventory> l = readAllFromGroupsUnfiltered(groups);
		for (Inventory inv : l) {
			// countIn is true, so every read of these inventories is added to the in throughput.
			processInventory(inv, true);
		}
		return l;
	}

	/** Single reads go straight to the processor chain. */
	public void notify(ReadEvent data) {
		if (processor != null) processor.notify(data);
	}

	public void notify(Collection<ReadEvent> data) {
		if (processor != null) processor.notify(data);
	}

	/** The reads of one device as an Inventory of ReadEvents, one per EPC. */
	protected Inventory toInventory(Device d, List<TagDataX> tags, Inventory.Type type) {
		WelmevioObjectFactory f = WelmevioObjectFactory.getGlobal();
		List<ReadEvent> reads = new ArrayList<ReadEvent>();
		for (TagDataX t : tags) {
			// Each tag becomes one ReadEvent carrying the EPC bytes, its read data and the
			// device's ID and IP; the last two tag fields are passed as null.
			reads.add(f.createReadEvent(f.createTagData(t.getEPC().createByteArray(), t.getTimestamp(), t.getReadCount(), t.getRssi(),
					t.getPhase(), t.getFreq(), t.getAntenna(), t.getMux1(), t.getMux2(), null, null), d.getID(), d.getIP()));
		}
		// The inventory is stamped with the time it is built, not the time of the reads.
		return f.createInventory(d.getID(), reads, type, System.currentTimeMillis());
	}

	public InventoryX readCached(Device device, Set<ReadOptions> options) throws Exception {
		if (device != null) {
			// Returns the device's cached inventory instead of reading it; null for a null device.
			return device.inventoryCached(options);
		}
		return null;
	}

	@Override
	public void addDevice(Device d, boolean first) {
		addDeviceReal(d, first);
	}
	
	protected void addDeviceReal(Device d, boolean first) {
		// Holds the devices lock for the whole decision; a device already in the set is ignored.
		synchronized (devices) {
			if (devices.contains(d)) return;
			
			d.getMCU();
			RFIDReadMode readMode = d.getReadMode();
			
			if (log.isTraceEnabled()) log.trace("Device[" + d.getID() + "] using readmode: " + readMode.toString());
			
			DeviceRuntime runtime = DeviceManager.getGlobal().getDeviceRuntime().getRuntimeForDevice(d);
			
			// Asynchronous read modes get the listener here unless asynchronous devices are
			// disabled.
			if (readMode.isAsynch() && !disableAsynchDevices) {
				d.addListener(getListener());
			}
			
			boolean startDevice = false;
			boolean connectDevice = false;
			boolean scheduleDevice = false;

			// The mode picks one path: SYNCH with a cron spec starts the device and reads it on
			// that spec; first boot with startOnBoot starts it when its read-mode kind is enabled;
			// otherwise connectOnBoot or startOnBoot only connects it. E.g. startOnBoot with first
			// false connects without starting.
			ControllerMode cm = runtime.getControllerMode();
			
			if (cm == null) {
				log.info("Device[" + d.getID() + "] does not have runtime controller mode defined (check connectors.xml@<DEVICE_MANAGER>). It will be manually controlled.");
			}
			
			if (cm != null && ControllerMode.Mode.SYNCH.equals(cm.getMode())) {
				// check if device is cron attached
				String spec = runtime.getCronSpec();
				// The first device of a spec registers this controller as that spec's cron
				// callback; later devices are only appended.
				if (spec != null) {
					List<Device> l = devicesInCron.get(spec);
					if (l == null) {
						if (debug) log.info("Device[" + d.getID() + "] Added device in cron with spec: " + spec);
						l = new ArrayList<Device>();
						devicesInCron.put(spec, l);
						CronManager.getGlobal().addMultipleSpecification(spec, this);
					}
					l.add(d);
					startDevice = true;
					d.addListener(getListener());
				} else {
					scheduleDevice = true;
					d.addListener(getListener());
				}
			} else if (cm != null && first && runtime.getControllerMode().startOnBoot()) {
				// only 'start' devices at boot if they are configured to do so
				if ((readMode.isAsynch() && !disableAsynchDevices) || (!readMode.isAsynch() && !disableSynchDevices)) {
					startDevice = true;
				}
			} else if (cm != null && (runtime.getControllerMode().connectOnBoot() || runtime.getControllerMode().startOnBoot())) {
					connectDevice = true;
			}

			
			
			if (cm == null || !ControllerMode.Mode.TRANSPARENT.equals(cm.getMode()) || readMode.isAsynch()) {
				// An ASYNCH controller mode on a synchronous read mode gives the device to the
				// task scheduler, which is fetched on first need.
				if (cm != null && ControllerMode.Mode.ASYNCH.equals(cm.getMode()) && !readMode.isAsynch()) {
					if (scheduler == null) {
						executor = DeviceManager.getGlobal().getDeviceScheduler().getTaskExecutor();
						scheduler = DeviceManager.getGlobal().getDeviceScheduler().getTaskScheduler();
					}
					scheduler.addDevice(d);
					d.addListener(getListener());
				}
			}

			// start task
			SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
			// A device to start or connect joins the devices set only when its StartDevice attempt
			// succeeds; any other device joins at once.
			if (startDevice) {
				StartDevice startTask = startTasks.get(d.getID());
				if (startTask == null) {		
					if (first && FORCE_SHUTDOWN_ON_BOOT) {
						try {
							d.shutdown(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// start true, so after connecting the task also starts the device in the read
					// mode's operation mode.
					startTask = new StartDevice(ss, d, readMode, true);
					startTasks.put(d.getID(), startTask);
					startTask.callback();
				} else {
					log.info("Device[" + d.getID() + "] is already in a StartDevice task");
				}
			} else if (connectDevice) {
				StartDevice startTask = startTasks.get(d.getID());
				if (startTask == null) {		
					if (first && FORCE_SHUTDOWN_ON_BOOT) {
						try {
							d.shutdown(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// No read mode and start false: the task only connects the device.
					startTask = new StartDevice(ss, d, null, false);
					startTasks.put(d.getID(), startTask);
					startTask.callback();
				} else {
					log.info("Device[" + d.getID() + "] is already in a StartDevice task");
				}
			} else {
				devices.add(d);
			}
			
			
			// handle keep running task
			ScheduledFuture<?> task = keepRunningMap.get(d.getID());
			if (cm != null && runtime.getControllerMode().keepRunning()) {
				if (ss == null) {
					log.error("Device[" + d.getID() + "] Scheduler service not available. Unable to schedule task to make sure the device keeps in RUNNING mode");
				} else {
					if (task == null) {
						task = createRunningTask(ss, d);
						keepRunningMap.put(d.getID(), task);
					}
				}
			} else {
				if (task != null) {
					task.cancel(true);
					keepRunningMap.remove(d.getID());
				}
			}
		}
	}
	
	/**
	 * Connects, and optionally starts, one device, retrying every 20 seconds until it succeeds; on
	 * success it removes its own entry from startTasks.
	 */
	private class StartDevice extends NoReentrantSchedulerServiceCallback {
		
		private Device d;
		private RFIDReadMode readMode;
		private SchedulerService ss;
		private boolean start;

		StartDevice(SchedulerService ss, Device d, RFIDReadMode readMode, boolean start) {
			this.ss = ss;
			this.d = d;
			this.readMode = readMode;
			this.start = start;			
		}
		
		public String getName() {
			return "Welmevio.StartDeviceTask";
		}

		@Override
		public boolean callbackNR() {
			if (callbackReal()) {
				startTasks.remove(d.getID());
				return true;
			}
			ss.scheduleTask(this, 20, TimeUnit.SECONDS);
			return false;
		}
		
		/**
		 * If the controller is not running yet the start is queued in startQueue for start() to
		 * do. Only IOException and DeviceException give false; other exceptions propagate.
		 */
		public boolean callbackReal() {
			try {
				log.info("Device[" + d.getID() + "] Connecting to device");
				d.connect();
				if (start) {
					if (isStarted()) {
						log.info("Device[" + d.getID() + "] Starting with mode " + readMode);
						d.start(readMode.getMode());
					} else {
						log.info("Device[" + d.getID() + "] Queued for later start with mode " + readMode);
						synchronized (startQueue) {
							startQueue.add(new StartQueueItem(d, readMode.getMode()));
						}
					}
				}
				synchronized (devices) {
					devices.add(d);
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DeviceException e) {
				e.printStackTrace();
			}
			return false;
		}
	}


	/**
	 * Every KEEP_RUNNING_PERIOD seconds, after the initial delay, restarts the device with start()
	 * if it is not running; start errors are only printed.
	 */
	private ScheduledFuture<?> createRunningTask(SchedulerService ss, final Device d) {
		ScheduledFuture<?> f = ss.scheduleTaskAtFixedRate(new SchedulerServiceCallback() {
			public String getName() {
				return "[" + d.getID() + "] KeepRunningDeviceTask";
			}
			
			public boolean callback() {
				if (d != null) {
					if (!d.isRunning()) {
						try {
							log.info("Device[" + d.getID() + "] RunningCron Starting operation...");
							d.start();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (DeviceException e) {
							e.printStackTrace();
						}
					}
				}
				return false;
			}
		}, KEEP_RUNNING_INITIAL_DELAY , KEEP_RUNNING_PERIOD, TimeUnit.SECONDS);
		return f;
	}
	
	@Override
	public void resetRunningCron(Device d, boolean defineIfNotExists) {		
		if (d != null) {			
			// The current task is cancelled, and a new one made only if one existed or
			// defineIfNotExists is set; without the scheduler service the cancelled task stays in
			// the map.
			ScheduledFuture<?> task = keepRunningMap.get(d.getID());
			if (task != null) {
				log.info("Device[" + d.getID() + "] RunningCron Resetting task[" + defineIfNotExists + "]... cancelling current task.");
				task.cancel(true);
			}
			SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
			// can only reset if service is available
			if (ss != null) {
				if (task != null || defineIfNotExists) {
					log.info("Device[" + d.getID() + "] RunningCron Resetting task[" + defineIfNotExists + "]... It will be executed in " + KEEP_RUNNING_INITIAL_DELAY + " seconds.");
					//create task again
					task = createRunningTask(ss, d);
					keepRunningMap.put(d.getID(), task);
				}
			}
		}		
	}

	@Override
	public void clearRunningCron(Device d) {
		if (d != null) {			
			ScheduledFuture<?> task = keepRunningMap.get(d.getID());
			if (task != null) {
				log.info("Device[" + d.getID() + "] RunningCron Resetting task... cancelling current task.");
				task.cancel(true);
			}
			keepRunningMap.remove(d.getID());
		}
	}
	
	/**
	 * Re-runs the device setup with first false, so there is no boot shutdown and a startOnBoot
	 * device is only connected; a pending StartDevice is not duplicated.
	 */
	public void notifyDeviceChange(Device device) {
		synchronized (devices) {
			devices.remove(device);
			addDevice(device, false);
		}
	}

	private Map<RFIDOperationMode, Integer> sizeCache = new HashMap<RFIDOperationMode, Integer>();

	/**
	 * The count per mode is worked out once over all devices and cached, so later device changes
	 * do not alter it.
	 */
	protected int getDeviceNo(RFIDOperationMode mode) {
		synchronized (sizeCache) {
			Integer i = sizeCache.get(mode);
			if (i == null) {
				i = 0;
				for (Device d : DeviceUtil.getAllDevices()) {
					if (d.getReadMode().getMode().equals(mode)) {
						i++;
					}
				}
				sizeCache.put(mode, i);
			}
			return i;
		}
	}
	
	
	
	/**
	 * Each configured "group" lists comma-separated device IDs resolved through
	 * DeviceUtil.getDeviceByID; without that setting, every device whose effective read mode is
	 * SEQUENTIAL gets a group of its own.
	 */
	protected void initGroups(ConfigurationHelper ch) {
		List<Map<?, ?>> groupConfs = ch.getList("groups","group");
		if (groupConfs != null) {
			for (Map<?, ?> m : groupConfs) {
				List<String> devices = StringUtil.toList((String)m.get("devices"), ",");
				groups.add(new TransformList<Device>(devices) {
					@Override
					public Device transform(Object object) {
						return DeviceUtil.getDeviceByID((String)object);
					}					
				});
			}
		} else {
			for (Device device : DeviceUtil.getAllDevices()) {
				if (RFIDOperationMode.SEQUENTIAL.equals(device.getEffectiveReadMode().getMode())) {
					List l = new ArrayList();
					l.add(device);
					groups.add(l);
				}
			}
		}
	}

	private Semaphore cronSemaphore = new Semaphore(1);
	/**
	 * If a previous firing still holds the semaphore this one is skipped, so reads on a spec never
	 * overlap. Always returns false.
	 */
	public boolean callback(CronHandler handler) {
		
		boolean taken = false;
		try {
			if (!cronSemaphore.tryAcquire()) {
				return false;
			}
			taken = true;
			
			String spec = handler.getSpecification();
			List<Device> dd = devicesInCron.get(spec);
			if (this.debug) log.info("Cron starting ops in devices: " + dd);
			if (dd != null) {
				for (Device d : dd) {
					try {
						Long ts = devicesInError.get(d);
						if (ts != null) {
							// An error mark is dropped after waitPeriodOnError; e.g. an error at
							// time t with 20000 ms is cleared by the first firing after t + 20000.
							if (ts + this.waitPeriodOnError < System.currentTimeMillis()) {
								devicesInError.remove(d);
							}
						}
						if (!DeviceUtil.isAlive(d)) {
							if (this.debug) log.info("Device[" + d.getID() + "] Cron job aborted. Device is not alive: " + dd);
							continue;
						}

						// One read task per device, with no wait slots; each future is awaited in
						// turn, so devices are read one after another.
						ReadTask task = DeviceManager.getGlobal().getDeviceScheduler().createReadTask();
						task.addDevice(d, 1);
						task.setWaitSlots(0);
						List<Future<TaskCompletion>> list = executor.execute(task);
						for (Future<TaskCompletion> f : list) {
							try {
								TaskCompletion tc = f.get();
								// A failed completion marks its device in error with the current
								// time.
								if (tc.hasError()) {
									devicesInError.put(tc.getDevice(), System.currentTimeMillis());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (taken) {
				cronSemaphore.release();
			}
		}
		return false;
	}
	
	/**
	 * lastStartTime stays 0 until start() first tries the device.
	 */
	protected static class StartQueueItem {
		protected RFIDOperationMode mode;
		protected Device d;
		protected long lastStartTime;
		
		public StartQueueItem(Device d, RFIDOperationMode mode) {
			this.d = d;
			this.mode = mode;
		}
	}

	protected Collection<String> hidden = new HashSet<String>();
	
	@Override
	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this.getClass().getName()));
		XMLMarshallableUtil.setString(m, "id", id);
		XMLMarshallableUtil.setBoolean(m, "debug", debug);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		this.debug = XMLMarshallableUtil.getBoolean(m, "debug");
	}

	public void addHiddenAttribute(String att) {
		this.hidden.add(att);
	}

	public void addHiddenAttributes(Collection<String> atts) {
		this.hidden.addAll(atts);
	}

	/**
	 * Fires on the stats cron spec and logs throughput only if an inventory went out since the
	 * last firing; e.g. with no processed inventories in the interval nothing is logged.
	 */
	private class Reporter implements CronCallback {
		private long lastTotalOut = 0;

		public boolean callback(CronHandler handler) {

			if (totalOut != lastTotalOut) {
				log.info("[STATS] In " + MetricsUtil.getThroughputRounded(inThroughput) + " tags/s. Out "
						+ MetricsUtil.getThroughputRounded(outThroughput) + " inv/s");
				lastTotalOut = totalOut;
			}
			return true;
		}
	}

}
