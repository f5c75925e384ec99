/*
 * Runs an RFID device in asynchronous (continuous) read mode, starting and stopping RF reading
 * either right away or in response to read-trigger events. Settings come from onInit
 * (configuration helper) or fromXMap (persisted map), and both end in init, which builds the
 * optional tag direction tracker and applies the JSON advanced settings. start connects the
 * device, saves the antenna list and pushes tag-id and search parameters to the reader. It then
 * either waits for trigger events or calls startReal directly. notifyReadTrigger and
 * notifyReadTriggerError call startReal and stopReal, which narrow and restore the device
 * antennas. Reads flow through handleRead into the direction tracker, and readAllX serves cached
 * reads.
 */
package com.welmevio.device.impl;

import com.welmevio.device.impl.trigger.ReadTriggerEventError;
import com.welmevio.device.impl.trigger.ReadTriggerEventGPI;
import com.welmevio.device.impl.trigger.ReadTriggerEventSensor;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.gpio.LinuxGPIONativeLib;
import com.welmevio.impl.track.LinearRegressionTagDirectionTrackerX;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDDevice;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.Simulator;
import com.welmevio.spec.track.TagDirectionTracker;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AlarmUtil;
import com.welmevio.util.AntennaStructureUtil;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.Tuple;
import com.welmevio.util.tree.TreeNode;
import com.thingmagic.ReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.ListUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * ReadMode that performs asynchronous reads.
 */
public class AsynchReadMode extends RFIDReadModeSupport implements ReadTrigger.ReadTriggerListener {

	/**
	 * If time window for readAll from cache, it will take all readings from the last x milliseconds.
	 */
	public static final int DEF_CACHEALL_TIME_WINDOW = ConfigurationHelper.getGlobal().getIntX("com.welmevio.readmode.TimeWindow",
			"com.welmevio.readmode.TimeWindow", 2000);
	/**
	 * If true, when the device is set, ReadMode will attempt to load current Select (filter) from the underlying device.
	 */
	public static final boolean ALLOW_LOAD_CURRENT_FILTER = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.readmode.ALLOW_LOAD_CURRENT_FILTER", "com.welmevio.readmode.ALLOW_LOAD_CURRENT_FILTER", false);

	/**
	 * onTime for reading cycle
	 */
	protected int onTime;

	/**
	 * offTime for reading cycle
	 */
	protected int offTime;
	/**
	 * Last on and off times that initReader wrote to the reader. Both start at 0, so offTime 0 is
	 * never sent, while onTime is sent on the first initReader and again after each change.
	 */
	protected int currentOnTime;
	protected int currentOffTime;

	/**
	 * Measure of the previous sensor trigger event, starting at 1.0. notifyReadTrigger compares
	 * each new measure with it.
	 */
	private float lastSensorTrigger = 1.0f;


	/**
	 * True only between a successful start and stop. notifyReadTriggerError falls back to
	 * continuous reading only while this is true, and it stays unchanged by startReal and
	 * stopReal.
	 */
	private boolean started;
	protected boolean cleanBufferOnSynchRead;

	private String muxCronSpec;
	/**
	 * Cleared when startReal begins and set by stop.
	 */
	public boolean statsDisabled;


	private int portNumber;

	private boolean useMultiReadPlans = true;
	private int switchPorts;

	protected boolean useFixedAntennaTime;

	/**
	 * If value >0 it will stop reading after x seconds
	 */
	protected int readDuration;
	/**
	 * Created by initTagDirection only when generateDirectionEvents is on. It stays null if
	 * instantiation fails, which turns off direction handling in handleRead.
	 */
	private TagDirectionTracker directionTracker;
	protected boolean generateDirectionEvents;
	/**
	 * System.nanoTime of the last resolveReal call, first set when the instance is constructed.
	 */
	private long lastResolve = System.nanoTime();
	/**
	 * Nanoseconds between direction resolutions. For example, the default 1000 ms becomes
	 * 1,000,000,000 ns.
	 */
	private long resolutionPeriod;
	private String tagDirectionClass;


	/**
	 * Raw JSON text with debug, verbose and direction tracker tuning, parsed by parseADConf.
	 */
	private String asynchAdvanced;


	/**
	 * The no-argument form always uses AUTONOMOUS mode.
	 */
	public AsynchReadMode() {
		super(RFIDOperationMode.AUTONOMOUS);
	}


	public AsynchReadMode(RFIDOperationMode mode) {
		super(mode);
	}


