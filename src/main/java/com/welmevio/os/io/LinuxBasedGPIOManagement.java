/*
 * Drives Linux sysfs GPIO, ADC, PWM and MCP4013 potentiometer lines from configuration. onInit
 * reads pin definitions and shell-command templates into maps and static fields, then schedules a
 * task that starts a polling thread after a delay. init exports each line, opens its value files
 * and drives outputs to their start levels. The polling thread waits for init, then on each pass
 * reads every enabled input, packs edges into a cyclic history, refreshes cached ADC readings and
 * passes GPI and ADC events to listeners. The public accessors read those caches or the files, and
 * return early until init has succeeded.
 */
package com.welmevio.os.io;

import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.os.OSUtil;
import com.welmevio.os.linux.GPIOManagementSupport;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.CyclicArrayLong;
import com.welmevio.util.EventUtil;
import com.welmevio.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.log.Logger;

import org.agrona.collections.Int2ObjectHashMap;

public class LinuxBasedGPIOManagement extends GPIOManagementSupport {
	protected static final int HASHSCODE = LinuxBasedGPIOManagement.class.hashCode();
	/**
	 * When true, each finished PWM run ends by moving MCP4013 number 1 to position 0.
	 */
	protected static final boolean SET_VOLUME_TO_0 = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.linux.speaker.SetVolumeTo0",
			"com.welmevio.linux.speaker.SetVolumeTo0",
			true);
	/**
	 * When true, setGPO swaps output numbers 1–4 with 5–8 before the lookup.
	 */
	private static final boolean ADTRCK_CONN_FIX = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.linux.io.ADTRConnFix",
			"com.welmevio.linux.io.ADTRConnFix",
			false);
	/**
	 * Used only inside a log-throttle key, so the periodic "working" message in the poller has its
	 * own rate slot.
	 */
	private static final int GPI_STATE_METRICS = 13;
	/**
	 * Input pins keyed by their configured number; the poller walks these values on every pass.
	 */
	protected Int2ObjectHashMap<Gpio> in = new Int2ObjectHashMap < LinuxBasedGPIOManagement.Gpio > (32, 0.67f);
	protected int inState = 0;
	protected Map<Integer, Gpio> out = new HashMap < Integer, LinuxBasedGPIOManagement.Gpio > ();
	protected Map<Integer, ADPinSupport> ads = new HashMap < Integer, LinuxBasedGPIOManagement.ADPinSupport > ();
	protected Map<Integer, PWM> pwms = new HashMap < Integer, LinuxBasedGPIOManagement.PWM > ();
	protected Map<Integer, MCP4013Controller> mcp4013s = new HashMap < Integer, LinuxBasedGPIOManagement.MCP4013Controller > ();
	/**
	 * Handlers grouped first by the entry's type string and then by its id; getHandlers looks them
	 * up by class name, so type must hold a fully qualified class name to be found.
	 */
	protected Map<String, Map<String, IOHandler>> ios = new HashMap < String, Map < String, IOHandler >> ();
	protected Map<String, Gpio> insByName = new HashMap < String, LinuxBasedGPIOManagement.Gpio > ();
	protected Map<String, Gpio> outsByName = new HashMap < String, LinuxBasedGPIOManagement.Gpio > ();
	/**
	 * Last known level of each input. The same map object is handed to every input Gpio so
	 * Gpio.init can seed it; the poller writes it on change and getGPI reads it.
	 */
	protected Map<Gpio, Boolean> inStatus = new HashMap < LinuxBasedGPIOManagement.Gpio, Boolean > ();
	/**
	 * Last ADC reading per pin, written by the poller; getADvalue returns it unless asked to force
	 * a fresh read.
	 */
	protected Map<ADPinSupport, Float> adsStatus = new HashMap < LinuxBasedGPIOManagement.ADPinSupport, Float > ();
	/**
	 * Path templates with a ${pin} or ${id} placeholder, expanded per pin in init.
	 */
	protected String gpioValueFile;
	protected String gpioDirectionFile;
	protected String gpioEdgeFile;
	protected String adValueFile;
	protected String pwmFreqFile;
	protected String pwmDutyCycleFile;
	protected String pwmRunFile;
	protected boolean disableIO;
	protected boolean disableSlave;
	protected boolean inited;
	protected boolean failOnInit;
	protected boolean disableADC;
	protected boolean disablePWM;
	protected boolean pwmUsePeriod;
	protected int adcSamples;
	protected boolean disableSynchEvents;
	protected boolean disableGPIEvents;
	protected long asynchDataSamplePeriod;
	protected long asynchDataSampleDelay;
	/**
	 * Static, so one slave is shared by every instance; AD calls are sent to it when
	 * slaveHandlesAD is set and disableSlave is false.
	 */
	protected static GPIOManagement slave;
	protected boolean slaveHandlesAD;
	/**
	 * Millisecond values taken from System.nanoTime; zero means "never", which makes the first
	 * poller pass sample and notify at once.
	 */
	private long lastADCSampled = 0;
	private long lastADCNotified = 0;
	private int adcSamplePeriod = 500;
	private int adcNotificationPeriod = 1000;
	private boolean adcDisabled;
	/**
	 * Shell command templates shared by the static helper methods, which fill ${pin},
	 * ${direction}, ${edge}, ${freq} or ${duty} per call.
	 */
	protected static String pwmSetFreqCommand;
	protected static String pwmSetDutyCycleCommand;
	protected static String pwmStartCommand;
	protected static String pwmStopCommand;
	protected static String exportCommand;
	protected static String unexportCommand;
	protected static String directionCommand;
	protected static String edgeCommand;
	protected static String setValueCommand;
	protected static String getValueCommand;
	protected static String initADCommand;
	protected static String getADValueCommand;
	private UpdateSynchData updateSynchData = new UpdateSynchData();
	/**
	 * Simulation timing in ms for input 1 only; an on period of 0 leaves the real reading
	 * untouched.
	 */
	private int gpiSimulateOnPeriod;
	private long gpiSimulateStartPeriod = 0;
	private int gpiSimulateOffPeriod;
	/**
	 * Keeps the low 40 bits of a history word, the part below RISE_EDGE_START_BIT that holds
	 * elapsed milliseconds; rising flags for input n sit at bit 39+n and falling flags at bit
	 * 47+n.
	 */
	private static final long EDGE_TIME_MASK = 1099511627775L;
	private static final int RISE_EDGE_START_BIT = 40;
	private static final int FALLING_EDGE_START_BIT = RISE_EDGE_START_BIT + 8;
	/**
	 * Ring of 1024 packed history words, written by the poller and handed out as the same object
	 * by getGPIHistory.
	 */
	private CyclicArrayLong gpiEdges = new CyclicArrayLong(1024);
	/**
	 * Time base for history timestamps, in ms derived from nanoTime rather than wall-clock time; a
	 * timestamp in gpiEdges is an offset from this value.
	 */
	private long gpiEdgesStartMillis = System.nanoTime() / 1000000;
	private static String gpioDirectory;
	private static String gpioDirectionDirectory;
	private static String gpioEdgeDirectory;
	/**
	 * Static because the static Gpio.init reads it when deciding whether to unexport an existing
	 * line.
	 */
	protected static boolean forceUnexport;
	protected boolean useBBADC;

	/**
	 * Must run before init, which expands the templates and walks the maps built here. The order
	 * is: global flags and periods, file templates, pin lists, command templates, then subsystem
	 * switches and the optional BB ADC setup. When synch events are enabled it schedules
	 * asynchData once, asynchDataSampleDelay ms later (20000 by default).
	 */
	public void onInit() {
		System.out.println("[LINUX] onInit() start " + System.currentTimeMillis());
		super.onInit();
		ConfigurationHelper config = getConfigurationHelper();
		forceUnexport = config.getBooleanX("forceUnexport", "com.welmevio.os.io.ForceUnexport", false);
		disableSynchEvents = config.getBooleanX("disableSynchEvents", "com.welmevio.os.io.DisableSynchEvents", false);
		disableGPIEvents = config.getBooleanX("disableGPIEvents", "com.welmevio.os.io.DisableGPIEvents", false);
		gpiSimulateOnPeriod = config.getIntX("gpiSimulateOnPeriod", "com.welmevio.os.io.GpiSimulateOnPeriod", 0);
		gpiSimulateOffPeriod = config.getIntX("gpiSimulateOffPeriod", "com.welmevio.os.io.GpiSimulateOffPeriod", 0);
		adcNotificationPeriod = config.getIntX("adcNotificationPeriod",
			"com.welmevio.os.am335x.adcNotificationPeriod",
			2000);
		adcDisabled = config.getBooleanX("adcDisabled", "com.welmevio.os.am335x.adcDisabled", false);
		asynchDataSamplePeriod = config.getIntX("asynchDataSamplePeriod", "com.welmevio.os.io.SamplePeriod", 50);
		adcSamplePeriod = config.getIntX("adcSamplePeriod", "com.welmevio.os.io.ADCSamplePeriod", 5000);
		asynchDataSampleDelay = config.getIntX("asynchDataSampleDelay", "com.welmevio.os.io.SampleDelay", 20000);

		gpioValueFile = config.getString("gpioValueFile", "/sys/class/gpio/gpio${pin}/value");
		gpioDirectionFile = config.getString("gpioDirectionFile", "/sys/class/gpio/gpio${pin}/direction");
		gpioEdgeFile = config.getString("gpioEdgeFile", "/sys/class/gpio/gpio${pin}/edge");
		adValueFile = config.getString("adValueFile", "/sys/bus/iio/devices/iio:device0/in_voltage${pin}_raw");
		adcSamples = config.getInt("adcSamples", 3);
		// Pins may be listed under any of four list keys; each entry becomes a Gpio through
		// ClassFactoryManager and is routed to the out or in map by its outDirection flag.
		List<Map> list = config.getList(new String[] {
			"gpios", "xgpios", "ygpios", "zgpios"
		}, new String[] {
			"gpio", "xgpio", "ygpio", "zgpio"
		});
		if (list != null) {
			for (Map entry : list) {
				Gpio gpio = (Gpio) ClassFactoryManager.getGlobal().getInstance(entry);
				if (gpio.outDirection) {
					out.put(gpio.number, gpio);
					if (Objects.nonNull(gpio.pinName)) {
						outsByName.put(gpio.pinName, gpio);
					}
				} else {
					// Inputs share the outer inStatus map, so Gpio.init can store the first
					// reading where the poller and getGPI will find it.
					gpio.inStatus = inStatus;
					in.put(gpio.number, gpio);
					if (Objects.nonNull(gpio.pinName)) {
						insByName.put(gpio.pinName, gpio);
					}
				}
			}
		}
		list = config.getList("ads", "ad");
		if (list != null) {
			for (Map entry : list) {
				// Every ad entry is cast to ADPin here, while the map holds ADPinSupport; init
				// only sets value files for entries that are ADPin.
				ADPin ad = (ADPin) ClassFactoryManager.getGlobal().getInstance(entry);
				ads.put(ad.number, ad);
			}
		}
		list = config.getList("MCP4013s", "MCP4013");
		if (list != null) {
			for (Map entry : list) {
				MCP4013Controller mcp = (MCP4013Controller) ClassFactoryManager.getGlobal().getInstance(entry);
				mcp4013s.put(mcp.number, mcp);
			}
		}
		list = config.getList("ios", "io");
		if (list != null) {
			for (Map entry : list) {
				IOHandler handler = (IOHandler) ClassFactoryManager.getGlobal().getInstance(entry);
				// id and type are read from the raw entry. The first handler with a given id for a
				// type is kept, and later ones with the same id are skipped with a warning.
				String id = (String) entry.get("id");
				String type = (String) entry.get("type");
				Map<String, IOHandler> handlersById = ios.get(type);
				if (handlersById == null) {
					handlersById = new HashMap < String, IOHandler > ();
					ios.put(type, handlersById);
				}
				if (handlersById.containsKey(id)) {
					log.warn("Duplicated IO handler id[" + id + "] for type: " + type);
					continue;
				}
				handlersById.put(id, handler);
			}
		}
		exportCommand = config.getString("exportCommand", "echo ${pin} > /sys/class/gpio/export");
		unexportCommand = config.getString("unexportCommand", "echo ${pin} > /sys/class/gpio/unexport");
		directionCommand = config.getString("directionCommand", "echo ${direction} > /sys/class/gpio/gpio${pin}/direction");
		edgeCommand = config.getString("edgeCommand", "echo ${edge} > /sys/class/gpio/gpio${pin}/edge");
		setValueCommand = config.getString("setValueCommand", "echo ${value} > /sys/class/gpio/gpio${pin}/value");
		getValueCommand = config.getString("getValueCommand", "cat /sys/class/gpio/gpio${pin}/value");
		gpioDirectory = config.getString("gpioDirectory", "/sys/class/gpio/gpio${pin}");
		gpioDirectionDirectory = config.getString("gpioDirectionDirectory", "/sys/class/gpio/gpio${pin}/direction");
		gpioEdgeDirectory = config.getString("gpioEdgeDirectory", "/sys/class/gpio/gpio${pin}/edge");
		pwmSetFreqCommand = config.getString("pwmSetFreqCommand", "echo ${freq} > /sys/class/pwm/${pin}/period_freq");
		pwmSetDutyCycleCommand = config.getString("pwmSetDutyCycleCommand", "echo ${duty} > /sys/class/pwm/${pin}/duty_percent");
		pwmStartCommand = config.getString("pwmStartCommand", "echo 1 > /sys/class/pwm/${pin}/run");
		pwmStopCommand = config.getString("pwmStopCommand", "echo 0 > /sys/class/pwm/${pin}/run");
		disableADC = config.getBoolean("disableADC", false);
		useBBADC = config.getBoolean("useBBADC", false);
		disablePWM = config.getBooleanX("disablePWM", "com.welmevio.os.io.DisablePWM", false);
		failOnInit = config.getBoolean("failOnInit", false);

		if (dryRun) {
			log.warn("dry run only!");
		}
		// The BB ADC init command runs once. Any non-empty output is logged as an OS error
		// message, but startup goes on; in dry run nothing is executed and result stays null.
		if (!disableADC && useBBADC) {
			initADCommand = config.getString("initADCommand", "modprobe ti_tscadc");
			getADValueCommand = config.getString("getADValue", "cat /sys/devices/platform/omap/tsc/ain${pin}");
			try {
				if (debug) {
					log.info("Executing: " + initADCommand);
				}

				String result = null;
				if (!dryRun) {
					result = StreamUtil.toString(OSUtil.runOSCommand(initADCommand));
				}
				if (!ObjectHelper.isVoid(result)) {
					log.warn("Error while initiating BB AD sub-system. OS message: " + result);
				}
			} catch (IOException e) {
				log.error("Error while initiating BB AD sub-system. OS message: " + e.getMessage());
			}
		}
		slave = (GPIOManagement) config.getObject("slave");
		slaveHandlesAD = config.getBoolean("slaveHandlesAD", false);
		// Without this schedule no thread refreshes inStatus or adsStatus, so they keep what init
		// left in them.
		if (!disableSynchEvents) {
			SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
			service.scheduleTask(asynchData, asynchDataSampleDelay, TimeUnit.MILLISECONDS);
		}
	}

	private AsynchData asynchData = new AsynchData();

	/**
	 * Scheduler callback whose only job is to start the polling thread; returning true reports
	 * success to the scheduler.
	 */
	private class AsynchData implements SchedulerServiceCallback {
		public String getName() {
			return "GPIO task";
		}

		@Override
		public boolean callback() {
			updateSynchData.start();
			return true;
		}

		@Override
		public String toString() {
			return this.getClass().getName() + "." + getName();
		}
	}
	/**
	 * Microsecond time of the last change per input, indexed by number-1, so input numbers are
	 * expected in 1..32; 0 means no change seen yet.
	 */
	private long[] lastGPIEvents = new long[32];
	public boolean debugGPOChange;
	private long lastGPIChecked;

	/**
	 * The polling thread. events and adc are reused and cleared at the start of each pass, so the
	 * lists given to listeners are emptied and refilled on the next pass.
	 */
	private class UpdateSynchData extends Thread {
		public UpdateSynchData() {
			super("Welmevio.UpdateSynchData");
		}

		/**
		 * Set by the outer shutdown() and checked once per loop, so the thread exits only after
		 * finishing its current pass and sleep.
		 */
		boolean shutdown = false;
		List<IOEvent> events = new ArrayList < IOEvent > ();
		IOMultiADCEvent adc = new IOMultiADCEvent();

		@Override
		public void run() {
			log.info("updateSynchData() started.");
			// Waits in 5 s steps until init has set inited; an interrupt ends the thread without
			// polling.
			while (!inited) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					return;
				}
			}
			while (shutdown == false) {
				long start = System.nanoTime();
				if (LogUtil.shouldLogWithTimeFrequency(HASHSCODE + (GPI_STATE_METRICS << 15), 600000L)) {
					log.info("updateSynchData() working. Total GPI: " + gpiMetric.getMetrics().get(Metric.MetricValue.TotalSamples) + ". Total AD: " + adMetric.getMetrics().get(
							Metric.MetricValue.TotalSamples));
				}
				events.clear();
				inState = 0;
				long edges = 0;
				// Disabled inputs are skipped, so they set no inState bit and produce no edge or
				// event.
				for (Gpio gpi : in.values()) {
					if (gpi.isDisabled()) {
						continue;
					}
					int line = gpi.number;
					try {
						Boolean now = inStatus.get(gpi);
						boolean b = gpi.readInputValue();
						// On a pin's first read there is no stored level, so the current one is
						// taken as the baseline and no edge is reported.
						if (now == null) {
							now = b;
						}
						if (b) {
							inState |= 1 << ((line - 1));
						}
						// Simulation of input 1, e.g. on 100 and off 200: diff 50 gives true, 150
						// gives false, 350 gives true and restarts the cycle. diff exactly 100
						// also lands in the restart branch. On the first pass
						// gpiSimulateStartPeriod is 0, so diff is large and the cycle starts
						// there.
						if (line == 1) {
							if (gpiSimulateOnPeriod > 0) {
								long diff = (start - gpiSimulateStartPeriod) / 1000000;
								if (diff < gpiSimulateOnPeriod) {
									b = true;
								} else if (diff > gpiSimulateOnPeriod && diff < gpiSimulateOnPeriod + gpiSimulateOffPeriod) {
									b = false;
								} else {
									b = true;
									gpiSimulateStartPeriod = start;
								}
							}
						}
						// A level that differs from the stored one counts as a change: it is
						// stored, an edge bit is set, and unless GPI events are disabled an event
						// with the pulse duration is queued.
						if (b != now) {
							inStatus.put(gpi, b);
							if (b) {
								edges |= 1l << (RISE_EDGE_START_BIT + line - 1);
							} else {
								edges |= 1l << (FALLING_EDGE_START_BIT + line - 1);
							}
							if (!disableGPIEvents) {
								// ts becomes the microseconds since this line last changed; e.g. a
								// previous change at 5,000,000 and one now at 5,250,000 give
								// 250,000. The first change reports -1.
								long ts = lastGPIEvents[line - 1];
								if (ts > 0) {
									ts = (start / 1000) - ts;
								} else {
									ts = -1;
								}
								lastGPIEvents[line - 1] = start / 1000;
								events.add(getIOGPIEvent(gpi, b, ts));
								gpiMetric.record(1);
							}
						}
					} catch (Exception e) {
						if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "GPI_ERR", 600000L)) {
							log.warn("Error checking GPI[" + gpi.line + "] state: " + e.getMessage(), e);
						}
					}
				}
				// edges stays zero when no input changed, so a quiet pass writes no history.
				// Trace: input 3 rises 1234 ms after gpiEdgesStartMillis, giving (1L << 42) |
				// 1234.
				if (edges > 0) {
					edges |= ((start / 1000000) - gpiEdgesStartMillis) & EDGE_TIME_MASK;
					gpiEdges.add(edges);
				}
				lastGPIChecked = start;
				long now = System.nanoTime() / 1000000;
				long diff = now - lastADCSampled;
				// ADC is sampled at most once per adcSamplePeriod ms (5000 by default from config)
				// into the shared values map, then copied into adsStatus. lastADCSampled advances
				// even when sampling throws, so a failing ADC is retried only after the next
				// period.
				if (lastADCSampled == 0 || diff > adcSamplePeriod) {
					try {
						values.clear();
						loadAllADvalue(values);
						for (int line : values.keySet()) {
							ADPinSupport pin = ads.get(line);
							adsStatus.put(pin, values.get(line));
						}
					} catch (Exception e) {
						LogUtil.logWithFrequency(this.getClass().getName() + "GPI_ERR", 60000, log, "Error checking ADC value: " + e.getMessage(), e, 3);
					}
					lastADCSampled = now;
					adMetric.record(1);
				}
				diff = now - lastADCNotified;
				// Notification runs on its own period and is built from the values map, which may
				// hold readings up to adcSamplePeriod old. A setting with id 1 overrides the
				// notification period on each run.
				if (!adcDisabled && (lastADCNotified == 0 || diff > adcNotificationPeriod)) {
					adc.clear();
					try {
						for (int line : ads.keySet()) {
							ADPinSupport pin = ads.get(line);
							adc.add(pin, values.get(line));
						}
						if (getSetting(1) != null) {
							adcNotificationPeriod = ObjectHelper.figureOutInteger(getSetting(1), adcNotificationPeriod);
						}
					} catch (Exception e) {
						LogUtil.logWithFrequency(this.getClass().getName() + "GPI_ERR2", 60000, log, "Error notifyng ADC value: " + e.getMessage(), e, 3);
					}
					lastADCNotified = now;
					events.add(adc);
				}
				if (events.size() > 0) {
					notifyListenersX(events);
				}
				// start is reused as the remaining sleep time; e.g. a 50 ms period and a 12 ms
				// pass sleep 38 ms, while a 60 ms pass gives -10 and falls back to half the
				// period, 25 ms.
				start = asynchDataSamplePeriod - ((System.nanoTime() - start) / 1000000);
				try {
					Thread.sleep(start > 0 ? start : asynchDataSamplePeriod / 2);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		List<IOGPIEvent> gpiEvents = new ArrayList < IOGPIEvent > ();
		List<IOADCEvent> adcEvents = new ArrayList < IOADCEvent > ();
		List<IOEvent> others = new ArrayList < IOEvent > ();

		/**
		 * Sorts one pass's events by type and calls each listener once per non-empty group. The
		 * ADC test comes first, so an event that is both kinds goes only to notifyADC.
		 */
		private void notifyListenersX(List<IOEvent> events) {
			gpiEvents.clear();
			adcEvents.clear();
			others.clear();
			for (int i = 0, n = events.size(); i < n; ++i) {
				IOEvent e = events.get(i);
				if (e instanceof IOADCEvent) {
					adcEvents.add((IOADCEvent) e);
				} else if (e instanceof IOGPIEvent) {
					gpiEvents.add((IOGPIEvent) e);
				} else {
					others.add(e);
				}
			}
			if (gpiEvents.size() > 0) {
				for (int i = 0, n = listeners.size(); i < n; ++i) {
					IOListener l = listeners.get(i);
					l.notifyGPI(gpiEvents);
				}
			}
			if (adcEvents.size() > 0) {
				for (int i = 0, n = listeners.size(); i < n; ++i) {
					IOListener l = listeners.get(i);
					l.notifyADC(adcEvents);
				}
			}
			if (others.size() > 0) {
				for (IOListener l : listeners) {
					l.notify(others);
				}
			}
		}
		/**
		 * One event object per input and level, reused across passes; only its pulse duration is
		 * updated after creation.
		 */
		Int2ObjectHashMap<IOGPIEvent> ioEventsCache = new Int2ObjectHashMap < IOGPIEvent > (32, 0.67f);

		private IOEvent getIOGPIEvent(Gpio gpi, boolean b, long ts) {
			// Bit 5 separates the two levels, e.g. input 3 rising gives key 35 and falling gives
			// key 3; numbers of 32 or more would overlap the level bit.
			int key = gpi.number | (b ? 1 << 5 : 0);
			IOGPIEvent event = ioEventsCache.get(key);
			if (event == null) {
				event = new IOGPIEvent(gpi, b, ts);
				ioEventsCache.put(key, event);
			} else {
				event.setPulseDuration(ts);
			}
			return event;
		}
	}

	/**
	 * Synchronized, and returns true at once after a successful run. failOnInit forces a false
	 * result without touching any pin. Any exception stops the remaining steps, sets disableIO and
	 * leaves inited false, so the getters and setters keep returning early.
	 */
	public synchronized boolean init() {
		if (inited) {
			return true;
		}
		if (failOnInit) {
			log.info("initialization executed with errors.");
			return false;
		}

		log.info("Starting initialization...");
		boolean errors = false;
		String fileName = null;
		try {
			for (Gpio gpio : in.values()) {
				fileName = StringUtil.replaceProperties(gpioValueFile, new String[] {
					"pin"
				}, new Object[] {
					gpio.getCPUPort()
				});
				// Inputs are exported only when the directory holding their value file is missing.
				if (!FileUtil.parent(new File(fileName)).exists()) {
					gpio.export();
				}
				// Gpio.init sets files from the gpioDirectory template. The setValueFile and
				// setDirectionFile calls after it replace them with the file templates, so this
				// order must be kept.
				gpio.init();
				gpio.setValueFile(fileName);
				fileName = StringUtil.replaceProperties(gpioDirectionFile, new String[] {
					"pin"
				}, new Object[] {
					gpio.getCPUPort()
				});
				gpio.setDirectionFile(fileName);
				// Stores the start level so the poller's first pass compares against it instead of
				// reporting a spurious edge.
				inStatus.put(gpio, gpio.readInputValue());
			}
			for (Gpio gpio : out.values()) {
				fileName = StringUtil.replaceProperties(gpioValueFile, new String[] {
					"pin"
				}, new Object[] {
					gpio.getCPUPort()
				});
				// Outputs are unexported first only with forceUnexport, and are always exported
				// again before init.
				if (forceUnexport && FileUtil.parent(new File(fileName)).exists()) {
					gpio.unexport();
				}
				gpio.export();
				gpio.init();
				gpio.setValueFile(fileName);
				fileName = StringUtil.replaceProperties(gpioDirectionFile, new String[] {
					"pin"
				}, new Object[] {
					gpio.getCPUPort()
				});
				gpio.setDirectionFile(fileName);
				// setValue applies the pin's invert flag to the configured start level.
				gpio.setValue(gpio.initValue);
			}
			// Value files are opened only for local ADPin entries; when the slave handles AD,
			// local files are never opened.
			if (!disableADC && !slaveHandlesAD) {
				for (ADPinSupport ad : ads.values()) {
					if (!(ad instanceof ADPin)) {
						continue;
					}
					ADPin pin = (ADPin) ad;
					fileName = StringUtil.replaceProperties(adValueFile, new String[] {
						"pin"
					}, new Object[] {
						pin.line
					});
					pin.setValueFile(fileName);
				}
			}
			if (!disablePWM) {
				for (PWM pwm : pwms.values()) {
					fileName = StringUtil.replaceProperties(pwmFreqFile, new String[] {
						"id"
					}, new Object[] {
						pwm.id
					});
					pwm.setFreqFile(fileName);
					fileName = StringUtil.replaceProperties(pwmDutyCycleFile, new String[] {
						"id"
					}, new Object[] {
						pwm.id
					});
					pwm.setDutyCycleFile(fileName);
					if (!ObjectHelper.isVoid(pwmRunFile)) {
						fileName = StringUtil.replaceProperties(pwmRunFile, new String[] {
							"id"
						}, new Object[] {
							pwm.id
						});
						pwm.setRunFile(fileName);
					}
				}
			}
			// Each MCP4013 needs its chip-select and up/down lines exported and opened before
			// position can pulse them.
			for (MCP4013Controller mcp : mcp4013s.values()) {
				fileName = StringUtil.replaceProperties(gpioValueFile, new String[] {
					"pin"
				}, new Object[] {
					mcp.csLine.getCPUPort()
				});
				if (forceUnexport && FileUtil.parent(new File(fileName)).exists()) {
					mcp.csLine.unexport();
				}
				mcp.csLine.export();
				mcp.csLine.init();
				mcp.csLine.setValueFile(fileName);
				fileName = StringUtil.replaceProperties(gpioValueFile, new String[] {
					"pin"
				}, new Object[] {
					mcp.udLine.getCPUPort()
				});
				if (forceUnexport && FileUtil.parent(new File(fileName)).exists()) {
					mcp.udLine.unexport();
				}
				mcp.udLine.export();
				mcp.udLine.init();
				mcp.udLine.setValueFile(fileName);
				//put it back to 0
				mcp.currentValue = 63;
				// Assuming 63 before asking for 0 makes position send 63 decrement pulses, the
				// full range, so the wiper is driven down from any starting point.
				mcp.position(0);
			}
			// A slave that returns false raises a system GPIO error event; one that throws is
			// disabled for AD calls, and local init still counts as successful.
			if (slave != null) {
				try {
					if (!slave.init()) {
						ActuatorEvent e = (ActuatorEvent) AdvanNetEventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_HW_GPIO_ERROR);
						AdvanNetEventUtil.sendEvent(e, EventUtil.RUNTIME_ASYNCH);
					}
				} catch (Exception e1) {
					log.error("Error while initiating IO slave sub-system. OS message: " + e1.getMessage(), e1);
					disableSlave = true;
				}
			}
			// Only reached when every step above finished without throwing.
			inited = true;
		} catch (FileNotFoundException e1) {
			// fileName holds the last path built, which is the one whose open failed for the
			// value-file calls.
			log.error("Error while initiating IO sub-system. File not found exception: " + fileName);
			errors = true;
			disableIO = true;
		} catch (Exception e1) {
			log.error("Error while initiating IO sub-system. OS message: " + e1.getMessage(), e1);
			errors = true;
			disableIO = true;
		}
		if (errors) {
			log.info("initialization executed with errors.");
			return false;
		} else {
			log.info("initialization successful.");
			return true;
		}
	}

	/**
	 * Hook that PWM calls once before first use; here it does nothing.
	 */
	protected void initPWM() throws FileNotFoundException {
	}

	/**
	 * Stops the poller loop, then releases and unexports every pin. An exception stops the rest of
	 * the release sequence and sets disableIO.
	 */
	public synchronized void shutdown() {
		if (updateSynchData != null) {
			updateSynchData.shutdown = true;
		}
		boolean errors = false;
		String fileName = null;
		try {
			for (Gpio gpio : in.values()) {
				gpio.release();
				gpio.unexport();
			}
			for (Gpio gpio : out.values()) {
				gpio.release();
				gpio.unexport();
			}
			for (ADPinSupport ad : ads.values()) {
				ad.release();
			}
			for (PWM pwm : pwms.values()) {
				pwm.release();
			}
			for (MCP4013Controller mcp : mcp4013s.values()) {
				mcp.csLine.release();
				mcp.udLine.release();
			}
		} catch (Exception e1) {
			log.error("Error while shutting down IO sub-system. OS message: " + e1.getMessage(), e1);
			errors = true;
			disableIO = true;
		}
		if (errors) {
			log.info("shutting down executed with errors.");
		} else {
			log.info("shutting down successful.");
		}
	}

	/**
	 * Returns silently before init or after init errors, with the warning logged at most once
	 * every 10 minutes. Throws for an unknown output unless it is one of the potentiometer lines,
	 * and rethrows write errors.
	 */
	public void setGPO(int line, boolean high) throws Exception {
		if (!inited) {
			if (LogUtil.shouldLogWithTimeFrequency("GPIO_NOT_INITED", 600000L)) {
				log.warn("GPIO sub-system has not been initialized.Check logs for previous errors.");
			}
			return;
		}
		if (disableIO) {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName(), 600000L)) {
				log.warn("IO is disabled because of init errors. Out value has not been set to: " + (high ? "high" : "low"));
			}
			return;
		}
		if (ADTRCK_CONN_FIX) {
			if (line >= 1 && line <= 4) {
				line += 4;
			} else if (line >= 5 && line <= 8) {
				line -= 4;
			}
		}
		Gpio pin = out.get(line);
		if (pin == null) {
			// Potentiometer lines are not in the out map, so asking for them only warns.
			if (!belongsToPotentiometer(line)) {
				throw new RuntimeException("GPO PIN NOT FOUND " + line);
			} else {
				log.warn("GPO line: " + line + " is controlled through a potentiometer");
				return;
			}
		}
		// A disabled output only triggers a throttled warning; the value is still written below.
		if (pin.isDisabled() && LogUtil.shouldLogWithTimeFrequency(this.getClass().getName(), 600000L)) {
			log.warn("Pin[" + line + "] is disabled");
		}
		try {
			pin.setValue(high);
		} catch (IOException e) {
			// Write errors are logged at most once per 30 minutes per line, then rethrown to the
			// caller.
			if (LogUtil.shouldLogWithTimeFrequency(HASHSCODE + (line << 15), 1800000L)) {
				log.error("Error setting gpo pin[" + pin + "] to " + pin.getEffectiveValue(high));
			}
			throw e;
		}
	}

	private boolean belongsToPotentiometer(int number) {
		for (MCP4013Controller m : mcp4013s.values()) {
			if (number == m.udLine.number || number == m.csLine.number) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false before init or after init errors. Otherwise it gives the poller's cached
	 * level, reading the file only when the pin has no stored level.
	 */
	public boolean getGPI(int line) throws Exception {
		if (!inited) {
			if (LogUtil.shouldLogWithTimeFrequency("GPIO_NOT_INITED", 600000L)) {
				log.warn("GPIO sub-system has not been initialized.Check logs for previous errors.");
			}
			return false;
		}
		if (disableIO) {
			log.warn("IO is disabled because of init errors. Return value may not be correct.");
			return false;
		}
		Gpio pin = in.get(line);
		if (pin == null) {
			throw new RuntimeException("GPI PIN NOT FOUND " + line);
		}
		if (pin.isDisabled() && LogUtil.shouldLogWithTimeFrequency(this.getClass().getName(), 600000L)) {
			log.warn("Pin is disabled");
		}
		try {
			Boolean b = inStatus.get(pin);
			return b != null ? b : pin.readInputValue();
		} catch (IOException e) {
			log.error("Error getting gpi pin[" + pin + "]");
			throw e;
		}
	}

	/**
	 * Reads inputs 1 to 8 directly from their files, bypassing the cache; e.g. inputs 1 and 3 high
	 * give 0b101 = 5. Input numbers above 8 are not included.
	 */
	public int getGPIState() throws Exception {
		if (!inited) {
			if (LogUtil.shouldLogWithTimeFrequency("GPIO_NOT_INITED", 600000L)) {
				log.warn("GPIO sub-system has not been initialized.Check logs for previous errors.");
			}
			return 0;
		}
		if (disableIO) {
			log.warn("IO is disabled because of init errors. Return value may not be correct.");
			return 0;
		}
		int state = 0;
		for (int i = 0; i < 8; i++) {
			if (in.containsKey(i + 1)) {
				Gpio gpi = in.get(i + 1);
				if (gpi.readInputValue()) {
					state |= 1 << (gpi.number - 1);
				}
			}
		}
		lastGPIChecked = System.nanoTime();
		return state;
	}

	public float getADvalue(int line) throws Exception {
		return getADvalue(line, false);
	}

	/**
	 * Checks run in order: ADC disabled, not initialized, local ADC disabled, unknown pin
	 * (throws). Then comes the cache unless force is set, then the slave, then a file read. NaN
	 * marks every "no value" result.
	 */
	protected float getADvalue(int line, boolean force) throws Exception {
		if (adcDisabled) {
			return Float.NaN;
		}
		if (!inited) {
			if (LogUtil.shouldLogWithTimeFrequency("GPIO_NOT_INITED", 600000L)) {
				log.warn("GPIO sub-system has not been initialized.Check logs for previous errors.");
			}
			return Float.NaN;
		}
		if (disableADC) {
			LogUtil.logWithFrequency("GPIO_NOT_INITED_disableADC", 400, log, "ADC sub-system has not been initialized.", Logger.Level.WARN.getLevel());
			return Float.NaN;
		}
		ADPinSupport pin = ads.get(line);
		if (pin == null) {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "ADNULL", 600000L)) {
				log.info("Requested AD line: " + line);
				log.info("Available AD lines: " + ads.values());
			}
			throw new RuntimeException("AD PIN NOT FOUND " + line);
		}
		// Without force, a reading from the poller is returned; getAllADvalue and loadAllADvalue
		// pass force to get fresh reads.
		if (!force) {
			Float f = adsStatus.get(pin);
			if (f != null) {
				return f;
			}
		}
		if (slaveHandlesAD) {
			if (slave != null && !disableSlave) {
				return slave.getADvalue(line);
			} else {
				LogUtil.logWithTimeFrequency("SLAVE_NOT_DEFINED", 300000, log, "GPIO slave is not defined.", Logger.Level.WARN.getLevel());
				return Float.NaN;
			}
		}
		if (pin instanceof ADPin) {
			// Averages adcSamples reads with 1,000,000 ns, i.e. 1 ms, between them.
			return ((ADPin) pin).getValue(adcSamples, 1000000);
		} else {
			return pin.getValue();
		}
	}

	/**
	 * Returns an empty map when ADC is off or the slave is unusable; otherwise reads every
	 * configured pin fresh into a new map.
	 */
	public Map<Integer, Float> getAllADvalue() throws Exception {
		if (adcDisabled) {
			return Collections.EMPTY_MAP;
		}
		if (slaveHandlesAD) {
			if (slave != null && !disableSlave) {
				return slave.getAllADvalue();
			} else {
				LogUtil.logWithTimeFrequency("SLAVE_NOT_DEFINED", 300000, log, "GPIO slave is not defined or is in error state.", Logger.Level.WARN.getLevel());
				return Collections.EMPTY_MAP;
			}
		}
		Map<Integer, Float> result = new HashMap < Integer, Float > ();
		for (Integer line : ads.keySet()) {
			result.put(line, getADvalue(line, true));
		}
		return result;
	}
	/**
	 * Filled by the poller and read by it when building ADC notifications; not cleared between
	 * notifications, so it holds the last successful sample.
	 */
	Map<Integer, Float> values = new Int2ObjectHashMap < Float > (32, 0.67f);
	private Metric gpiMetric = MetricsManager.getGlobal().getManagement().registerOrOpenMetric("GPI_EVENTS", Metric.MetricType.Counter);
	private Metric adMetric = MetricsManager.getGlobal().getManagement().registerOrOpenMetric("AD_EVENTS", Metric.MetricType.Counter);

	/**
	 * Fills the caller's map in place. With slaveHandlesAD it leaves the work to the slave, or
	 * leaves the map untouched when no usable slave exists.
	 */
	public void loadAllADvalue(Map<Integer, Float> values) throws Exception {
		if (slaveHandlesAD) {
			if (slave != null && !disableSlave) {
				slave.loadAllADvalue(values);
				return;
			} else {
				LogUtil.logWithTimeFrequency("SLAVE_NOT_DEFINED", 300000, log, "GPIO slave is not defined or is in error state.", Logger.Level.WARN.getLevel());
				return;
			}
		}
		for (Integer line : ads.keySet()) {
			values.put(line, getADvalue(line, true));
		}
	}

	/**
	 * Returns null before init or when PWM is disabled, throws for an unknown line, and otherwise
	 * returns the scheduled task from PWM.start.
	 */
	public ScheduledFuture<?> startPWM(int line, PWMOptions options) throws Exception {
		if (!inited) {
			if (LogUtil.shouldLogWithTimeFrequency("GPIO_NOT_INITED", 600000L)) {
				log.warn("GPIO sub-system has not been initialized.Check logs for previous errors.");
			}
			return null;
		}
		if (disablePWM) {
			LogUtil.logWithFrequency("GPIO_NOT_INITED_disablePWM", 400, log, "PWM sub-system has not been initialized.", Logger.Level.WARN.getLevel());
			return null;
		}
		PWM pin = pwms.get(line);
		if (pin == null) {
			throw new RuntimeException("PWM PIN NOT FOUND " + line);
		}
		return pin.start(options, this);
	}

	public void stopPWM(int line) throws Exception {
		if (!inited) {
			if (LogUtil.shouldLogWithTimeFrequency("GPIO_NOT_INITED", 600000L)) {
				log.warn("GPIO sub-system has not been initialized.Check logs for previous errors.");
			}
			return;
		}
		if (disablePWM) {
			LogUtil.logWithFrequency("GPIO_NOT_INITED_disablePWM", 400, log, "PWM sub-system has not been initialized.", Logger.Level.WARN.getLevel());
			return;
		}
		PWM pin = pwms.get(line);
		if (pin == null) {
			throw new RuntimeException("PWM PIN NOT FOUND " + line);
		}
		pin.stop();
	}

	/**
	 * Only the MCP4013 type is handled; an unknown number or type logs a warning and does nothing.
	 */
	public void potientiometer(Potentiometer p, int number, int position) throws Exception {
		if (!inited) {
			if (LogUtil.shouldLogWithTimeFrequency("GPIO_NOT_INITED", 600000L)) {
				log.warn("GPIO sub-system has not been initialized.Check logs for previous errors.");
			}
			return;
		}
		if (Potentiometer.MCP4013.equals(p)) {
			MCP4013Controller c = mcp4013s.get(number);
			if (c == null) {
				log.warn("Cannot find MCP4013 at number: " + number);
				return;
			}
			c.position(position);
		} else {
			log.warn("Unknown potentiometer type: " + p);
		}
	}

	/**
	 * Returns true without running anything when the line's directory already exists. The command
	 * runs through /bin/sh -c, and empty output counts as success; in dry run result stays null,
	 * so it also reports success.
	 */
	private static boolean exportCommand(int line) {
		Map<String, Object> replacements = new HashMap < String, Object > ();
		replacements.put("pin", "" + line);
		String dirName = StringUtil.replaceProperties(gpioDirectory, replacements);
		File dir = new File(dirName);

		if (debug) {
			log.info("GPIO[" + line + "] dryRun[" + dryRun + "] gpio dir existsAndIsDir[" + (dir.exists() && dir.isDirectory()) + "]: " + dir.getAbsolutePath());
		}
		if (dir.exists() && dir.isDirectory()) {
			return true;
		}
		String command = StringUtil.replaceProperties(exportCommand, replacements);
		try {
			if (debug) {
				log.info("Executing: " + command);
			}

			String result = null;
			if (!dryRun) {
				result = StreamUtil.toString(OSUtil.runOSCommand(new String[] {
					"/bin/sh", "-c", command
				}, null, null, true));
			}
			if (ObjectHelper.isVoid(result)) {
				return true;
			}
			log.warn("error executing export GPIO line command " + command);
			log.warn("OS message: " + result);
			return false;
		} catch (IOException e) {
			log.info("Error exporting GPIO line: " + line + ". Error msg: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
		return false;
	}

	/**
	 * Returns true when the line's directory is already gone; otherwise it runs the unexport
	 * template and uses the same empty-output-means-success rule as export.
	 */
	private static boolean unexportCommand(int line) {
		Map<String, Object> replacements = new HashMap < String, Object > ();
		replacements.put("pin", "" + line);
		String dirName = StringUtil.replaceProperties(gpioDirectory, replacements);
		File dir = new File(dirName);
		if (!dir.exists()) {
			return true;
		}
		String command = StringUtil.replaceProperties(unexportCommand, replacements);
		try {
			if (debug) {
				log.info("Executing: " + command);
			}

			String result = null;
			if (!dryRun) {
				result = StreamUtil.toString(OSUtil.runOSCommand(new String[] {
					"/bin/sh", "-c", command
				}, null, null, true));
			}
			if (ObjectHelper.isVoid(result)) {
				return true;
			}
			log.warn("error executing export GPIO line command " + command);
			log.warn("OS message: " + result);
			return false;
		} catch (IOException e) {
			log.info("Error exporting GPIO line: " + line + ". Error msg: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
		return false;
	}

	/**
	 * Skips the command when the direction file already starts with the wanted "in" or "out" text.
	 */
	private static boolean directionCommand(int line, boolean out) {
		Map<String, Object> replacements = new HashMap < String, Object > ();
		replacements.put("pin", "" + line);
		String content = out ? "out" : "in";
		replacements.put("direction", content);
		String fileName = StringUtil.replaceProperties(gpioDirectionDirectory, replacements);
		File dir = new File(fileName);
		String fileContent = FileUtil.fileToString(dir);
		if (dir.exists() && fileContent != null && fileContent.startsWith(content)) {
			return true;
		}
		String command = StringUtil.replaceProperties(directionCommand, replacements);
		try {
			if (debug) {
				log.info("Executing: " + command);
			}

			String result = null;
			if (!dryRun) {
				result = StreamUtil.toString(OSUtil.runOSCommand(new String[] {
					"/bin/sh", "-c", command
				}, null, null, true));
			}
			if (ObjectHelper.isVoid(result)) {
				return true;
			}
			log.warn("error setting GPIO direction " + line + ". OS message: " + result);
			return false;
		} catch (IOException e) {
			log.info("Error exporting GPIO line: " + line + ". Error msg: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
		return false;
	}

	/**
	 * Same check as the int version, but it reads the file set on this Gpio and builds the command
	 * from its CPU port.
	 */
	private static boolean directionCommand(Gpio gpio, boolean out) {
		String content = out ? "out" : "in";
		String fileContent = FileUtil.fileToString(gpio.getDirectionFile());
		if (fileContent != null && fileContent.startsWith(content)) {
			return true;
		}
		Map<String, Object> replacements = new HashMap < String, Object > ();
		replacements.put("pin", "" + gpio.getCPUPort());
		replacements.put("direction", content);
		String command = StringUtil.replaceProperties(directionCommand, replacements);
		try {
			if (debug) {
				log.info("Executing: " + command);
			}

			String result = null;
			if (!dryRun) {
				result = StreamUtil.toString(OSUtil.runOSCommand(new String[] {
					"/bin/sh", "-c", command
				}, null, null, true));
			}
			if (ObjectHelper.isVoid(result)) {
				return true;
			}
			log.warn("error setting GPIO direction " + gpio.line + ". OS message: " + result);
			return false;
		} catch (IOException e) {
			log.info("Error exporting GPIO line: " + gpio.line + ". Error msg: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
		return false;
	}
	/**
	 * Skips the command when the edge file already starts with the wanted edge type.
	 */
	private static boolean edgeCommand(int line, String type) {
		Map<String, Object> replacements = new HashMap < String, Object > ();
		replacements.put("pin", "" + line);
		replacements.put("edge", type);
		String fileName = StringUtil.replaceProperties(gpioEdgeDirectory, replacements);
		File dir = new File(fileName);
		String fileContent = FileUtil.fileToString(dir);
		if (dir.exists() && fileContent != null && fileContent.startsWith(type)) {
			return true;
		}
		String command = StringUtil.replaceProperties(edgeCommand, replacements);
		try {
			if (debug) {
				log.info("Executing: " + command);
			}

			String result = null;
			if (!dryRun) {
				result = StreamUtil.toString(OSUtil.runOSCommand(new String[] {
					"/bin/sh", "-c", command
				}, null, null, true));
			}
			if (ObjectHelper.isVoid(result)) {
				return true;
			}
			log.warn("error setting GPIO edge " + line + ". OS message: " + result);
			return false;
		} catch (IOException e) {
			log.info("Error exporting GPIO line: " + line + ". Error msg: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
		return false;
	}

	/**
	 * Reads the edge file set on the Gpio; Gpio.init calls this with "both" for inputs.
	 */
	private static boolean edgeCommand(Gpio gpio, String type) {
		String fileContent = FileUtil.fileToString(gpio.getEdgeFile());
		if (fileContent != null && fileContent.startsWith(type)) {
			return true;
		}
		Map<String, Object> replacements = new HashMap < String, Object > ();
		replacements.put("pin", "" + gpio.getCPUPort());
		replacements.put("edge", type);
		String command = StringUtil.replaceProperties(edgeCommand, replacements);
		try {
			if (debug) {
				log.info("Executing: " + command);
			}

			String result = null;
			if (!dryRun) {
				result = StreamUtil.toString(OSUtil.runOSCommand(new String[] {
					"/bin/sh", "-c", command
				}, null, null, true));
			}
			if (ObjectHelper.isVoid(result)) {
				return true;
			}
			log.warn("error setting GPIO edge " + gpio.line + ". OS message: " + result);
			return false;
		} catch (IOException e) {
			log.info("Error exporting GPIO line: " + gpio.line + ". Error msg: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
		return false;
	}

	/**
	 * Failure is only logged; the method returns normally in every case.
	 */
	private static void stopPWM(int line, String id) {
		Map<String, Object> replacements = new HashMap < String, Object > ();
		replacements.put("pin", id);
		String command = StringUtil.replaceProperties(pwmStopCommand, replacements);
		try {
			if (debug) {
				log.info("Executing: " + command);
			}
			String result = null;
			if (!dryRun) {
				result = StreamUtil.toString(OSUtil.runOSCommand(new String[] {
					"/bin/sh", "-c", command
				}, null, null, true));
			}
			if (ObjectHelper.isVoid(result)) {
				return;
			}
			log.warn("error stopping PWM line " + line + ".");
			return;
		} catch (IOException e) {
			log.info("Error stopping PWM line " + line + ". Error msg: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
		return;
	}

	/**
	 * One sysfs GPIO line. number is the logical id used by the maps, while block and line give
	 * the kernel port. The value file is opened once and kept open for reads and writes until
	 * release or shutdown.
	 */
	public static class Gpio extends InitializableBase implements GPIOHandler {
		public Map<Gpio, Boolean> inStatus;
		int number;
		int block;
		int line;
		String pinName;
		boolean initValue;
		boolean outDirection;
		boolean invert;//invert electronic signal
		boolean inited = false;
		boolean debug = false;
		RandomAccessFile valueFile;
		File dirFile;
		private boolean disabled;
		String valueFileName;
		private File edgeFile;

		public void onInit() {
			super.onInit();
			ConfigurationHelper config = getConfigurationHelper();
			number = config.getInt("number", 0);
			block = config.getInt("block", 0);
			line = config.getInt("line", 0);
			outDirection = config.getBoolean("outDirection", true);
			invert = config.getBoolean("invert", false);
			initValue = config.getBoolean("initValue", false);
			pinName = config.getString("pinName");
			disabled = config.getBoolean("disabled", false);
			debug = config.getBoolean("debug", false);
		}

		public int getHWLine() {
			return block * 32 + line;
		}

		public int getNumber() {
			return number;
		}

		public String getPinName() {
			return pinName;
		}

		public String getId() {
			return (outDirection ? "GPO" : "GPI") + number;
		}

		public boolean isInput() {
			return !outDirection;
		}

		/**
		 * Closes and clears the value file, so later reads return false with a warning and writes
		 * are skipped, until setValueFile or init opens it again.
		 */
		public void release() throws IOException {
			IOException ioError = null;
			try {
				if (valueFile != null) {
					valueFile.close();
					valueFile = null;
				}
			} catch (IOException e) {
				log.error("", e);
				ioError = e;
			}
			if (ioError != null) {
				throw ioError;
			}
		}

		public boolean getEffectiveValue(boolean high) {
			// Level after inversion, e.g. high with invert set gives false.
			return high ^ invert;
		}

		/**
		 * Closes any file already open before opening the new one, so calling it again after init
		 * does not leak the earlier handle.
		 */
		public void setValueFile(String fileName) throws FileNotFoundException {
			this.valueFileName = fileName;
			if (valueFile != null) {
				try {
					valueFile.close();
				} catch (IOException e) {
					log.error("", e);
				}
				valueFile = null;
			}
			valueFile = new RandomAccessFile(fileName, "rw");
		}

		public void setDirectionFile(String fileName) {
			this.dirFile = new File(fileName);
		}

		public File getDirectionFile() {
			return dirFile;
		}

		public void setEdgeFile(String fileName) {
			this.edgeFile = new File(fileName);
		}

		public File getEdgeFile() {
			return edgeFile;
		}

		public int getCPUPort() {
			return block * 32 + line;
		}

		public void export() {
			exportCommand(block * 32 + line);
		}

		/**
		 * Idempotent once it succeeds. Failures are printed and return false with inited
		 * unchanged, so the next read or write tries again.
		 */
		public boolean init() {
			if (inited) {
				return true;
			}
			try {
				log.info("GPIO[" + getCPUPort() + "] forceUnexport[" + forceUnexport + "] initializing...");
				String baseDir = StringUtil.replaceProperties(gpioDirectory, new String[] {
					"pin"
				}, new Object[] {
					getCPUPort()
				});
				File base = new File(baseDir);
				boolean exists = base.exists();
				if (exists && forceUnexport) {
					log.info("GPIO[" + getCPUPort() + "] unexport...");
					unexport();
					exists = false;
				}
				if (!exists) {
					log.info("GPIO[" + getCPUPort() + "] export...");
					export();
				}
				// Files are derived from the gpioDirectory template here; the outer init replaces
				// the value and direction files afterwards.
				setValueFile(baseDir + "/" + "value");
				setDirectionFile(baseDir + "/" + "direction");
				setEdgeFile(baseDir + "/" + "edge");
				directionCommand(this, outDirection);
				if (!outDirection) {
					edgeCommand(this, "both");
				}
				inited = true;
				// Inputs that share inStatus get their first level stored as soon as they are
				// ready.
				if (!outDirection && inStatus != null) {
					inStatus.put(this, readInputValue());
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		public void unexport() {
			// Clearing inited makes the next read or write run init again, re-exporting the line.
			inited = false;
			unexportCommand(block * 32 + line);
		}

		/**
		 * Lazily initializes the pin, then reads one byte from the start of the value file. The
		 * byte for "1" means high, and invert flips the result. Output pins throw an IOException,
		 * and an unopened file returns false with a throttled warning.
		 */
		public synchronized boolean readInputValue() throws IOException {
			if (!inited) {
				init();
			}
			if (!inited) {
				LogUtil.logWithFrequency(this.getClass().getName() + "GPIO_NOT_INITED", 200, log, "Port[" + (outDirection ? "out" : "in") + " :" + number + "] not configured.",
					2);
				return false;
			}
			if (outDirection) {
				throw new IOException("GPIO_INPUT_LINE");
			}
			if (valueFile == null) {
				LogUtil.logWithFrequency(this.getClass().getName() + "GPIO_NOT_INITEDX", 200, log,
					"Port[" + (outDirection ? "out" : "in") + " :" + number + "] not configured or shutting down?", 2);
				return false;
			}
			// sysfs value files are re-read from offset 0 each time, so the seek is needed for
			// each fresh reading.
			valueFile.seek(0);
			int v;
			try {
				v = valueFile.read();
				if (v == -1) {
					throw new IOException("END_OF_FILE");
				}
			} catch (Exception e) {
				throw new IOException("Error accessing GPIO[" + number + ",hw:" + (block * 32 + line) + "] file: " + valueFileName, e);
			}
			boolean b = v == 49;//0x31 bytes of "1"
			return invert ? !b : b;
		}

		/**
		 * Lazily initializes the pin. Input pins throw an IOException, and a missing value file
		 * makes the call return without writing.
		 */
		public void setValue(boolean high) throws IOException {
			if (!inited) {
				init();
				if (!inited) {
					LogUtil.logWithFrequency(this.getClass().getName() + "GPIO_NOT_INITED", 200, log,
						"Port[" + (outDirection ? "out" : "in") + " :" + number + "] not configured.", 2);
					return;
				}
			}
			if (!outDirection) {
				throw new IOException("GPIO_OUTPUT_LINE");
			}
			if (valueFile == null) {
				return;
			}
			try {
				valueFile.seek(0);
				// Writes the character "1" or "0" (49 or 48) after applying invert.
				valueFile.writeByte(high ^ invert ? 49 : 48);
				if (debug && number <= 8) {
					log.info("GPO[" + this + "] to " + high);
				}
			} catch (IOException e) {
				if (LogUtil.shouldLogWithTimeFrequency(HASHSCODE + 1114112, 1800000L)) {
					log.warn("Gpio[no. " + number + " {block: " + block + " line: " + line + "}] Error[" + e.getMessage() + "] setting value to: " + high);
				}
				throw e;
			}
		}

		public String toString() {
			return (outDirection ? "GPO" : "GPI") + "[" + number + "] " + (invert ? "inverted" : "") + " (" + block + "," + line + ")";
		}

		public void disable(boolean disable) {
			disabled = disable;
		}

		public boolean isDisabled() {
			return disabled;
		}
	}

	/**
	 * Base type for ADC pins; number is the key in the outer ads map.
	 */
	public static abstract class ADPinSupport extends InitializableBase implements ADCHandler {
		int number;
		public abstract void release() throws IOException;
	}

	/**
	 * An ADC channel read from a sysfs file opened read-only in init; line picks the file and
	 * number is the logical id.
	 */
	public static class ADPin extends ADPinSupport {
		int line;
		private String adcFile;
		private RandomAccessFile valueFile;

		public void onInit() {
			super.onInit();
			ConfigurationHelper config = getConfigurationHelper();
			line = config.getInt("line", 0);
			number = config.getInt("number", 0);
		}

		public String getId() {
			return "" + number;
		}

		public void release() throws IOException {
			if (valueFile != null) {
				valueFile.close();
			}
		}

		public void setValueFile(String s) throws FileNotFoundException {
			adcFile = s;
			valueFile = new RandomAccessFile(s, "r");
		}

		public float getValue() throws IOException {
			valueFile.seek(0);
			float f = Float.parseFloat(valueFile.readLine());
			// Divides the raw reading by 4096; e.g. 2048 gives 0.5.
			f = (float) (f / Math.pow(2, 12));
			return f;
		}

		/**
		 * Splits nanos into a millisecond and a nanosecond part for Thread.sleep; e.g. 2,500,000
		 * gives 2 ms and 500,000 ns. counter is only raised after the whole loop, so any read or
		 * parse error during sampling is logged and rethrown.
		 */
		public float getValue(int samples, int nanos) throws Exception {
			int realNanos = nanos % 1000000;
			int realmillis = nanos / 1000000;
			int loop = samples;
			int counter = 0;
			Exception ex = null;
			float f = 0;
			try {
				while (loop-- > 0) {
					valueFile.seek(0);
					f += Float.parseFloat(valueFile.readLine());
					Thread.sleep(realmillis, realNanos);
				}
				// Average scaled by 4096; e.g. 3 samples of 1000, 1024 and 1048 sum to 3072, and
				// 3072 / (3 * 4096) = 0.25.
				f = (float) (f / (samples * Math.pow(2, 12)));
				counter++;
			} catch (Exception e) {
				log.error("Sensor error[line:" + line + ",file:" + adcFile + "] loop[" + counter + "] " + e.getMessage());
				ex = e;
				if (counter == 0) {
					throw ex;
				}
			}
			return f;
		}

		public String toString() {
			return "[ad line: " + line + ", number: " + number + "]";
		}

		public int getHWLine() {
			return line;
		}
	}

	/**
	 * One PWM channel driven through run, duty-cycle and frequency files. The last written value
	 * of each file is cached, so unchanged values are not written again; -1 or null marks a cache
	 * to be seeded from the file.
	 */
	public static class PWM extends InitializableBase {
		protected int number;
		protected boolean inverted;
		protected boolean usePeriod;
		protected boolean inited = false;
		protected String id;
		private String idForBBB;
		protected RandomAccessFile runFile;
		protected RandomAccessFile dutyCycleFile;
		protected RandomAccessFile freqFile;
		protected String runFileName;
		protected String dutyCycleFileName;
		protected String freqFileName;
		protected Integer currentRun = null;
		protected Integer currentDutyCyle = null;
		protected Integer currentFreq = null;
		private ScheduledFuture<?> task;
		/**
		 * Must be set before start or cmdStartStopPWM, because both call parent.initPWM on first
		 * use.
		 */
		public LinuxBasedGPIOManagement parent;

		public void onInit() {
			super.onInit();
			ConfigurationHelper config = getConfigurationHelper();
			id = config.getString("id", "0:0");
			idForBBB = config.getString("idForBBB", "0:0");
			inverted = config.getBoolean("inverted", false);
			number = config.getInt("number", 1);
		}

		public void release() throws IOException {
			IOException ioError = null;
			try {
				if (runFile != null) {
					runFile.close();
				}
			} catch (IOException e) {
				log.error("", e);
				ioError = e;
			}
			try {
				if (dutyCycleFile != null) {
					dutyCycleFile.close();
				}
			} catch (IOException e) {
				log.error("", e);
				ioError = e;
			}
			try {
				if (freqFile != null) {
					freqFile.close();
				}
			} catch (IOException e) {
				log.error("", e);
				ioError = e;
			}
			if (ioError != null) {
				throw ioError;
			}
		}

		protected void setRunFile(String fileName) throws FileNotFoundException {
			runFile = new RandomAccessFile(fileName, "rw");
			runFileName = fileName;
			if (LinuxBasedGPIOManagement.debug) {
				log.info("[PWM] set run file: " + fileName);
			}
		}

		protected void setDutyCycleFile(String fileName) throws FileNotFoundException {
			dutyCycleFile = new RandomAccessFile(fileName, "rw");
			dutyCycleFileName = fileName;
			if (LinuxBasedGPIOManagement.debug) {
				log.info("[PWM] set duty cycle file: " + fileName);
			}
		}

		protected void setFreqFile(String fileName) throws FileNotFoundException {
			freqFile = new RandomAccessFile(fileName, "rw");
			freqFileName = fileName;
			if (LinuxBasedGPIOManagement.debug) {
				log.info("[PWM] set freq file: " + fileName);
			}
		}

		/**
		 * A zero duration returns null without touching the hardware. Otherwise the sequence runs
		 * on the scheduler 1 ms later, and the returned future lets the caller track or cancel it.
		 */
		protected ScheduledFuture<?> start(PWMOptions options, GPIOManagement gpioManagement) throws Exception {
			Map<String, Object> replacements = new HashMap < String, Object > ();
			replacements.put("pin", id);
			replacements.put("freq", options.getFrequency());
			if (options.getDuration() == 0) {
				return null;
			}
			if (!inited) {
				try {
					parent.initPWM();
					inited = true;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
			task = service.scheduleTask(new SchedulerServiceCallback() {
				public String getName() {
					return "Thread[GPIO]";
				}

				@Override
				public boolean callback() {
					try {
						if (LinuxBasedGPIOManagement.verbose) {
							log.info("PWM. Starting execution...");
						}
						// Stops the output and zeroes duty before setting frequency, so the new
						// duty is applied with the new frequency already in place.
						cmdStartStopPWM(false);
						cmdSetDutyPWM(0);
						cmdSetFreqPWM(options.getFrequency());
						cmdSetDutyPWM(options.getDutyCycle());
						cmdStartStopPWM(true);
						try {
							boolean started = true;
							// With tOn > 0 the output toggles on for tOn and off for tOff until
							// duration ms have passed; e.g. duration 1000, tOn 100 and tOff 100
							// give about five on phases.
							if (options.getTOn() > 0) {
								long startTime = System.currentTimeMillis();
								while (System.currentTimeMillis() - startTime < options.getDuration()) {
									if (!started) {
										cmdStartStopPWM(true);
										started = true;
									}
									Thread.sleep(options.getTOn());
									cmdStartStopPWM(false);
									started = false;
									Thread.sleep(options.getTOff());
								}
							} else {
								Thread.sleep(options.getDuration());
							}
						} finally {
							// Always leaves the output stopped, even when a sleep is interrupted.
							cmdStartStopPWM(false);
						}
						if (LinuxBasedGPIOManagement.verbose) {
							log.info("PWM. Execution ended.");
						}

						if (SET_VOLUME_TO_0) {
							gpioManagement.potientiometer(Potentiometer.MCP4013, 1, 0);
						}
						return true;
					} catch (InterruptedException e) {
						log.info("Error starting PWM line " + number + " with options: " + options + ". Error msg: " + e.getMessage());
						if (log.isDebugEnabled()) {
							log.debug("", e);
						}
					} catch (Exception e) {
						log.info("Error starting PWM line " + number + " with options: " + options + ". Error msg: " + e.getMessage(), e);
					}
					return false;
				}
			}, 1, TimeUnit.MILLISECONDS);
			return task;
		}

		protected void stop() throws Exception {
			cmdStartStopPWM(false);
		}

		protected void cmdSetFreqPWM(int freq) throws IOException {
			// In period mode a frequency in Hz becomes a period in ns; e.g. 1000 Hz gives
			// 1,000,000.
			if (usePeriod) {
				freq = 1000000000 / freq;
			}
			if (currentFreq == null || currentFreq == -1) {
				try {
					currentFreq = ObjectHelper.figureOutInteger(freqFile.readLine(), -1);
				} catch (Exception e1) {
					throw new IOException(e1);
				}
			}
			if (freq != currentFreq) {
				freqFile.seek(0);
				freqFile.writeBytes(Integer.toString(freq));
				currentFreq = freq;
			}
		}

		protected void cmdSetDutyPWM(int duty) throws IOException {
			if (usePeriod) {
				if (duty != 0) {
					// In period mode duty is a percent of the current period; e.g. period
					// 1,000,000 and duty 25 give 250,000. This needs cmdSetFreqPWM to have set
					// currentFreq first, which the start sequence does before any non-zero duty.
					duty = (currentFreq * duty) / 100;
				}
			}
			if (currentDutyCyle == null || currentDutyCyle == -1) {
				try {
					currentDutyCyle = ObjectHelper.figureOutInteger(dutyCycleFile.readLine(), -1);
				} catch (Exception e1) {
					throw new IOException(e1);
				}
			}
			if (duty != currentDutyCyle) {
				dutyCycleFile.seek(0);
				dutyCycleFile.writeBytes(Integer.toString(duty));
				currentDutyCyle = duty;
			}
		}

		protected void cmdStartStopPWM(boolean start) throws IOException {
			// The run state is seeded from the file once; an unparseable value leaves -1, so the
			// next call reads it again.
			if (currentRun == null || currentRun == -1) {
				try {
					currentRun = ObjectHelper.figureOutInteger(runFile.readLine(), -1);
				} catch (Exception e1) {
					throw new IOException(e1);
				}
			}
			if (!inited) {
				try {
					parent.initPWM();
					inited = true;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			if (start && currentRun != 1) {
				runFile.seek(0);
				runFile.writeByte(49);
				currentRun = 1;
			} else if (currentRun != 0) {
				runFile.seek(0);
				runFile.writeByte(48);
				currentRun = 0;
			}
		}
	}

	/**
	 * Steps an MCP4013 digital potentiometer by pulsing its chip-select and up/down Gpio lines.
	 * The chip's position is tracked only in currentValue, not read back from the part.
	 */
	public static class MCP4013Controller extends InitializableBase {
		private static final int T_LUC = 750;
		private static final int T_LCUF = 500;
		private static final int T_LO = 500;
		private static final int T_HI = 500;
		private static final int T_CSHI = 500;
		private static final int T_LCUR = 3000;
		private static final int T_MS = 1;
		int number;
		Gpio udLine;
		Gpio csLine;
		/**
		 * Assumed starting wiper position; init replaces it before moving to 0.
		 */
		Integer currentValue = 31;//assume middle

		public void onInit() {
			super.onInit();
			ConfigurationHelper config = getConfigurationHelper();
			udLine = (Gpio) config.getObject("udLine");
			csLine = (Gpio) config.getObject("csLine");
			number = config.getInt("number", 1);
		}

		/**
		 * Clamps the target to 0..63 and sends one pulse per step of difference; e.g. from 31 to
		 * 40 sends 9 increment pulses, and from 31 to 10 sends 21 decrement pulses. currentValue
		 * changes only if the pulses finish without throwing.
		 */
		public void position(int pos) throws Exception {
			if (pos < 0 || pos > 63) {
				log.warn("Invalid value for MCP4013: " + pos);
				if (pos < 0) {
					pos = 0;
				} else if (pos > 63) {
					pos = 63;
				}
			}
			if (pos == currentValue) {
				return;
			}
			boolean increase = true;//increase value (sub sensitivity)
			int steps = pos - currentValue;
			if (steps < 0) {
				increase = false;
				steps = -steps;
			}
			//Virtual Counter 0 ‑ 63
			//				| ________ ________ ________
			//				| ________ ________ ________
			//			CS	∏         CS_LOW   WL=L
			//				-∏__________________________
			//				| ________ _____    _____
			//				| ________ _____    _____
			//			U/D ---------      ----
			//				         U/D     SS
			//				-------------------------
			//SS = 31 CLKEN=H at CS = high 

			//increase
			if (increase) {
				try {
					//step 1
					csLine.setValue(true);
					// Each wait is 1 ms (T_MS) plus the nanosecond argument, e.g. 1 ms plus 1000
					// ns for T_HI * 2.
					Thread.sleep(T_MS, T_HI * 2);
					//step 2
					udLine.setValue(false);
					Thread.sleep(T_MS, 50000);
					udLine.setValue(true);
					Thread.sleep(T_MS, T_LUC);
					csLine.setValue(false);
					Thread.sleep(T_MS, 500);
					while (steps-- > 0) {
						//inrement step
						udLine.setValue(false);
						Thread.sleep(T_MS, T_LO);
						udLine.setValue(true);
						Thread.sleep(T_MS, T_HI);
					}
				} finally {
					// Chip select is raised in finally, so the transfer is ended even when a pulse
					// or sleep fails.
					csLine.setValue(true);
					Thread.sleep(T_MS, 500);
					csLine.setValue(false);
				}
			}
			//decrease
			else {
				try {
					//step 1
					csLine.setValue(true);
					udLine.setValue(true);
					//step 2
					udLine.setValue(false);
					Thread.sleep(T_MS, T_LUC);
					//step 3
					csLine.setValue(false);
					//step 4: t cs lower than U/D LOw
					Thread.sleep(T_MS, T_LCUR);
					//step 5
					while (steps-- > 0) {
						udLine.setValue(true);
						Thread.sleep(T_MS, T_LO);
						udLine.setValue(false);
						Thread.sleep(T_MS, T_HI);
					}
				} finally {
					csLine.setValue(true);
					Thread.sleep(T_MS, 500);
					udLine.setValue(false);
				}
			}
			// Recorded only after all pulses, so an interrupted move keeps the old assumed
			// position.
			currentValue = pos;
		}
	}

	public String getID() {
		return "TIAM335X";
	}

	/**
	 * Count of configured outputs, including disabled ones.
	 */
	public int getGPONumber() {
		return out != null ? out.size() : 0;
	}

	public int getGPINumber() {
		return in != null ? in.size() : 0;
	}

	/**
	 * Looks up by the class's fully qualified name; returns null when no handler of that type was
	 * configured.
	 */
	public Map<String, IOHandler> getHandlers(Class clazz) {
		return ios.get(clazz.getName());
	}

	/**
	 * Inputs and outputs have separate number spaces, so the same number can exist in both maps.
	 */
	public boolean isGPIOLine(int number, boolean isOut) {
		return !isOut && in.containsKey(number) || isOut && out.containsKey(number);
	}

	public String getGPIOPinName(int number, boolean isOut) {
		Gpio pin = null;
		if (isOut) {
			pin = out.get(number);
		} else {
			pin = in.get(number);
		}
		return pin != null ? pin.getPinName() : null;
	}

	@Override
	public int getGPIOPinNumber(String name, boolean isOut) {
		Gpio pin = null;
		if (isOut) {
			pin = outsByName.get(name);
		} else {
			pin = insByName.get(name);
		}
		return pin != null ? pin.getNumber() : -1;
	}

	/**
	 * Disabled inputs are skipped by the poller, while disabled outputs still accept writes with
	 * only a warning; unknown numbers are ignored.
	 */
	public void disableGPIO(int number, boolean isOut, boolean disable) {
		Gpio pin = null;
		if (isOut) {
			pin = out.get(number);
		} else {
			pin = in.get(number);
		}
		if (pin != null) {
			pin.disable(disable);
		}
	}

	/**
	 * Returns the live buffer the poller keeps adding to, not a copy.
	 */
	public CyclicArrayLong getGPIHistory() {
		return gpiEdges;
	}

	public long getGPIHistoryStart() {
		return gpiEdgesStartMillis;
	}

	/**
	 * Setting 1 also changes the ADC notification period at once, with 10000 passed to
	 * figureOutInteger as the fallback.
	 */
	@Override
	public void putSetting(int id, Object value) {
		super.putSetting(id, value);
		if (id == 1) {
			try {
				this.adcNotificationPeriod = ObjectHelper.figureOutInteger(value, 10000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