	/**
	 * Reads every setting from the configuration, bounding onTime to 50..5000, offTime to 0..500
	 * and resolutionPeriod to 300..5000 ms with MathUtil.limit. init must run last because it
	 * depends on generateDirectionEvents, tagDirectionClass and asynchAdvanced.
	 */
	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		cleanBufferOnSynchRead = ch.getBoolean("cleanBufferOnSynchRead", false);
		useFixedAntennaTime = ch.getBoolean("useFixedAntennaTime", false);
		onTime = MathUtil.limit(ch.getInt("onTime", 600), 50, 5000);
		offTime= MathUtil.limit(ch.getInt("offTime", 0), 0, 500);
		muxCronSpec= ch.getString("muxCronSpec", "0 * * * *");
		switchPorts = ch.getInt("switchPorts", 2);
		readDuration = ch.getInt("readDuration", -1);
		generateDirectionEvents = ch.getBoolean("generateDirectionEvents", false);
		// Fully qualified class name that initTagDirection instantiates. It falls back to
		// LinearRegressionTagDirectionTrackerX.
		tagDirectionClass = ch.getStringX("directionTracker", "com.welmevio.ReadMode.DirectionTracker", "com.welmevio.impl.track.LinearRegressionTagDirectionTrackerX");
		resolutionPeriod = TimeUnit.MILLISECONDS.toNanos(MathUtil.limit(
				ch.getIntX("resolutionPeriod","com.welmevio.impl.track.ResolutionPeriod", 1000), 300, 5000));
		asynchAdvanced = ch.getString("asynchAdvanced");

		init();
	}


	/**
	 * When ALLOW_LOAD_CURRENT_FILTER is set, copies an active Gen2 Select filter already present
	 * on the reader into this mode's filter fields. This happens only if no mask length is
	 * configured (filterMaskBitLength 0), so a configured filter takes precedence. A value of
	 * another type is only logged, and a ParamException is logged without stopping setDevice.
	 */
	@Override
	public void setDevice(Device dev) {
		super.setDevice(dev);
		RFIDReader reader = dev.getReader();

		if ( ALLOW_LOAD_CURRENT_FILTER ) {
			try {
				Object tmp = reader.getParameter(ReaderParam.GEN2_FILTER);
				if ( tmp != null && tmp instanceof EpcGen2Configuration.Filter ) {
					EpcGen2Configuration.Filter actualFilter = (EpcGen2Configuration.Filter)reader.getParameter(ReaderParam.GEN2_FILTER);
					if( actualFilter != null && actualFilter.active && filterMaskBitLength == 0 ) {
						filterMaskBitLength = actualFilter.maskLength;
						currentFilterMaskByte = actualFilter.mask;
						filterMaskHex = HexStringX.printHex(currentFilterMaskByte);
					}
				} else {
					if( tmp != null ) {
						log.warn("Device[" + device.getID() + "] cannot load statically defined Gen2.Select. Invalid type: " + tmp.getClass().getName());
					}
				}
			} catch (ParamException e) {
				log.error("", e);
			}
		}
	}


	/**
	 * The tracker must exist before parseADConf, because parseADConf can only tune a tracker that
	 * is already present.
	 */
	@Override
	protected void init() {
		initTagDirection();
		parseADConf(asynchAdvanced);
	}


	/**
	 * Does nothing for void input or JSON that parses to null, and throws InvalidFormatException
	 * for JSON that is not an object. Tracker tuning applies only to
	 * LinearRegressionTagDirectionTrackerX. maxTime is given in seconds and converted to ms. If
	 * the result is below refreshTime it becomes refreshTime + 200: for example maxTime 0 with
	 * refreshTime 250 gives 450 ms.
	 */
	private void parseADConf(String jsonConf) {
		if ( ObjectHelper.isVoid(jsonConf) )
			return;

		Object o = JSONUtil.fromJSON(jsonConf);
		if ( o == null )
			return;

		if ( !(o instanceof Map) )
			throw new InvalidFormatException("WRONG_TYPE " + o.getClass().getName());

		Map m = (Map)o;
		this.debug = ObjectHelper.getBoolean("debug", m, false);
		this.verbose = ObjectHelper.getBoolean("verbose", m, false);

		if( this.directionTracker != null && this.directionTracker instanceof LinearRegressionTagDirectionTrackerX ) {
			boolean directionDebug = ObjectHelper.getBoolean("tag.direction.debug", m, false);
			int minSamples = ObjectHelper.getInt("tag.direction.minSamples", m, 3);
			float threshold = (float)ObjectHelper.getDouble("tag.direction.threshold", m, 1e-12);
			int inactivityPeriod = ObjectHelper.getInt("tag.direction.inactivityPeriod", m, 5000); // reset thresold if there no new tags in this period (ms)
			int refreshTime = ObjectHelper.getInt("tag.direction.refreshTime", m, 250); // calc new stats every refresh period (ms)
			int bufferTime = ObjectHelper.getInt("tag.direction.maxTime", m, 20) * 1000; // save last 20 sec of reads by default
			if ( bufferTime < refreshTime )
				bufferTime = refreshTime + 200;

			LinearRegressionTagDirectionTrackerX tracker = (LinearRegressionTagDirectionTrackerX)this.directionTracker;
			tracker.setMinSamples(minSamples);
			tracker.setThreshold(threshold);
			tracker.setRefreshTime(refreshTime);
			tracker.setBufferTime(bufferTime);
			tracker.setDebug(directionDebug);
			tracker.setInactivityTime(inactivityPeriod);
		}
	}


	/**
	 * Builds a tracker only if none exists. A second init, such as fromXMap after onInit, keeps
	 * the current tracker and its runtime state.
	 */
	private void initTagDirection() {
		if ( generateDirectionEvents && directionTracker == null ) {
			try {
				directionTracker = (TagDirectionTracker)ClassFactoryUtil.getObject(this.tagDirectionClass);
			} catch (Exception e) {
				log.error("Error instantiating direction tracker", e);
			}
		}
	}


	/**
	 * Rejects antenna trees that have antennas at level 2, and only warns about asymmetric trees.
	 * For multiplexed setups it also checks the first-level antenna count and the device series.
	 * Each rejection posts a status message for 10000 ms and throws DeviceException code 9.
	 */
	@Override
	public void isCompatible() throws DeviceException {
		TreeNode<RFIDDevice> tree = getAntennaTree();
		if( AntennaStructureUtil.getMaxAntennasAtLevel(tree, 2) > 0 ) {
			String msg = "Invalid antenna configuration. Two level antenna multiplexing is not yet available.";
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,
					device,
					msg,
					null),
					true,
					10000L);
			log.warn(msg);
			throw new DeviceException(9, msg);
		}

		if ( ! AntennaStructureUtil.fastMuxModeCompliance(tree) ) {
			log.warn("Antenna configuration is not symmetric. This read mode could be more efficient with complete symmetry, Please verify your antenna setup.");
		}

		if( AntennaStructureUtil.getMuxLevels(tree) > 0 ) {
			int maxLevel = 8;

			RFIDReader reader = device.getReader();
			// Probes the ThingMagic reader for port-switch GPO support. maxLevel is set to 4
			// before the call, so it stays 4 if paramSet throws and becomes 8 on success. Other
			// readers keep 8. For example, highest first-level antenna 6 with a failed probe gives
			// 6 > 4, so the device is rejected.
			if( reader instanceof ThingMagicOEM && ((ThingMagicOEM) reader).getInternal() != null ) {
				try {
					maxLevel = 4;
					((ThingMagicOEM) reader).getInternal().paramSet("/reader/antenna/portSwitchGpos", new int[]{1, 2, 3});
					maxLevel = 8;
				} catch (ReaderException e) {
					log.info("Device[" + device.getID() + "] Autonomous mode is limited to " + maxLevel + " antennas in first level mux");
				}
			}

			// Series allowed with muxes: 150 at revision 02, 03 or 04, 200 in the AdvanSafe
			// family, and tech series 60 or 70. Simulator readers skip the series check.
			DeviceSpec spec = device.getSpec();

			int firstLevelHighestAntenna = AntennaStructureUtil.getHighestAntennaAtLevel(tree, 1);
			if( firstLevelHighestAntenna > maxLevel ) {
				String msg = "Currently only 1:" + maxLevel + " muxes or " + maxLevel + " position phasers are supported. Please remove antennas or use an alternate reading mode.";
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,
						device,
						msg,
						null),
						true,
						10000L);
				log.warn(msg);
				throw new DeviceException(9, msg);
			}
			else if ( !( ("150".equals(spec.getSeries()) && "02".equals(spec.getCode().getProductRevision()) )
					|| ("150".equals(spec.getSeries()) && "03".equals(spec.getCode().getProductRevision()) )
					|| ("150".equals(spec.getSeries()) && "04".equals(spec.getCode().getProductRevision()) )
					|| ("200".equals(spec.getSeries()) && "AdvanSafe".equals(spec.getFamily()) )
					|| CodeUtil.isTechSeries(spec, "60")
					|| CodeUtil.isTechSeries(spec, "70") )
					&& !( device.getReader() instanceof Simulator) ) {
				String msg = "Invalid device Series. This read mode requires devices from 60 Series, 150.02 Series, 150.03 Series and 150.04 Series when using muxes. Please use an alternate reading mode.";
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,
						device,
						msg,
						null),
						true,
						10000L);
				log.warn(msg);
				throw new DeviceException(9, msg);
			}

		}
	}


	/**
	 * Initialize Reader configuration
	 *
	 * @param reader
	 * @throws ParamException
	 */
	@Override
	protected void initReader(RFIDReader reader) throws ParamException {
		super.initReader(reader);

		// Writing only when a value changed avoids redundant reader writes each time startReal
		// calls initReader again.
		if ( currentOnTime != onTime ) {
			reader.setParameter(ReaderParam.RF_ASYNCH_ONTIME, onTime);
			currentOnTime = onTime;
		}
		if ( currentOffTime != offTime ) {
			reader.setParameter(ReaderParam.RF_ASYNCH_OFFTIME, offTime);
			currentOffTime = offTime;
		}

		// apply any additional reader params that differ from the reader's current values
		for ( ReaderParam p : readerParams.keySet() ) {
			// Each entry in readerParams is compared with the reader's live value, and only
			// differing entries are written.
			Object currentParam = reader.getParameter(p);
			Object newParam = readerParams.get(p);

			if ( !ObjectHelper.equals(currentParam, newParam) ) {
				reader.setParameter(p, newParam);
			}
		}

		// This port list is used only by the non-mux branch below.
		int[] ports = (int[])reader.getParameter(ReaderParam.INV_ANTENNAS);
		int maxMuxLevels = AntennaStructureUtil.getMuxLevels(getAntennaTree());
		// The mux path needs native GPIO. Without it a status message is posted and a
		// RuntimeException, not a DeviceException, is thrown. Otherwise the antenna tree and list
		// are handed to the reader, native GPO port switching is turned on and the OEM read plan
		// is reset.
		if( maxMuxLevels > 0 ) {
			//verify native support for GPIO
			Optional<LinuxGPIONativeLib> nativeGPIO = getNativeGPIO();
			if ( !nativeGPIO.isPresent() ) {
				String msg = "Antenna configuration requires native GPIO support. The host OS does not support it.";
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM,
						device,
						msg,
						null),
						true,
						10000L);
				throw new RuntimeException(msg);
			}

			reader.setParameter(ReaderParam.READER_PARAM, new Tuple("ANTENNA_MAP", getAntennaTree()));
			reader.setParameter(ReaderParam.READER_PARAM, new Tuple("ANTENNA_LIST", device.getAntennas()));
			reader.setParameter(ReaderParam.DATA_NATIVE_SWITCH_GPO_PORTS, true);
			reader.setParameter(ReaderParam.OEM_PARAM, new Tuple("/reader/read/plan", null));

		} else {
			reader.setParameter(ReaderParam.DATA_NATIVE_SWITCH_GPO_PORTS, false);
			// Without muxes, only reader ports up to 4 are kept, for example [1,2,5,6] becomes
			// [1,2]. A null list leaves INV_ANTENNAS untouched.
			if ( ports != null ) {
				IntStream stream = Arrays.stream(ports)
						.filter(a -> a <= 4);
				int[] ports2 = stream.toArray();
				reader.setParameter(ReaderParam.INV_ANTENNAS, ports2);
			}
			reader.setParameter(ReaderParam.OEM_PARAM, new Tuple("/reader/read/plan", null));
		}
	}


	/**
	 * Registers this mode as the trigger listener, so notifyReadTrigger and notifyReadTriggerError
	 * receive the trigger's events.
	 */
	@Override
	public void setTrigger(ReadTrigger trigger) {
		super.setTrigger(trigger);
		if ( trigger != null ) {
			trigger.addListener(this);
		}
	}

	/**
	 * Antenna list saved in start after connecting. startReal picks trigger-specific subsets from
	 * it, and startReal without a subset, stop and stopReal put it back on the device.
	 */
	List<Antenna> stockAntennas = null;

	@Override
	public synchronized void start() throws DeviceException {
		RFIDReader reader = null;

		try {
			// The tracker is bound to the device ID and started before connecting, so it is ready
			// before any read arrives.
			if (this.directionTracker != null) {
				this.directionTracker.setDevice(device.getID());
				this.directionTracker.start();
			}
			this.device.connect();
			this.stockAntennas= ListUtil.copy(device.getAntennas());
			this.cleanCache();

			// Checks the configured filter mask, hex and software-only flag before any reader
			// parameter is written.
			this.verify(filterMaskBitLength, filterMaskHex, swFilterOnly);

			reader = this.device.getReader();

				// sets fast id / fast search, TID and fixed antenna time parameters
				ReaderParam rp=null;
				// rp always holds the parameter being written, so the error message names the one
				// that failed. A ParamException here is reported at most once per 10 minutes and
				// does not abort start.
				try {
					// Add extension parameter if enabled
					if(useFastID) {
						rp = ReaderParam.GEN2_EXT_IMPINJ_FASTID;
						reader.setParameter(rp, true);
						rp = ReaderParam.GEN2_EXT_IMPINJ_FASTID_EPC_LENGTH;
						reader.setParameter(rp, epcLength);
						rp = ReaderParam.INV_TM_USE_FAST_SEARCH;
						reader.setParameter(ReaderParam.INV_TM_USE_FAST_SEARCH, true);
					} else {
						rp = ReaderParam.GEN2_EXT_IMPINJ_FASTID;
						reader.setParameter(rp, false);

						if ( useFastSearch ) {
							rp = ReaderParam.INV_TM_USE_FAST_SEARCH;
							reader.setParameter(ReaderParam.INV_TM_USE_FAST_SEARCH, true);
						} else {
							rp = ReaderParam.INV_TM_USE_FAST_SEARCH;
							reader.setParameter(ReaderParam.INV_TM_USE_FAST_SEARCH, false);
						}
					}

					rp = ReaderParam.TAG_ID_OFFSET;
					reader.setParameter(ReaderParam.TAG_ID_OFFSET, this.TIDOffset);
					rp = ReaderParam.TAG_ID_LENGTH;
					reader.setParameter(ReaderParam.TAG_ID_LENGTH, this.TIDLength);
					rp = ReaderParam.TAG_ID;
					reader.setParameter(ReaderParam.TAG_ID, this.enableTID);
					rp = ReaderParam.RF_FIXED_ANTENNA_TIME;
					reader.setParameter(ReaderParam.RF_FIXED_ANTENNA_TIME, useFixedAntennaTime);
					if ( useFixedAntennaTime ) {
						log.info("Device[" + device.getID() + "] using a fixed time per antenna");
					}
				} catch (ParamException e) {
					if ( LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "_TID_ERROR", 10 * 60 * 1000) ) {
						String msg = "Device[" + device.getID() + "] error setting " + rp + " parameter: " + e.getMessage();
						if ( log.isDebugEnabled() ) {
							log.debug("", e);
						}

						AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR,
								device,
								msg,
								e),
								true,
								10000L);
					}
				}

			// An enabled trigger that is not in error or disabled prepares the reader and then
			// waits for trigger events. No trigger, or a trigger in error with disableTrigger set,
			// starts reading at once. In any other case, such as a disabled trigger, neither
			// branch runs, but started is still set.
			if ( (getTrigger() != null) && (getTrigger().isEnabled()) && ((!trigger.isInError() && !triggerDisabled)) ) {
				applyEPCGen2Filter(reader);
				reader.init();

				log.info("Device[" + this.device.getID() + "] start trigger enabled: " + this.trigger.getId());
			}
			else if ( (getTrigger() == null) || ((getTrigger().isInError()) && disableTrigger) ) {
				applyEPCGen2Filter(reader);
				reader.init();

				startReal(true);
			}

		} catch (ParamException e) {
			// A parameter failure maps to code 22 and any other failure to code 23. Either way
			// started stays false, because it is set only after the try.
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM,
					device,
					"Param Error (" + e.getMessage() + "): " + this.device.getID(),
					e),
					true,
					10000L);
			throw new DeviceException(22, e);
		} catch (Exception e) {
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_ERROR,
					device,
					"Reader Error (" + e.getMessage() + "): " + this.device.getID(),
					e),
					true,
					10000L);

			throw new DeviceException(23, e);
		}

		this.started = true;
	}


	/**
	 * Calculates possible read parameters based on antenna changer setup
	 *
	 * @param ports
	 * @return
	 */
	protected Map<Param, Object> getChangerParams(int[] ports) {
		// Returns a new map on each call holding the on time and the given ports.
		Map<Param, Object> params = new HashMap<>();
		params.put(ReaderParam.INV_READ_TIME, this.onTime);
		params.put(ReaderParam.INV_ANTENNAS, ports);

		return params;
	}


	/**
	 * Start real listening
	 *
	 * @param restart
	 * @throws DeviceException
	 */
	protected void startReal(boolean restart) throws DeviceException {
		// Null antennas means the whole saved antenna list is used.
		startReal(restart, null);
	}


	/**
	 * Start real listening
	 *
	 * @param restart
	 * @throws DeviceException
	 */
	protected synchronized void startReal(boolean restart, List<Integer> antennas) throws DeviceException {
		// Makes repeated trigger starts harmless while reading is already active.
		if ( this.running ) {
			return;
		}

		this.statsDisabled = false;
		super.start();

		ReaderParam rp = null;
		try {
			// Keeps the saved antennas whose reader port appears in the trigger's list. For
			// example, saved ports 1 to 4 with trigger list [2,5] keep only port 2, while [5,6]
			// keeps none and throws DeviceException code 17.
			if ( antennas != null ) {
				List<Antenna> ll = new ArrayList<>();
				for( Antenna a: stockAntennas ) {
					if( antennas.contains(a.getReaderPort()) ) {
						ll.add(a);
					}
				}

				if( ll.size() == 0 ) {
					String msg = "Device[" + device.getID() + "] trigger is linked to antennas[" + antennas + "] which are not configured: " + stockAntennas;
					log.error(msg);
					throw new DeviceException(17, msg);
				}

				((DeviceSetter)this.device).setAntennas(ll);

			} else  if ( this.stockAntennas != null ) {
				((DeviceSetter)this.device).setAntennas(this.stockAntennas);
			}

			// resolve read context when using devices as a single unit
			Map<ReaderParam, Object> params = getReadContext(this.device, 0, 0);
			if ( params != null ) {
				for ( ReaderParam p : params.keySet() ) {
					this.device.setParameter(p, params.get(p));
				}
			}

			this.device.setParameter(ReaderParam.INV_TM_USE_FAST_SEARCH, useFastSearch);

			RFIDReader reader = this.device.getReader();

			// Tag-id and fixed-antenna-time settings are written again on every real start,
			// because initReader and the reader session may have changed them since start.
			rp = ReaderParam.TAG_ID_LENGTH;
			reader.setParameter(ReaderParam.TAG_ID_LENGTH, this.TIDLength);
			rp = ReaderParam.TAG_ID_OFFSET;
			reader.setParameter(ReaderParam.TAG_ID_OFFSET, this.TIDOffset);
			rp = ReaderParam.TAG_ID;
			reader.setParameter(ReaderParam.TAG_ID, this.enableTID);
			rp = ReaderParam.RF_FIXED_ANTENNA_TIME;
			reader.setParameter(ReaderParam.RF_FIXED_ANTENNA_TIME, useFixedAntennaTime);
			if ( useFixedAntennaTime ) {
				log.info("Device[" + device.getID() + "] using a fixed time per antenna");
			}

			// Runs after the antenna list is narrowed, so the mux and port setup reflects the
			// active antennas.
			initReader(reader);

			// Subscribing before startReading lets the first reads reach handleRead and callback.
			// running and the monitor status change only when startReading returns true, so
			// otherwise a later trigger can try again.
			reader.subscribe(this);
			if ( reader.startReading() ) {
				DeviceManager.getGlobal().getMonitor().reportSeen(this.device);

				this.running = true;
				DeviceManager.getGlobal().getMonitor().updateRunningMode(this.device, DeviceMonitor.RunningStatus.RunStatus.RUNNING);
			}

			log.info("Device[" + this.device.getID() + "] RF operation started with mode: " + this.toString() +". Active antennas: " + this.device.getAntennas());

		} catch (DeviceException e) {
			// DeviceException is rethrown unchanged so the generic handler below does not wrap it
			// or trigger the retry.
			throw e;
		} catch (ParamException e) {
			// Parameter errors are reported at most once per 10 minutes but always end in
			// DeviceException code 17.
			if ( LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "_PARAM_ERROR", 10*60*1000) ) {
				String msg = "Device[" + device.getID() + "] error setting " + rp + " parameter: " + e.getMessage();
				if( log.isDebugEnabled() ) {
					log.debug("", e);
				}

				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_CONFIG_ERROR,
						device,
						msg,
						e),
						true,
						10000L);
			}
			throw new DeviceException(17, e);
		} catch (IOException e) {
			String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + this.device.getID() + "] error starting device: " + msg, e);

			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM,
					device,
					"IO Error (" + msg + ") accessing device: " + this.device.getID(),
					e),
					true,
					0);

			throw new DeviceException(17, e);

		} catch (Exception e) {
			String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + this.device.getID() + "] io error starting device: " + msg, e);

			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
					device,
					"Unknown error (" + msg + ") at device: " + this.device.getID(),
					e),
					true,
					0);

			// One retry: the device is shut down and started again with restart false, so the
			// recursion stops at one level. If the retry throws, its exception propagates.
			// Otherwise the device is marked running and the method returns without error.
			if ( restart ) {
				try {
					this.device.shutdown(true);
				} catch (IOException e1) {
					throw new DeviceException(17, e);
				}

				startReal(false);
				((DeviceSetter)this.device).markIsRunning();
				return;
			}

			throw new DeviceException(17, e);
		}

		// Each startReal that gets this far schedules a one-shot task that stops the device after
		// readDuration seconds. Nothing is scheduled when no Scheduler service is registered. The
		// retry path returns earlier, but its inner startReal schedules a task of its own.
		if ( readDuration > 0 ) {
			SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
			if ( ss != null ) {
				ss.scheduleTask(new SchedulerServiceCallback() {
					@Override
					public String getName() {
						return "ReadMode.StopTask";
					}

					@Override
					public boolean callback() {
						// Stop failures are logged and posted as internal errors with duration -1.
						// The callback returns true whether or not the stop succeeded.
						try {
							device.stop();
						} catch (IOException e) {
							String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
							log.error("Device[" + device.getID() + "] error stopping device: " + msg, e);
							if ( log.isDebugEnabled() ) {
								log.debug("", e);
							}

							AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
									device,
									"Unknown error (" + msg + ") at device: " + device.getID(),
									e),
									true,
									-1);
						} catch (DeviceException e) {
							String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
							log.error("Device[" + device.getID() + "] error stopping device: " + msg, e);
							if ( log.isDebugEnabled() ) {
								log.debug("", e);
							}

							AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
									device,
									"Unknown error (" + msg + ") at device: " + device.getID(),
									e),
									true,
									-1);
						}
						return true;
					}
				}, readDuration, TimeUnit.SECONDS);
			}
		}
	}


	@Override
	public synchronized void stop() {
		super.stop();
		this.started = false;

		this.statsDisabled = true;

		if ( this.stockAntennas != null ) {
			((DeviceSetter)this.device).setAntennas(this.stockAntennas);
		}
	}


	/**
	 * Stops RF only, leaving started and statsDisabled as they are, so a later trigger event can
	 * call startReal again.
	 */
	protected synchronized void stopReal() {
		super.stop();

		if ( this.stockAntennas != null ) {
			((DeviceSetter)this.device).setAntennas(this.stockAntennas);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.welmevio.device.impl.RFIDReadModeSupport#readAllX(java.util.List, java.util.Set)
	 */
	@Override
	public void readAllX(List<TagDataX> tags, Set<DeviceController.ReadOptions> options) {
		/*
		 * If options include read all since that start of read mode return all buffer (if still reading)
		 */
		if ( options != null && options.contains(DeviceController.ReadOptions.READ_ALL_BUFFER_SINCE_START) ) {
			// Turns the nanosecond start time into wall-clock milliseconds. For example, if
			// reading began 30 s ago and the clock reads 1,000,000 ms, startMs is 970,000. Without
			// the option, only reads from the last DEF_CACHEALL_TIME_WINDOW ms (default 2000) are
			// returned.
			long startMs = System.currentTimeMillis() - ((System.nanoTime() - startTimeNanos) / 1000000);
			readAllFromCacheX(tags, cleanBufferOnSynchRead, startMs, false);
		} else {
			readPeriodFromCacheX(tags, cleanBufferOnSynchRead, DEF_CACHEALL_TIME_WINDOW, true);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.welmevio.device.impl.RFIDReadModeSupport#stopReader(com.welmevio.spec.reader.RFIDReader)
	 */
	@Override
	public void stopReader(RFIDReader reader) throws Exception {
		// Unsubscribing first means no read is delivered while the reader is stopping.
		reader.unsubscribe(this);
		reader.stopReading();
	}


	/*
	 * (non-Javadoc)
	 * @see com.welmevio.device.impl.RFIDReadModeSupport#handleRead(com.welmevio.spec.reader.RFIDReader, com.welmevio.spec.model.TagDataX)
	 */
	@Override
	public void handleRead(RFIDReader reader, TagDataX data) {
		// Each read is fed to the tracker, and resolveReal runs at most once per resolutionPeriod,
		// checked only when a read arrives. With a 1000 ms period and reads every 300 ms,
		// resolution happens on the read 1200 ms after the previous one.
		if( this.generateDirectionEvents && this.directionTracker != null ) {
			if( data != null ) {
				this.directionTracker.onRead(reader, data);
			}

			long now = System.nanoTime();
			if( now - this.lastResolve > this.resolutionPeriod ) {
				this.directionTracker.resolveReal();
				this.lastResolve = now;
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.welmevio.device.impl.RFIDReadModeSupport#callback(com.welmevio.spec.reader.RFIDDeviceCallback.Event)
	 */
	@Override
	public void callback(RFIDDeviceCallback.Event event) {
		// Events that handleErrorEvents consumes are not forwarded to the device.
		if ( handleErrorEvents(event) ) {
			return;
		}

		if ( this.device instanceof RFIDDeviceCallback ) {
			((RFIDDeviceCallback)this.device).callback(event);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.welmevio.device.impl.RFIDReadModeSupport#isAsynch()
	 */
	@Override
	public boolean isAsynch() {
		return true;
	}


	/**
	 * Process received read trigger events (such as GPI line changes)
	 *
	 * @param events
	 */
	@Override
	public void notifyReadTrigger(List<ReadTrigger.ReadTriggerEvent> events) {
		for ( ReadTrigger.ReadTriggerEvent event: events ) {
			if ( event instanceof ReadTriggerEventGPI ) {
				ReadTriggerEventGPI rte = (ReadTriggerEventGPI)event;

					// The trigger's startReading(event) decides whether this event starts or stops
					// reading.
					ReadTrigger tmp = getTrigger();
					ReadTriggerConf triggerConf = tmp.getTriggerConf();
					Map<String, List<Integer>> map = (triggerConf != null) ? triggerConf.getAntennaMap() : null;

					if ( tmp.startReading(event) ) {
						try {
							// For an autonomous reader, every antenna-map key whose
							// comma-separated GPI lines include this line adds its antennas to
							// INV_ANTENNAS. The device is updated only when the aggregated array
							// is longer, and startReal is not called on this path. An autonomous
							// reader without a map starts nothing here.
							if (  map != null && this.device.getReader().isInAutonomousMode()) {
								int[] current = (int[])this.device.getParameter(ReaderParam.INV_ANTENNAS);

								for ( String gpis: map.keySet() ) {
									List<Integer> lines = StringUtil.toIntegerList(gpis, ",");
									if ( lines.contains(rte.getLine()) ) {
										List<Integer> newAntennas = map.get(gpis);
										int[] toBeAdded = AntennaUtil.aggregateAntennas(current, newAntennas);
										if ( toBeAdded.length > current.length ) {
											log.info("Detected trigger[" + rte.getLine() + "] that requires additional antennas: "
													+ newAntennas + " to " + Arrays.toString(current)
													+ ". New antennas to be configured: " + Arrays.toString(toBeAdded));
											this.device.setParameter(ReaderParam.INV_ANTENNAS, toBeAdded);
											current = toBeAdded;
										}
									}
								}
							} else if ( !this.device.getReader().isInAutonomousMode() ) {
								// For a non-autonomous reader, the first matching key starts
								// reading on its antennas only. The return then leaves
								// notifyReadTrigger, so the GPIEvent below and any later events in
								// the list are not processed. If no key matches, nothing starts.
								if( map != null ) {
									//start reading only antennas associated to trigger (line)
									for (String gpis : map.keySet()) {
										List<Integer> lines = StringUtil.toIntegerList(gpis, ",");
										if (lines.contains(rte.getLine())) {
											startReal(true, map.get(gpis));
											return;
										}
									}
								} else {
									startReal(true);
								}
							}
						} catch (DeviceException | ParamException e) {
							// A failed start leads to a full stop, which also clears started. The
							// error is logged at most every 5 s and posted for 60 s.
							stop();
							if ( LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "asynch_mode", 5000) ) {
								String msg = "Unable to start operation with mode[" + this.mode + "] [" + e.getMessage() + "]";
								log.error(msg, e);

								AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
										msg,
										e),
										true,
										60000);
							}
						}
					} else {
						// When the trigger says reading should stop, RF is stopped only if it is
						// running.
						if( this.running ) {
							stopReal();
						}
					}

				// A GPIEvent is raised for every line above 0, whether reading started or stopped,
				// with lowToHigh taken from the line state.
				if ( rte.getLine() > 0 ) {
					DeviceSetter dn = (DeviceSetter)this.device;
					GPIEvent gpi = (GPIEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(GPIEvent.class, DeviceEvent.EventType.GPI);
					gpi.setLine(rte.getLine());
					gpi.setLowToHigh(rte.isHigh());
					gpi.setDeviceId(this.device.getDeviceID());
					dn.notifyDeviceListeners(gpi);
				}
			}
			else if ( event instanceof ReadTriggerEventSensor ) {
				ReadTriggerEventSensor sensorEvent = (ReadTriggerEventSensor)event;

				// Sensor events start and stop reading the same way as GPI events, but always on
				// the full saved antenna list.
				if ( getTrigger().startReading(event) ) {
					try {
						startReal(true);
					} catch (DeviceException e) {
						String freqId = this.getClass().getName() + "asynch_mode";
						if ( LogUtil.shouldLogWithTimeFrequency(freqId, 5000) ) {
							String msg = "Unable to start operation with mode[" + this.mode + "] [" + e.getMessage() + "]";
							log.error(msg, e);

							AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
									msg,
									e),
									true,
									60000);
						}
					}
				} else {
					if ( this.running ) {
						stopReal();
					}
				}

				// report a sensor event only if the measure changed enough since the last one
				float measure = sensorEvent.getMeasure();
				// A sensor event is queued only when the difference value falls outside 80..120.
				// lastSensorTrigger is updated on every event, so each measure is compared with
				// the previous event, not the last one reported.
				double diversion = MathUtil.getPercentageDifference(measure, lastSensorTrigger);
				if ( diversion > 120 || diversion < 80 ) {
					if ( log.isDebugEnabled() ) log.info("Sensor[" + sensorEvent.getSensor() + "] " + measure);

					SensorEvent e =  (SensorEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(SensorEvent.class, DeviceEvent.EventType.SENSOR);
					e.setValue(measure);
					e.setDeviceId(device.getDeviceID());
					AdvanNetManager.getGlobal().getEventManagement().queueEvent(e, EventUtil.RUNTIME_ASYNCH_MAX_1);
				}

				lastSensorTrigger = measure;
			}
		}
	}

	@Override
	public void notifyReadTriggerError(ReadTrigger.ReadTriggerEvent event) {
		// Error code 0 stops RF if it is running and clears triggerDisabled. Any other code logs
		// an error and, when disableTrigger is set and start has completed, marks the trigger
		// disabled and starts continuous reading if it is not already running. The DEVICE_ERROR
		// alarm fires for every code, including 0.
		ReadTriggerEventError errorEvent = (ReadTriggerEventError)event;
		int errorCode = errorEvent.getErrorCode();
		if ( errorCode==0 ) {
			if( running ) {
				stopReal();
			}

			triggerDisabled = false;
		} else  {
			log.error("Trigger error: " + errorCode);
			if ( disableTrigger && started ) {
				triggerDisabled = true;

				if ( !running ) {
					try {
						startReal(true);
					} catch (DeviceException e) {
						String freqId = this.getClass().getName() + "asynch_mode";
						if ( LogUtil.shouldLogWithTimeFrequency(freqId, 5000) ) {
							String msg = "Unable to start operation with mode[" + this.mode + "] [" + e.getMessage() + "]";
							log.error(msg, e);

							AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
									msg,
									e),
									true,
									60000);
						}
					}
				}
			}
		}

		// fire an alarm
		AlarmUtil.fireAlarm(AlarmManagement.AlarmCode.DEVICE_ERROR, null, errorEvent.getSensor().toString());
	}


	/**
	 * Transforms instance to persistent XMap
	 *
	 * @return
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Map toXMap() {
		// Adds the asynch flag and this mode's own settings to the map built by the superclass.
		Map m = super.toXMap();
		XMLMarshallableUtil.setBoolean(m, "asynch", true);
		XMLMarshallableUtil.setBoolean(m, "cleanBufferOnSynchRead", cleanBufferOnSynchRead);
		XMLMarshallableUtil.setInt(m, "onTime", onTime);
		XMLMarshallableUtil.setInt(m, "offTime", offTime);
		XMLMarshallableUtil.setBoolean(m, "useFixedAntennaTime", useFixedAntennaTime);
		XMLMarshallableUtil.setInt(m, "readDuration", readDuration);
		XMLMarshallableUtil.setBoolean(m, "generateDirectionEvents", generateDirectionEvents);
		XMLMarshallableUtil.setString(m, "asynchAdvanced", asynchAdvanced);

		return m;
	}


	/**
	 * Builds instance from persistent XMap
	 *
	 * @param m
	 * @throws InvalidFormatException
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void fromXMap(Map m) throws InvalidFormatException {
		// onTime and offTime are taken as stored, with no bounds applied here, and readDuration
		// defaults to -1, which means no timed stop.
		super.fromXMap(m);

		cleanBufferOnSynchRead = XMLMarshallableUtil.getBoolean(m, "cleanBufferOnSynchRead", false);
		onTime = XMLMarshallableUtil.getInt(m, "onTime");
		offTime = XMLMarshallableUtil.getInt(m, "offTime");
		useFixedAntennaTime = XMLMarshallableUtil.getBoolean(m, "useFixedAntennaTime", false);
		readDuration = XMLMarshallableUtil.getInt(m, "readDuration", -1);
		generateDirectionEvents = XMLMarshallableUtil.getBoolean(m, "generateDirectionEvents", false);
		asynchAdvanced = XMLMarshallableUtil.getString(m, "asynchAdvanced");

		// Re-running init applies the new asynchAdvanced JSON and creates a tracker only if none
		// exists yet.
		init();
	}
}
