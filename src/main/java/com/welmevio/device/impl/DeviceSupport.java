/*
 * Abstract base for an RFID device that owns one reader, an optional MCU, external MCUs, read
 * modes, antennas, calibrators, a read trigger and device parameters. onInit builds all of these
 * from the configuration. The lifecycle methods connect, start, stop and shutdown run under the
 * object monitor, and the start/stop bodies also take inProgressLock, which isStarted reads. Reads
 * go through the active read mode: inventoryX takes the one-permit rfidSemaphore, which
 * calibration also uses, and turns a GPO signal op on and off around the read. Parameters are
 * routed by type to the MCU, the reader or the local map. toXMap and fromXMap save and restore the
 * device state, and fromXMap is guarded by a MAC address check.
 */
package com.welmevio.device.impl;

import com.welmevio.agent.util.AgentUtil;
import com.welmevio.device.impl.trigger.ReadTriggerEventGPI;
import com.welmevio.externmcu.impl.ExternMCUSupport;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.ParamHandlerSetter;
import com.welmevio.framework.spec.ParamRange;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.impl.device.discovery.SerialNetworkDevice;
import com.welmevio.impl.model.DefaultDeviceID;
import com.welmevio.mcu.impl.MCUSupport;
import com.welmevio.os.io.Sensor;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.conf.SystemMode;
import com.welmevio.spec.device.ControllerMode;
import com.welmevio.spec.device.ControllerModeSetter;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.DeviceNotifier;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.DeviceRootAccess;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceSpecSetter;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.device.DeviceValidator;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.spec.device.TriggerException;
import com.welmevio.spec.device.calibrator.CalibrationContext;
import com.welmevio.spec.device.calibrator.CalibrationResult;
import com.welmevio.spec.device.calibrator.DeviceCalibrator;
import com.welmevio.spec.device.discovery.EthernetNetworkDevice;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceInfoEvent;
import com.welmevio.spec.filter.TagFilter;
import com.welmevio.spec.mcu.ExternMCU;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.AntennaSetter;
import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagHandler;
import com.welmevio.spec.op.GPIOOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.op.RFIDOp;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.Simulator;
import com.welmevio.spec.reader.op.CommissionTagOp;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaStructureUtil;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.Constants;
import com.welmevio.util.DependenceUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.FakeNetworkDevice;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.Specifiable;
import com.welmevio.util.TagUtil;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ApplicationUtil;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.ExceptionUtil;
import net.ihg.util.GenericVersion;
import net.ihg.util.HexStringX;
import net.ihg.util.InitializableBase;
import net.ihg.util.MD5Util;
import net.ihg.util.ObjectHelper;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.StringUtil;
import net.ihg.util.TransformCollection;
import net.ihg.util.TransformList;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

/**
 * Subclasses must supply the two getGPITrigger factories, which getEffectiveTrigger calls when GPI
 * triggering is turned on by parameter. They may also override verifyAntenna, which here accepts
 * every antenna. An instance subscribes itself to its reader's parameter-change callbacks,
 * registers with its network devices and adds itself as a listener on the trigger it starts, so
 * those callbacks arrive in the methods below.
 */
public abstract class DeviceSupport extends InitializableBase implements 
Device, DeviceSetter, ParamHandlerSetter, DeviceRootAccess, NetworkDevice.NetworkDeviceListener,
							                RFIDDeviceCallback, DeviceNotifier, XMLMarshallable, ReadTrigger.ReadTriggerListener {
	
	protected static ClassLog log = ClassLogFactory.getLog("[DEVICE]");
	
	/**
	 * Length bounds checked against the configured id in onInit through
	 * StringUtil.assertExistsInLength, which ends initialisation with a RuntimeException when they
	 * fail.
	 */
	final static int ID_MIN_LENGTH = 1;
	final static int ID_MAX_LENGTH = 128;
	
	/**
	 * Read once, when the class loads. When true, fromXMap applies a stored configuration even
	 * when its MAC address differs from the reader network device's MAC.
	 */
	protected static Boolean ignoreUserConfigMac = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.device.IgnoreUserConfigMac", false);
	
	/**
	 * id and deviceId are kept in step: onInit, setID and copy each rebuild deviceId from the
	 * bytes of id.
	 */
	protected String id;
	protected DeviceID deviceId;
	/**
	 * Configured address. setNetworkDevice overwrites it with an Ethernet device's address, and
	 * getIP only uses it when no network device is set.
	 */
	protected String ip;
	
	/**
	 * Both flags are set at the end of a successful startReal, and by markIsRunning. stopReal
	 * clears started in its finally block and shutdown clears connected. isStarted reads started
	 * under inProgressLock.
	 */
	protected boolean connected = false;
	protected boolean started = false;
	protected boolean disabled = false;
	protected boolean ignoreCommModule = false;
	protected Device.DeviceConfigMode configMode;
	
	protected NetworkDevice networkDevice; //network device for the entire controller.
	
	protected NetworkDevice readerNetworkDevice; //network device for the internal reader
	
	/**
	 * Keyed by operation mode. A later mode with the same key replaces an earlier one. Insertion
	 * order matters: onInit, startReal and setActiveDeviceMode fall back to the first value when
	 * no other choice is made. setActiveDeviceMode assigns a new map here instead of clearing the
	 * old one.
	 */
	protected Map<RFIDOperationMode,RFIDReadMode> readModes = new LinkedHashMap<RFIDOperationMode,RFIDReadMode>();
	protected RFIDReader reader;	
	
	protected List<Antenna> antennas = new ArrayList<Antenna>();
	
	protected static Object readersLock = new Object();
	
	protected DeviceValidator validator;
	/**
	 * Keyed by each calibrator's getId(), so a later calibrator with the same id replaces the
	 * earlier one.
	 */
	protected Map<String, DeviceCalibrator> calibrators = new HashMap<String, DeviceCalibrator>();
	/**
	 * Guarded by synchronizing on the list itself in every add, remove and notify method.
	 * addListener skips a listener that is already equal to one in the list.
	 */
	protected List<DeviceListener> listeners = new ArrayList<DeviceListener>();
	
	/**
	 * One permit. getRawEventsX and calibrate (through EnsureRFOff) contend for it, so reading and
	 * calibrating never overlap on this device. copy gives the new device its own semaphore.
	 */
	protected Semaphore rfidSemaphore = new Semaphore(1);
	
	protected DeviceSpec spec;
	
	/**
	 * Built lazily by getSupportedOperations from opsProxied and stays null until the first call.
	 */
	private Map<String,List<Method>> operations =  null;
	
	private boolean debug, hasOneReader;
	
	/**
	 * Read mode used by every read and by the lifecycle calls. onInit, start(mode),
	 * setActiveReadMode, setActiveDeviceMode and fromXMap replace it, and startReal falls back to
	 * the first configured mode when it is null.
	 */
	protected RFIDReadMode activeMode;
	
	protected DeviceMode activeDeviceMode;
	
	/**
	 * Holds the read modes of device modes that were active before, keyed by device mode id.
	 * Switching back to a mode reuses those instances instead of making fresh copies of the device
	 * mode's templates.
	 */
	protected Map<String, Collection<RFIDReadMode>> deviceModeCache =  new HashMap<String, Collection<RFIDReadMode>>();
	
	private byte[] macAddress;
	
	/**
	 * Becomes true after the first successful setActiveDeviceMode. From then on getReadModes
	 * returns the local map instead of the device mode's list from DeviceUtil.
	 */
	private boolean useInternalReadModes=false;
	
	private FirmwareInfo staticfw;
	
	protected MCU mcu;
	protected Map<String, ExternMCU> externMCUs = new HashMap<String, ExternMCU>();
	
	/**
	 * trigger is the configured or device-mode trigger. effectiveTrigger is the one startReal
	 * actually installed, which may instead be a GPI trigger built from parameters. stopReal and
	 * shutdown act on effectiveTrigger.
	 */
	protected ReadTrigger trigger, effectiveTrigger;
	
	/**
	 * Holds DeviceParam values only. Reader and MCU parameters are stored in those components
	 * through getParameter and setParameter.
	 */
	protected Map<Param, Object> parameters = new HashMap<Param, Object>();
	/**
	 * setParameter passes the range stored for the parameter being set, or null when there is
	 * none, to ParamUtil.validateParam.
	 */
	protected Map<Param, ParamRange> paramRanges = new HashMap<Param, ParamRange>();
	
	protected StaticConf staticConf = new StaticConf();
	
	protected Location location;
	
	private boolean internalInit = false;
	
	/**
	 * startOp is the optional signalling op switched on around reading. feature is the GPO feature
	 * currently running it. executeSignalOp treats a non-null feature as "signal on".
	 */
	private Op startOp;
	private GPOFeature feature = null;
	
	private String preferedEncoding;
	private TagEncoding deviceEncoding;
	
	/**
	 * Method names taken from the comma-separated forceNetworkCheck setting. inventoryX looks for
	 * "inventory" here to decide whether to probe the network device directly instead of trusting
	 * the monitor's cached status.
	 */
	private List<String> forceNetworkCheckMethods =  new ArrayList<String>();
	
	/**
	 * True only while inventoryX is reading, so isRunning also reports synchronous reads in
	 * progress.
	 */
	private boolean inventoryActive;
	
	/**
	 * Each key is the compiled pattern list of one enabled handledTag entry. The map is a HashMap,
	 * so when several keys match one EPC, which handler getTagHandler returns is not defined by
	 * insertion order.
	 */
	protected Map<List<Pattern>,TagHandler> tagHandlers = new HashMap<List<Pattern>,TagHandler>();
	
	/**
	 * Held across the body of startReal and stopReal, so isStarted cannot see started in the
	 * middle of a transition. It is separate from the object monitor, which stopAsynch does not
	 * take.
	 */
	private final Lock inProgressLock = new ReentrantLock();
	private List<String> opsProxied;
	/**
	 * When set and different from this device's id, GPIO ops go to the device with this id instead
	 * of the own MCU.
	 */
	private String hostDeviceId;
	
	/**
	 * Values pinned by configuration. While set, they win over runtime changes: getSpec returns
	 * the static spec and setSpec is ignored, a static read mode stops setActiveDeviceMode from
	 * replacing read modes, and the static trigger is restored when a device mode brings none.
	 */
	public static class StaticConf {
		private ReadTrigger trigger;
		private RFIDReadMode readMode;
		private DeviceSpec spec;
	}
	
	/**
	 * Loads the device definition in dependency order. The reader comes before the antennas,
	 * because addAntenna rejects antennas when no reader exists and checks their ports against the
	 * reader's RF_PORT_NUMBER. Parameters come after the reader and MCU, because those parameters
	 * are passed on to them. An exception in the main block is logged and rethrown as
	 * RuntimeException. Single read modes, calibrators and tag handlers that fail are only
	 * skipped.
	 */
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		try{
			id = ch.getString("id");
			byte [] array = id.getBytes();
			// deviceId is built before the length assertion, so it exists even when the assertion
			// then fails initialisation.
			deviceId = new DefaultDeviceID(array, 0, array.length);
			
			StringUtil.assertExistsInLength(id, ID_MIN_LENGTH, ID_MAX_LENGTH, "INVALID_LENGTH_MIN_1_MAX_128");
			String tmp = ch.getString("forceNetworkCheck");
			if(!ObjectHelper.isVoid(tmp)){
				forceNetworkCheckMethods = StringUtil.toList(tmp, ",");
			}
			hostDeviceId = ch.getString("hostDeviceId");
			preferedEncoding = ch.getString("encoding");
			// Missing encoding falls back to TagUtil.epcEncoding. The name is upper-cased before
			// TagEncoding.valueOf, so a lower-case setting resolves to the same constant.
			if(ObjectHelper.isVoid(preferedEncoding)){
				preferedEncoding = TagUtil.epcEncoding;
			}
			
			deviceEncoding = TagEncoding.valueOf(preferedEncoding.toUpperCase());
			if(deviceEncoding == null){
				log.warn("Device["+id+"] encoding not defined for the device.");
			}
			
			startOp = (Op)ch.getObject("startRFOp");
			
			hiddenAttributes.add("class");
			
			staticfw = (FirmwareInfo)ch.getObject("firmware");
			spec = (DeviceSpec) ch.getObject("spec");
			// With forceSpec true and a static firmware, the firmware is written into the spec and
			// the spec is pinned in staticConf. From then on setSpec has no effect and getSpec
			// returns this object.
			if(ch.getBoolean("forceSpec", false) && staticfw != null){
				((DeviceSpecSetter)spec).setFirmware(staticfw);
				staticConf.spec = spec;
			}
			tmp = ch.getString("macAddress");
			if(!ObjectHelper.isVoid(tmp)){
				// Surrounding blanks are trimmed and inner spaces removed before hex parsing, so a
				// setting written "0A 1B" is parsed as "0A1B" into two bytes.
				tmp = StringUtil.replaceString(StringUtil.btrim(tmp), " ", "");
				macAddress = HexStringX.getArrayFromHexString(tmp);
			}
			loadReader(ch.getMap("reader"));
			
			loadMCU(ch.getMap("mcu"));
			loadExternMCU(ch.getMap("emcu"));
			
			List<Map> l = ch.getList("readModes", "readMode");
			if(l!=null){
				// Each mode is bound to this device and stored by its operation mode. Given three
				// entries where only the second has default=true, activeMode becomes the second.
				// When several are flagged, the last flagged one wins. forceReadModes pins only
				// the mode chosen here.
				for(Map modeMap:l){
					try{
						RFIDReadMode mode  = (RFIDReadMode) ClassFactoryManager.getGlobal().getInstance(modeMap);
						mode.setDevice(this);
						readModes.put(mode.getMode(), mode);
						
						if(l.size() == 1 || ObjectHelper.figureOutBoolean(modeMap.get("default"), false)){
							activeMode = mode;
							if(ch.getBoolean("forceReadModes", false)){
								staticConf.readMode = activeMode;
							}
						}
					}catch(Exception e){
						log.error("Error loading read modes: " + e.getMessage() );
						if(log.isDebugEnabled()){
							log.debug("", e);
						}
					}
				}
				
				// An empty map only logs an error; startReal later refuses to start with code 1.
				// With modes but no default, the first inserted mode becomes active.
				if(readModes.size() == 0){
					log.error("onInit() no read mode defined. please verify configuration.");
				}else if(activeMode == null){
					if(log.isDebugEnabled()){
						log.debug("Device["+getID()+"] no default read mode defined. Using first one");
					}
					activeMode = readModes.values().iterator().next();
				}
			}
			
			info("Loaded static read modes.");
			
			// Optional. Without a validator, validate returns NOT_EXECUTED and startReal pushes no
			// GEN2 filter to the reader.
			validator = (DeviceValidator)ch.getObject("validator");
			if(validator == null){
				warn("onInit() no validator defined.");
			}
			
			l = ch.getList("calibrators", "calibrator");
			if(l!=null){
				for(Map calMap:l){
					try {
						DeviceCalibrator c = (DeviceCalibrator) ClassFactoryManager.getGlobal().getInstance(calMap);
						calibrators.put(c.getId(), c);
					}catch(Exception e){
						log.error("Error loading calibrators: " + e.getMessage() );
						if(log.isDebugEnabled()){
							log.debug("", e);
						}
					}
				}
			}
			
			// An absent setting gives an empty string here, so getSupportedOperations builds from
			// whatever the list holds for it.
			opsProxied = StringUtil.toList(ch.getString("operations", ""), ",");
			debug = ch.getBoolean("debug", false);
			disabled  = ch.getBoolean("disabled", false);
			ignoreCommModule  = ch.getBoolean("ignoreCommModule", false);
			hasOneReader = ch.getBoolean("hasOneReader", true);
			
			ip = ch.getString("ip");
			loadAntennas(ch.getList("antennas", "antenna"), ip);
			
			AntennaStructureUtil.getNetwork(this);
			
			if("0.0.0.0".equals(reader.getIP())){
				reader.setIP(getIPForInternalReader());
			}
			
			boolean simulator = true;
			if(!(reader instanceof Simulator)){
				simulator = false;
			}
			
			// A simulator gets a fake network device on the configured ip, so address lookups work
			// without discovery; it is its reader's too, as no discovery hands one on.
			if(simulator){
				networkDevice = new FakeNetworkDevice(ip);
				if(readerNetworkDevice == null){
					setReaderNetworkDevice(networkDevice);
				}
			}
			
			// Kept both as the live trigger and in staticConf, so setActiveDeviceMode can return
			// to it when a device mode has no trigger of its own.
			staticConf.trigger = (ReadTrigger)ch.getObject("trigger");
			trigger = staticConf.trigger;
			if(trigger != null){
				trigger.setDevice(this);
			}
			
			location = (Location)ch.getObject("location");
			
			readParams(ch.getMap("params"));
			
			l = ch.getList("handledTags", "handledTag");
			if(l!=null){
				for(Map m:l){
					try{
						// Only entries with enabled set to true are installed. A missing flag
						// counts as false.
						boolean enabled = ObjectHelper.figureOutBoolean(m.get("enabled"), false);
						if(!enabled){
							continue;
						}
						// epcPatterns is a comma-separated list of regular expressions, turned
						// into Patterns through TransformList. Any failure while building an entry
						// prints the stack trace and drops only that entry.
						List<String> ltmp = StringUtil.toList((String)m.get("epcPatterns"), ",");
						List<Pattern> patterns = new TransformList<Pattern>(ltmp){

							@Override
							public Pattern transform(Object object) {
								return Pattern.compile((String) object);
							}
							
						};
						TagHandler handler = (TagHandler) ClassFactoryManager.getGlobal().getInstance(m);
						tagHandlers.put(patterns, handler);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			error("onInit() error setting up configuration.", e);
			throw new RuntimeException(e);
		}
		
		try {
			// Both are set privileged and without ifNotExists after readParams has run, so these
			// two values replace any set for them in params. A ParamException here, for example an
			// invalid GPI line reported by notifyParamChange, fails initialisation.
			setParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_DISABLEONFAIL, Boolean.valueOf(false), true);
			setParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_LINE, Integer.valueOf(1), true);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
	}
	
	private synchronized void init(){
		if(!internalInit){
			internalInit = true;
		}
	}
	
	/**
	 * Shared buffer returned by the one-argument getRawEventsX and by getCachedEvents. The next
	 * call clears it, so a caller must copy the contents before it reads again.
	 */
	List<TagDataX> tmpList = new LinkedList<TagDataX>();
	
	protected List<TagDataX> getRawEventsX(Set<DeviceController.ReadOptions> options) throws Exception{
		tmpList.clear();
		getRawEventsX(tmpList, options);
		return tmpList;
	}
	
	/**
	 * One permit on rfidSemaphore serialises reads with every other holder of the permit,
	 * including calibration. The acquired flag ensures release only after a successful acquire. On
	 * interrupt the read is skipped, tags stays as the caller passed it, the interrupt flag is
	 * restored and the InterruptedException is rethrown.
	 */
	private void getRawEventsX(List<TagDataX> tags, Set<DeviceController.ReadOptions> options) throws Exception{
		boolean acquired = false;
		try {
			rfidSemaphore.acquire();
			acquired = true;
			
			tags.clear();
			activeMode.readAllX(tags, options);
		} catch (InterruptedException e) {
			log.warn("Interrupted exception while getting permit to start read operation. Aborting operation");
			Thread.currentThread().interrupt();
			throw e;
		} finally {
			if (acquired) {
				rfidSemaphore.release();
			}
		}
	}
	
	/**
	 * Does not take rfidSemaphore. It adds CACHED to the caller's own options set, so that set
	 * must be mutable and keeps the flag afterwards.
	 */
	protected List<TagDataX> getCachedEvents(Set<DeviceController.ReadOptions> options) throws Exception{
		tmpList.clear();
		options.add(DeviceController.ReadOptions.CACHED);
		activeMode.readAllX(tmpList, options);
		return tmpList;
	}

	/**
	 * type comes from DEVICE_RUNTIME_TRIGGER_GPI_TYPE, and lines holds the single line from
	 * DEVICE_RUNTIME_TRIGGER_GPI_LINE.
	 */
	protected abstract ReadTrigger getGPITrigger(String type, int[] lines);
	
	/**
	 * Called when DEVICE_RUNTIME_TRIGGER_GPI_ADVANCED_CONFIG holds a string that
	 * WelmevioObjectFactory could parse into conf.
	 */
	protected abstract ReadTrigger getGPITrigger(String type, ReadTriggerConf conf);
	
	protected DeviceSpec.FirmwareVersion getFirmwareVersion() {
		if (spec != null) {
			return spec.getFirmware();
		}
		return null;
	}
	
	/**
	 * Each antenna that accepts it gets this device's id as controller id, which is what
	 * addAntenna's ownership check compares against. An antenna that fails to build is logged and
	 * skipped. The ip argument is not read.
	 */
	private void loadAntennas(List<Map> l, String ip){		
		if(l==null){
			log.warn("onInit() no antenna configured for device: " + this);
		}else{
			for(Map<?,?> m:l){
				try{
					Antenna ad  = (Antenna) ClassFactoryManager.getGlobal().getInstance(m);
					if(ad instanceof AntennaSetter){
						((AntennaSetter)ad).setControllerId(id);
					}
					
					addAntenna(ad);
				}catch(Exception e){
					log.error("onInit() error instantiating reader defined by map: " + m, e);
				}
			}
		}
	}
	
	/**
	 * Keeps the first reader that builds successfully and stops with a warning at the next entry.
	 * Entries that fail or give no reader are skipped. The reader's address comes from the map
	 * entry, else from the reader itself.
	 */
	private void loadReaders(List<Map> l){
		
		boolean found = false;
		if(l!=null){
			int order = 1;
			for(Map<?,?> m:l){
				if(found){
					log.warn("Device["+getID()+"] more than one reader defined.");
					return;
				}
				
				try{
					String ip =  (String) m.get("ip");
					
					RFIDReader tmpReader = (RFIDReader)(ClassFactoryManager.getGlobal().getInstance(m));  
					if(tmpReader == null){
						log.warn("Device["+getID()+"] no reader found for map: " + m);
						continue;
					}
					if(ObjectHelper.isVoid(ip)){
						ip = tmpReader.getIP();
					}
					
					tmpReader.setIP(ip);
					tmpReader.subscribe(this, RFIDDeviceCallback.Event.EventType.PARAM_CHANGE);
					reader = tmpReader;
					found = true;
				}catch(Exception e){
					log.error("Device["+getID()+"] error instantiating reader defined by map: " + m, e);
				}
				
			}
		}else{
			log.warn("onInit() no reader configured for device: " + this);
		}
		
	}
	
	/**
	 * The address comes from the map entry, then getIP(), then the reader's own value. The reader
	 * is subscribed for PARAM_CHANGE callbacks before it is stored. On any failure reader stays
	 * unset.
	 */
	private void loadReader(Map m){
		
		if(m!=null){
			try{
				String ip =  (String) m.get("ip");
				
				RFIDReader tmpReader = (RFIDReader)(ClassFactoryManager.getGlobal().getInstance(m));  
				if(tmpReader == null){
					log.warn("Device["+getID()+"] no reader found for map: " + m);
					return;
				}
				if(ObjectHelper.isVoid(ip)){
					ip = getIP();
				}
				if(ObjectHelper.isVoid(ip)){
					ip = tmpReader.getIP();
				}
				tmpReader.setIP(ip);
				tmpReader.subscribe(this, RFIDDeviceCallback.Event.EventType.PARAM_CHANGE);
				reader = tmpReader;
			}catch(Exception e){
				log.error("Device["+getID()+"] error instantiating reader defined by map: " + m, e);
			}
				
		}else{
			log.warn("Device["+getID()+"] no reader configured.");
		}
		
	}
	
	/**
	 * The device is bound before init(), so the MCU can reach the device during its
	 * initialisation. On failure mcu stays null, and MCUParam reads then return null while
	 * MCUParam writes do nothing.
	 */
	private void loadMCU(Map m){
		if(m!=null){
			try{
				
				MCU tmpMPU = (MCU) (ClassFactoryManager.getGlobal().getInstance(m));
				if(tmpMPU == null){
					log.warn("Device["+getID()+"] no MCU found for map: " + m);
					return;
				}
				mcu = tmpMPU;
				
				if(mcu instanceof MCUSupport){
					((MCUSupport)mcu).setDevice(this);
				}
				mcu.init();
			}catch(Exception e){
				log.error("Device["+getID()+"] error instantiating MCU defined by map: " + m, e);
			}
				
		}else{
			log.warn("Device["+getID()+"] no MCU configured.");
		}
		
	}
	
	/**
	 * onInit passes a single map, so at most one external MCU is registered from configuration,
	 * keyed by its own ID after initEMCU succeeds.
	 */
	private void loadExternMCU(Map m){
		if(m!=null){
			try{
				
				ExternMCU tmpMPU = (ExternMCU) (ClassFactoryManager.getGlobal().getInstance(m));
				if(tmpMPU == null){
					log.warn("Device["+getID()+"] no ExternMCU found for map: " + m);
					return;
				}
				
				if(tmpMPU instanceof ExternMCUSupport){
					((ExternMCUSupport)tmpMPU).setDevice(this);
				}
				tmpMPU.initEMCU();
				externMCUs.put(tmpMPU.getID(), tmpMPU);
			}catch(Exception e){
				log.error("Device["+getID()+"] error instantiating ExternMCU defined by map: " + m, e);
			}
				
		}else{
			log.info("Device["+getID()+"] no ExternMCU configured.");
		}
		
	}
	
	/**
	 * getMethods returns the public methods of the runtime class, including inherited ones.
	 * Overloads with a listed name all land under that name. Listed names with no matching method
	 * get no entry.
	 */
	private void initSupportedOps(List<String> ops){
		Method[] mm = this.getClass().getMethods();
		if(operations==null){
			operations = new HashMap<String,List<Method>>();
		}
		
		for(Method m:mm){
			if(ops.contains(m.getName())){
				List<Method> l = operations.get(m.getName());
				if(l==null){
					l = new ArrayList<Method>();
					operations.put(m.getName(), l);
				}
				l.add(m);
			}
		}
	}
	
	public NetworkDevice getNetworkDevice(){
		return networkDevice != null ? networkDevice : getReaderNetworkDevice();
	}
	
	public NetworkDevice getReaderNetworkDevice(){
		return readerNetworkDevice;
	}
	
	/**
	 * A stopped device returns null with an info status message instead of throwing. The signal op
	 * is turned on here only when no enabled trigger exists; with a trigger, notifyReadTrigger
	 * drives the signal. wasRunning is true when the signal was already on, for example from an
	 * asynchronous start, and then the finally block leaves it on.
	 */
	public InventoryX inventoryX(Set<DeviceController.ReadOptions> options) throws DeviceException,IOException{
		
		if(!started){
			debug("inventory() device is stopped. Start it before performing any operation.");
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, "Device " + getID() + " is stopped"), 0);
			return null;
		}
		
		//Verify alive state
		verifyAliveStatus(forceNetworkCheckMethods.contains("inventory"));
		boolean wasRunning = false;
		if(effectiveTrigger == null || !effectiveTrigger.isEnabled()){
			wasRunning = executeSignalOp(startOp, true);
		}
		
		inventoryActive = true;
		try{
			System.currentTimeMillis();
			List<TagDataX> tmpList2 = new LinkedList<TagDataX>();
			// A fresh list is filled instead of tmpList, so the InventoryX returned here keeps its
			// tags when later reads happen.
			getRawEventsX(tmpList2, options);
			
			DeviceManager.getGlobal().getMonitor().reportSeen(this);
			
			InventoryX.Type type = InventoryX.Type.SYNCHRONOUS;
			// The type follows the read mode's effective mode: AUTONOMOUS gives ASYNCHRONOUS, and
			// any other mode gives SYNCHRONOUS.
			if (RFIDOperationMode.AUTONOMOUS.equals(activeMode.getEffectiveMode())) { 
				type = InventoryX.Type.ASYNCHRONOUS;
			}
			
			InventoryX inv = WelmevioObjectFactory.getGlobal().createInventoryX(id, tmpList2, type);
			
			return inv;
		} catch (IOException e) {
			String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM, 
					this, "IO Error ("+msg+") accessing device: " + getID(), e), 0);
			// Any IO failure marks the device missing in the monitor before rethrowing, which
			// verifyAliveStatus then sees on the next call.
			DeviceManager.getGlobal().getMonitor().reportMissing(this);
										
			throw e;
		}catch (Exception e){
			// Exceptions that hide an IOException in their cause chain, or whose message contains
			// IO_EXCEPTION in any case, leave as IOException. A message "reader io_exception" with
			// no IOException cause becomes a new IOException with that message. Everything else,
			// including an InterruptedException from getRawEventsX, ends as DeviceException code
			// 6.
			if(ExceptionUtil.containsCause(e, IOException.class) || (e.getMessage() != null && e.getMessage().toUpperCase().contains("IO_EXCEPTION"))){
				String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM, 
						this, "IO Error (" + msg + ") accessing device: " + getID(), e), 0);
				
				DeviceManager.getGlobal().getMonitor().reportMissing(this);
				
				IOException t = ExceptionUtil.getCause(e, IOException.class);
				if(t == null){
					t  = new IOException(e.getMessage());
				}
				
				throw t;
			}
			
			log.error("inventory() error: " + e.getMessage(), e);
			
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, 
					"DeviceException", e), 0);
			throw new DeviceException(6,e);
		} finally{
			inventoryActive = false;
			// The signal op is switched off on every outcome unless it was already on.
			if(!wasRunning && (effectiveTrigger == null || !effectiveTrigger.isEnabled())){
				executeSignalOp(startOp, false);
			}
		}
	}
	
	@Override
	public InventoryX inventoryCached(Set<DeviceController.ReadOptions> options) throws DeviceException,IOException{
		try{
			long l = System.currentTimeMillis();
			
			// A fresh list is used rather than tmpList, so the returned InventoryX is not changed
			// by a later read.
			List<TagDataX> tags = new LinkedList<TagDataX>();
			options.add(DeviceController.ReadOptions.CACHED);
			activeMode.readAllX(tags, options);
			
			l = System.currentTimeMillis() - l;
			
			
			InventoryX.Type type = InventoryX.Type.SYNCHRONOUS;
			if (RFIDOperationMode.AUTONOMOUS.equals(activeMode.getEffectiveMode())) { 
				type = InventoryX.Type.ASYNCHRONOUS;
			}
			
			InventoryX inv = WelmevioObjectFactory.getGlobal().createInventoryX(id, tags, type);
			
			if(debug){
				log.info("inventoryCached() TOTAL tags: " + tags.size());
			}
			
			return inv;
		} catch (Exception e){
			if(ExceptionUtil.containsCause(e, IOException.class) || (e.getMessage() != null && e.getMessage().toUpperCase().contains("IO_EXCEPTION"))){
				String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM, 
						this, "Error ("+msg+") accessing device: " + getID(), e), 0);
				
				DeviceManager.getGlobal().getMonitor().reportMissing(this);
				
				IOException t = ExceptionUtil.getCause(e, IOException.class);
				if(t == null){
					t  = new IOException(e.getMessage());
				}
				
				throw t;
			}
			log.error("inventory() error: " + e.getMessage());
			
			if(log.isDebugEnabled()){
				log.debug("", e);
			}
			
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, 
					"DeviceException", e), 0);
			
			throw new DeviceException(6,e);
		}
	}

	/**
	 * A spec pinned by forceSpec wins over one set later through setSpec or the discovery setters.
	 */
	public DeviceSpec getSpec(){
		return staticConf.spec != null?staticConf.spec : spec;
	}
	
	public void setSpec(DeviceSpec spec){
		if(staticConf.spec == null){
			this.spec = spec;
		}
	}
	
	@Override
	public synchronized void start() throws DeviceException{
		startReal();
	}
	
	/**
	 * The disabled, liveness and scheduler steps happen before inProgressLock is taken. A device
	 * that is already started returns after a warning without any event. started and connected are
	 * set only after activeMode.start() returns, so a failed start leaves the device stopped.
	 * Failures inside the inner try send SYSTEM_HW_OTHER_ERROR first.
	 */
	private synchronized void startReal() throws DeviceException {
		
		if (disabled) {
			warn("start() device is disabled. It cannot be started.");
			throw new DeviceException(14);
		}
		
		verifyAliveStatus(false);
		DeviceManager.getGlobal().getDeviceScheduler().clearActions(id);
		
		inProgressLock.lock();
		
		try {
			if (started) {
				warn("start() device is already started.");
				return;		
			}
			
			if(activeMode == null){
				if(readModes.size() == 0) {
					warn("start() trying to start a device without any read mode configured");
					throw new DeviceException(1);
				} else {
					activeMode = readModes.values().iterator().next();
				}
			}
			
			try{
				activeMode.isCompatible();
			}catch(DeviceException e){
				warn("start trying to start a device with a read mode ["+activeMode.getEffectiveMode()+"] not compatible with device config. Check antenna configuration or other settings.");
				throw e;
			}
			
			getMCU();
			
			try{
				// The validator's filter reaches the reader as a one-element GEN2_FILTER set,
				// replacing whatever filter the reader had.
				if(validator != null && validator.getFilter() != null){
					Set<EpcGen2Configuration.Filter> s = new HashSet<EpcGen2Configuration.Filter>();
					s.add(validator.getFilter());
					reader.setParameter(ReaderParam.GEN2_FILTER, s);
				}
				
				effectiveTrigger = getEffectiveTrigger();
				if(effectiveTrigger != null && effectiveTrigger.isEnabled()){
					try{
						activeMode.setTrigger(effectiveTrigger);
						effectiveTrigger.addListener(this);
						effectiveTrigger.start();
						if(effectiveTrigger instanceof EventListener){
							AdvanNetManager.getGlobal().getEventManagement().
								addListener((EventListener)effectiveTrigger, DeviceEvent.EventType.GPI);
						}
					}catch(TriggerException e){
						e.printStackTrace();
						// A null parameter counts as true here, but onInit sets DISABLEONFAIL to
						// false. With that default a trigger that cannot start blocks the start
						// with code 16 instead of reading without a trigger.
						boolean disableTrigger = ObjectHelper.figureOutBoolean((Boolean)getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_DISABLEONFAIL), true);
						if(!disableTrigger){
							warn("Trigger["+effectiveTrigger.getId()+"] cannot be started. Read operation is blocked: " + e.getMessage());
							warn("Read operation is blocked.");
							throw new DeviceException(16);
						}else{
							warn("Trigger["+effectiveTrigger.getId()+"] cannot be started: " + e.getMessage());
							warn("Read operation will start without trigger.");
						}
					}
				}else{
					activeMode.setTrigger(null);
				}
				
				// The signal is turned on at start only for asynchronous read modes with no
				// enabled trigger and no signal already running. Synchronous modes get it per read
				// from inventoryX instead.
				if((effectiveTrigger==null || !effectiveTrigger.isEnabled()) && activeMode.isAsynch() && startOp!=null && feature==null){
					executeSignalOp(startOp, true);
				}
				
				activeMode.start();
				connected = true;
				started = true;
				
				DeviceManager.getGlobal().getMonitor().updateRunningMode(this, DeviceMonitor.RunningStatus.RunStatus.RUNNING);
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, 
						this, "Device["+getID()+"] started in mode: " + activeMode.getMode(), null), 10000);
				
				DeviceInfoEvent die = (DeviceInfoEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.DEVICE_START);
				
				die.setDeviceId(id);
				die.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
				
				die.setIsStarted(true);
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(die, EventUtil.RUNTIME_ASYNCH_MAX_5);
				
			}catch(DeviceException e){
				ActuatorEvent eb = (ActuatorEvent) AdvanNetEventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_HW_OTHER_ERROR);
				AdvanNetEventUtil.sendEvent(eb, EventUtil.RUNTIME_ASYNCH);
				
				throw e;
			}catch(Throwable e){
				ActuatorEvent eb = (ActuatorEvent) AdvanNetEventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_HW_OTHER_ERROR);
				AdvanNetEventUtil.sendEvent(eb, EventUtil.RUNTIME_ASYNCH);
				
				throw new DeviceException(17,e);
			}
		} finally {
			inProgressLock.unlock();
		}
	}
	
	/**
	 * The on/off state is the feature field. A start request while it is null runs the GPO op and
	 * stores the feature. A start request while it is set returns true, which callers use as
	 * "already on". A stop request while it is set stops it and clears it. Non-GPO ops do nothing.
	 * feature is assigned before execute, so a failed execute still counts as on until a stop.
	 */
	private boolean executeSignalOp(Op op, boolean start){
		if(op == null){
			return false;
		}
		
		if(start && feature == null){
			try {
				if(op instanceof GPOOp){
					GPOOp gpo = (GPOOp)op;
					feature = (GPOFeature)getMCU().getFeature(GPOFeature.class, gpo.getLine());
					Map m = new HashMap();
					m.put("PARAM_OP", gpo);
					feature.execute(m);
				}
			} catch (MCUException e) {
				log.warn("Error executing start rf signaling op["+startOp+"] ", e);
			}
		}else if(start && feature != null){
			return true;
		}else if(!start && feature != null){
			try {
				feature.stop();
				feature = null;
			} catch (MCUException e) {
				log.warn("Error executing stop rf signaling op["+startOp+"] ", e);
			}
		}
		return false;
	}
	
	@Override
	public ReadTrigger getEffectiveTrigger() throws Exception{
		Object p = getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_ENABLE);
		if(!ObjectHelper.isTrue(p)){
			return trigger;
		}
		p = getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_ADVANCED_CONFIG);
		
		if(ObjectHelper.isNotVoid(p)){
			try {
				ReadTriggerConf trigger = WelmevioObjectFactory.getGlobal().createConf((String)p);
				String type = (String)getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_TYPE);
				return getGPITrigger(type, trigger);
			} catch (InvalidFormatException | NumberFormatException e) {
				String msg = "getEffectiveTrigger() error: " + e.getMessage();
				log.error(msg, e);
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, msg, e), 0);
				throw new DeviceException(16,e);
			}
		}
		
		p = getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_LINE);
		if(p == null){
			boolean disableTrigger = ObjectHelper.figureOutBoolean((Boolean)getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_DISABLEONFAIL), true);
			if(disableTrigger){
				warn("GPITrigger["+trigger.getId()+"] cannot be started: GPI line not defined.");
				warn("Read operation will start without trigger.");
				return null;
			}else{
				warn("GPITrigger["+trigger.getId()+"] cannot be started. Read operation is blocked: GPI line not defined.");
				warn("Read operation is blocked.");
				throw new DeviceException(16);
			}
		}
		
		int line = ObjectHelper.figureOutInteger(p, 1);
		
		String type = (String)getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_TYPE);
		return getGPITrigger(type, new int[]{line});
	}
	
	/**
	 * A forced check probes the reader network device directly, so it needs one to be set.
	 * Otherwise only an ALIVE status cached by the monitor passes. A device that is not alive is
	 * always reported missing. Simulators then continue, and other devices get code 4 carrying the
	 * id, which stopReal and shutdown tolerate.
	 */
	private void verifyAliveStatus(boolean forceCheck) throws DeviceException{
		boolean isAlive = false;
		if(forceCheck){
			isAlive = getReaderNetworkDevice().isAlive();
		}else{
			
			DeviceMonitor.AliveStatus.Status alive = DeviceManager.getGlobal().getMonitor().
				getStatusForDevice(this).getStatus();
			if(DeviceMonitor.AliveStatus.Status.ALIVE.equals(alive)){
				isAlive = true;
			}
		}
		
		if(!isAlive){
			DeviceManager.getGlobal().getMonitor().reportMissing(this);
			if(reader instanceof Simulator ){
				return;
			}
			
			throw new DeviceException(4,getID());
		}
	}

	@Override
	public synchronized RFIDOperationMode start(RFIDOperationMode mode) throws IOException, DeviceException{
		if (disabled) {
			warn("start() device is disabled. It cannot be started.");
			return null;
		}
		
		verifyAliveStatus(false);
		
		if(started){
			warn("start() device is already started.");
			return null;
		}
		RFIDReadMode m = readModes.get(mode);
		if(m == null){
			warn("start trying to start a device with a read mode not supported: " + mode);
			throw new DeviceException(3);
		}
		
		try{
			m.isCompatible();
		}catch(DeviceException e){
			warn("start trying to start a device with a read mode ["+mode+"] not compatible with device config. Check antenna configuration or other settings.");
			throw e;
		}
		
		activeMode= m;
		start();
		return mode;
	}

	@Override
	public void stop() throws DeviceException{
		synchronized (this) {
			stopReal();	
		}
		
		
	}
	
	public void stopAsynch() throws DeviceException{
		stopReal();
	}
	
	/**
	 * Requires an active mode (code 1) and a connected device (code 2). A not-alive result, code
	 * 4, is ignored, so an unreachable device can still be stopped. The trigger and its GPI
	 * listener go first, then the read mode, then the signal. started is cleared in finally even
	 * when a step fails, and the failure is wrapped as code 17.
	 */
	private void stopReal() throws DeviceException{
		if(activeMode == null){
			warn("stop() trying to stop a device without a configured read mode");
			throw new DeviceException(1);
		}
		
		if(!connected){
			warn("stop() trying to stop a non-connected device");
			throw new DeviceException(2);
		}
		
		try{
			verifyAliveStatus(false);
		}catch(DeviceException e){
			if(e.getCodeError() != 4){
				throw e;
			}
		}
		
		DeviceManager.getGlobal().getDeviceScheduler().clearActions(id);
		
		inProgressLock.lock();
		try{
			if(effectiveTrigger != null){
				effectiveTrigger.stop();
				if(effectiveTrigger instanceof EventListener){
					AdvanNetManager.getGlobal().getEventManagement().removeListener((EventListener) effectiveTrigger);
				}
			}
			activeMode.stop();
			
			executeSignalOp(startOp, false);
			DeviceManager.getGlobal().getMonitor().updateRunningMode(this, DeviceMonitor.RunningStatus.RunStatus.STOPPED);
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, 
					this, "Device["+getID()+"] stopped from mode: " + activeMode.getMode(), null), 10000);
			
			DeviceInfoEvent die = (DeviceInfoEvent) AdvanNetManager.getGlobal().getEventManagement().
						createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.DEVICE_STOP);
			
			die.setDeviceId(id);
			die.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
			die.setIsStopped(true);
			AdvanNetManager.getGlobal().getEventManagement().queueEvent(die, EventUtil.RUNTIME_ASYNCH_MAX_5);
		}catch(Exception e){
			throw new DeviceException(17,e);
		}finally{
			started = false;
			inProgressLock.unlock();
		}
	}
	
	@Override
	public synchronized void shutdown() throws IOException, DeviceException{
		shutdown(false);
	}

	@Override
	public synchronized void shutdown(boolean force) throws IOException, DeviceException{
		if(activeMode == null){
			warn("shutdown() trying to shutdown a device without a configured read mode");
			throw new DeviceException(1);
		}
		
		try{
			verifyAliveStatus(false);
		}catch(DeviceException e){
			if(e.getCodeError() != 4){
				throw e;
			}
		}
		
		DeviceManager.getGlobal().getDeviceScheduler().clearActions(id);
		
		if(started){
			try{
				stop();
			}catch(Exception e){
				log.error("Error stopping module while shutting down");
			}
		}
		
		try{
			activeMode.shutdown();
			connected = false;
			DeviceManager.getGlobal().getMonitor().updateRunningMode(this, DeviceMonitor.RunningStatus.RunStatus.SHUTDOWN);
			
			if(effectiveTrigger != null){
				effectiveTrigger.shutdown();
			}
			if(getMCU() != null){
				getMCU().shutdown();
			}
		}catch(Exception e){
			throw new DeviceException(17,e);
		}
	}

	@Override
	public synchronized void connect() throws IOException, DeviceException{
		connect(true);
	}
	
	/**
	 * Acts only when neither connected nor started. On failure with forceShutdwon, it shuts down
	 * and retries once with the flag off, so a second failure throws code 17 instead of recursing
	 * again. connect() always passes true.
	 */
	protected synchronized void connect(boolean forceShutdwon) throws IOException, DeviceException {
		if(activeMode == null){
			warn("connect() trying to connect to device without a configured read mode");
			throw new DeviceException(1);
		}
		
		verifyAliveStatus(false);
		DeviceManager.getGlobal().getDeviceScheduler().clearActions(id);
		
		if(!connected && !started){
			try{
				activeMode.connect();
				connected = true;
				
				DeviceManager.getGlobal().getMonitor().updateRunningMode(this, DeviceMonitor.RunningStatus.RunStatus.CONNECTED);
			}catch(Exception e){
				if(forceShutdwon){
					shutdown(true);
					connect(false);
				}else{
					throw new DeviceException(17,e);
				}
			}
		}
	}

	@Override
	public boolean isStarted() {
		inProgressLock.lock();
		try{
			return started;
		}finally{
			inProgressLock.unlock();
		}
	}

	@Override
	public boolean isRunning(){
		// True for a started device whose effective read mode is asynchronous, or while a
		// synchronous inventoryX read is in progress.
		return (isStarted() && getEffectiveReadMode().isAsynch()) || inventoryActive;
	}
	
	public boolean isConnected(){
		return connected;
	}
	
	public void addListener(DeviceListener listener){
		synchronized(listeners){
			if(!listeners.contains(listener)){
				listeners.add(listener);
			}
		}
	}
	
	public void removeListener(DeviceListener listener){
		synchronized(listeners){
			listeners.remove(listener);
		}
	}
	
	public Collection<DeviceListener> getListeners(){
		// An unmodifiable view of the live list, not a copy. It shows later changes, and iterating
		// it is not guarded by the listeners lock.
		return Collections.unmodifiableList(listeners);
	}
	
	public void setListeners(Collection<DeviceListener> col){
		synchronized(listeners){
			listeners.clear();
			listeners.addAll(col);
		}
	}
	
	public void clearListeners(){
		synchronized(listeners){
			listeners.clear();
		}
	}
	
	public Collection<String> getCalibratorsIds(){
		return calibrators.keySet();
	}
	
	public DeviceCalibrator getCalibrator(String calibratorId){
		return calibrators.get(calibratorId);
	}
	
	/**
	 * Requires a started device (code 5), a known calibrator id (code 15) and a live device. The
	 * calibration runs through EnsureRFOff, which is handed the same rfidSemaphore that reads
	 * acquire. IOExceptions pass through; other failures become code 17.
	 */
	public synchronized CalibrationResult calibrate(final String calibratorId,final CalibrationContext ctx)  throws DeviceException,IOException{
		if(!started){
			info("calibrate() device is stopped. Start it before performing any operation.");
			throw new DeviceException(5);
		}
		final DeviceCalibrator dc = calibrators.get(calibratorId);
		if(dc == null){
			throw new DeviceException(15);
		}
		
		verifyAliveStatus(false);
		
		try{
			CalibrationResult r = (CalibrationResult) new EnsureRFOff(this, rfidSemaphore){
				public Object run() throws Exception{
					return dc.calibrate(getDevice(), ctx);
				}
			}.start();
			return r;
		}catch(IOException e){
			throw e;
		} catch (Exception e) {
			throw new DeviceException(17,e);
		} 
	}
	
	/**
	 * A stopped device is only logged and still validated. The liveness check here is forced, so
	 * it probes the reader network device directly.
	 */
	public DeviceStatus validate() throws DeviceException, IOException{
		if(validator == null){
			warn("validate() no validator defined");
			return DeviceStatus.NOT_EXECUTED;
		}
		
		if(!started){
			debug("validate() device is stopped. Start it before performing any operation.");
		}
		
		verifyAliveStatus(true);
		return validator.validate(this);
	}
	
	public RFIDReader getReader(){
		return reader;
	}
	
	public List<Antenna> getAntennas(){
		return Collections.unmodifiableList(antennas);
	}
	
	/**
	 * Every log helper below prefixes the message with getSpec(), so a pinned static spec is what
	 * appears in the logs.
	 */
	protected void info(String msg){
		log.info(getSpec() + " " + msg);
	}
	
	protected void debug(String msg){
		log.debug(getSpec() + " " + msg);
	}
	
	protected void warn(String msg){
		log.warn(getSpec() + " " + msg);
	}
	
	protected void warn(String msg, Throwable cause){
		log.warn(getSpec() + " " + msg, cause);
	}
	
	protected void error(String msg){
		log.error(getSpec() + " " + msg);
	}
	
	protected void error(String msg, Throwable cause){
		log.error(getSpec() + " " + msg, cause);
	}
	
	public byte[] getMac() {
		return DeviceUtil.getMac(this);
	}
	
	@Override
	public void setID(String id){
		this.id = id;
		
		byte [] array = this.id.getBytes();
		deviceId = new DefaultDeviceID(array, 0, array.length);
	}

	@Override
	public String getIP() {
		if(networkDevice == null){
			if(!ObjectHelper.isVoid(ip)){
				return ip;
			}
			else if(reader == null){
				return null;
			}
			return reader.getIP();
		}else{
			return networkDevice.getNetwork().getAddress().getHostAddress();
		}
	}

	
	@Override
	public String getRFReaderIP() {
		if(readerNetworkDevice == null){
			if(reader == null){
				return null;
			}
			return reader.getIP();
		}else if(readerNetworkDevice instanceof SerialNetworkDevice){
			return ((SerialNetworkDevice)readerNetworkDevice).getDevice();
		}else{
			return readerNetworkDevice.getNetwork().getAddress().getHostAddress();
		}
	}
	
	protected String getIPForInternalReader() {
		if(readerNetworkDevice == null){
			if(!ObjectHelper.isVoid(ip)){
				return ip;
			}else if(reader == null){
				warn("No reader configured.");
				return null;
			}
			return reader.getIP();
		}else{
			return readerNetworkDevice.getNetwork().getAddress().getHostAddress();
		}
	}
	
	@Override
	public void setMainReaderIP(String ip) {
		if(reader != null){
			reader.setIP(ip);
		}
		if(antennas!=null){
			for(Antenna a:antennas){
				if(a instanceof AntennaSetter){
					((AntennaSetter)a).setController(reader);
				}
			}
		}
		
	}

	@Override
	public Map<String, List<Method>> getSupportedOperations() {
		
		if(operations==null){
			initSupportedOps(opsProxied);
		}
		
		return operations;
	}
	
	@Override
	public Device.DeviceConfigMode getConfigMode() {
		return configMode;
	}
	
	@Override	
	public void setDeviceConfig(Device.DeviceConfigMode config) {
		this.configMode = config;
	
	}
	
	@Override
	public boolean isDisabled() {
		return disabled;
	}
	
	@Override
	public boolean ignoreCommModule() {
		return ignoreCommModule;
	}

	@Override
	public void setNetworkDevice(NetworkDevice nd){
		networkDevice = nd;
		networkDevice.register(this);
		if(nd instanceof EthernetNetworkDevice){
			ip = NetworkUtil.addressToString(nd.getNetwork().getAddress());
		}
		
		if(spec.getFirmware() == null){
			((DeviceSpecSetter)spec).setFirmware(nd.getFirmwareInfo());
		}
	}
	
	@Override
	public void setReaderNetworkDevice(NetworkDevice nd){
		readerNetworkDevice = nd;
		readerNetworkDevice.register(this);
		if(reader != null){
			reader.setIP(NetworkUtil.addressToString(nd.getNetwork().getAddress()));
		}
		
		if(spec.getFirmware() == null){
			((DeviceSpecSetter)spec).setFirmware(nd.getFirmwareInfo());
		}
	}

	@Override
	public boolean setAntennas(List<Antenna> l) {
		antennas.clear();
		boolean ret = true;
		if (l != null && l.size() > 0) {
			for (Antenna an : l) {
				if (!addAntenna(an)) {
					ret = false;
				}
			}
		}
		try {
			int[][] power = AntennaUtil.getAntennaSpecificPower(antennas);
			int[][] sens = AntennaUtil.getAntennaSpecificSensitivity(antennas);
			
			if (power != null) {
				reader.setParameter(ReaderParam.RF_ANTENNA_READ_POWER, power);
			}
			if (sens != null) {
				reader.setParameter(ReaderParam.RF_ANTENNA_READ_SENS, sens);
			}
		} catch(ParamException e) {
			log.error("", e);
		}
		DeviceUtil.getCache(this).remove("ANTENNA_TREE");
		
		AgentUtil.clearCache();
		
		return ret;
	}
	
	/**
	 * Rejects antennas with no controller id, with no reader, with a controller id matching
	 * neither the reader's id nor this device's id, or with a port outside 1 to RF_PORT_NUMBER.
	 * With 4 ports, ports 1 to 4 pass and 0 or 5 fail. An equivalent antenna is removed and the
	 * new one appended at the end.
	 */
	public boolean addAntenna(Antenna antenna){
		String id = antenna.getControllerId();
		
		if(id == null){
			log.warn("addAntenna() controller defined in antenna " + antenna + " is null.");
			return false;
		}
		
		if(reader == null){
			warn("addAntenna() no reader defined.");
			return false;
		}
		
		if(!id.equals(reader.getID()) && !id.equals(getID()) ){
			
			
			log.warn("addAntenna() reader defined in antenna " + antenna + " is not found in device[" + getID() + "]: " + getSpec());
			return false;
		}
		
		try {
			if(antenna.getReaderPort() <= 0 || antenna.getReaderPort() > (Integer)getParameter(ReaderParam.RF_PORT_NUMBER)){
				log.warn("addAntenna() antenna port is invalid");
				return false;
			}
		} catch (ParamException e1) {
			log.error("", e1);
			return false;
		}
		
		verifyAntenna(antenna);
		
		Iterator<Antenna> it = antennas.iterator();
		while(it.hasNext()){
			Antenna a = it.next();
			if(AntennaUtil.isEquivalent(a, antenna)) {
				log.info("addAntenna() antenna " + antenna + " is already configured. Overriding settings with new configuration");
				it.remove();
				break;
			}
		}
		
		antennas.add(antenna);
		
		try {
			int[][] power = AntennaUtil.getAntennaSpecificPower(antennas);
			int[][] sens = AntennaUtil.getAntennaSpecificSensitivity(antennas);
			
			// Power and sensitivity arrays are rebuilt from the whole list on each add and pushed
			// without null checks. A ParamException is logged and the antenna stays added.
			reader.setParameter(ReaderParam.RF_ANTENNA_READ_POWER, power);
			reader.setParameter(ReaderParam.RF_ANTENNA_READ_SENS, sens);
		} catch(ParamException e) {
			log.error("", e);
		}
		
		DeviceUtil.getCache(this).remove("ANTENNA_TREE");
		
		AgentUtil.clearCache();
		
		return true;
	}
	
	protected void verifyAntenna(Antenna antenna) throws RuntimeException {
		
	}
	
	public void clearAntennas(){
		antennas.clear();
		DeviceUtil.getCache(this).remove("ANTENNA_TREE");
		AgentUtil.clearCache();
	}
	
	/**
	 * Removal uses List.remove, so it matches by equals, and the result reports whether anything
	 * was removed. An ownership mismatch or a missing controller id also posts a runtime-error
	 * status message.
	 */
	public boolean deleteAntenna(Antenna antenna){
		String id = antenna.getControllerId();
		
		if(id == null){
			String msg = "removeAntenna() reader defined in antenna " + antenna + " is null.";
			log.warn(msg);
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_RUNTIME_ERROR, msg, null), 0);
			return false;
		}
		
		if(reader == null){
			warn("addAntenna() no reader defined.");
			return false;
		}
		
		if(id.equals(getID()) || id.equals(getReader().getID())){
			boolean ret = antennas.remove(antenna);
			try {
				int[][] power = AntennaUtil.getAntennaSpecificPower(antennas);
				int[][] sens = AntennaUtil.getAntennaSpecificSensitivity(antennas);
				
				if(power != null) {
					reader.setParameter(ReaderParam.RF_ANTENNA_READ_POWER, power);
				}
				if(sens != null){
					reader.setParameter(ReaderParam.RF_ANTENNA_READ_SENS, sens);
				}
			} catch(ParamException e) {
				log.error("", e);
			}
			DeviceUtil.getCache(this).remove("ANTENNA_TREE");
			
			
			AgentUtil.clearCache();
			
			return ret;
		}
		
		String msg2 = "removeAntenna() reader defined in antenna "+antenna+" is not found in device["+getID()+"]: "+getSpec();
		log.warn(msg2);
		AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_RUNTIME_ERROR,
				msg2, null), 0);
		
		return false;
	}
	
	/**
	 * The first antenna whose id equals the id computed for the given ports, under either the
	 * reader address or this device's id, is removed. The reader's power and sensitivity are then
	 * refreshed from the remaining antennas.
	 */
	public boolean deleteAntennaByPorts(int readerPort, int mux1, int mux2){
		if(reader == null){
			String msg = "addAntenna() no reader defined.";
			log.warn(msg);
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_RUNTIME_ERROR, msg, null), 0);
			
			return false;
		}
		
		Antenna toRemove = null;
		for(Antenna a:antennas){
			if(AntennaUtil.getAntennaId(a) == AntennaUtil.getAntennaId(getRFReaderIP(), readerPort, mux1, mux2) ||
				AntennaUtil.getAntennaId(a) == AntennaUtil.getAntennaId(getID(), readerPort, mux1, mux2) ){
				toRemove = a;
				break;
			}
		}
		
		if(toRemove != null){
			antennas.remove(toRemove);
			try {
				int[][] power = AntennaUtil.getAntennaSpecificPower(antennas);
				int[][] sens = AntennaUtil.getAntennaSpecificSensitivity(antennas);
				
				if(power != null) {
					reader.setParameter(ReaderParam.RF_ANTENNA_READ_POWER, power);
				}
				if(sens != null) {
					reader.setParameter(ReaderParam.RF_ANTENNA_READ_SENS, sens);
				}
			} catch(ParamException e) {
				log.error("", e);
			}
			
			DeviceUtil.getCache(this).remove("ANTENNA_TREE");
			
			AgentUtil.clearCache();
			
			return true;
		}
		
		
		return false;
	}	
	
	@Override
	public void notify(NetworkDevice.NetworkDeviceEvent event) {
		if(NetworkDevice.NetworkDeviceEvent.Type.NETWORK_CHANGE.equals(event.getType())){
			InetAddress oldAddress = event.getOldSettings().getAddress();
			if(!reader.getIP().equals(oldAddress.getHostAddress()) ){
				warn("The target does not match with old address: "+event.getOldSettings().getAddress());
			
				return;
			}
			if(this.isStarted()){
				warn("trying to change network settings on a running device.");
				return;
			}
			reader.setIP(event.getNewSettings().getAddress().getHostAddress());
		}else{
			log.warn("Unknown network device event: " + event);
		}
	}
	
	@Override
	public void callback(RFIDDeviceCallback.Event event) {
		if(RFIDDeviceCallback.Event.EventType.PARAM_CHANGE.equals(event.getType())){
			ReaderParam p = event.getParamName();
			if(ReaderParam.DATA_IP_ADDRESS.equals(p)){
				
			}
			
		}
	}
	private boolean DIR_CACHE_SUPER_EVENT = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.direction.SupraEventsEnable", false);
	private int DIR_CACHE_TIME = ConfigurationHelper.getGlobal().getInt("com.welmevio.direction.SuperEventsTime", 120);
	@Override
	public void onRead(RFIDReader reader, TagDataX data) {
		
	}
	
	public void notify(RFIDDeviceCallback.Event event) {
		
	}
	
	@Override
	public RFIDReadMode getReadMode() {
		return activeMode;
	}
	
	@Override
	public RFIDReadMode getEffectiveReadMode() {
		return activeMode;
	}
	
	public String toString(){
		return "Device [id: " +id+" code: " + (spec!=null?spec.toString():"") + "]";
	}
	
	@Override
	public RFIDOperationMode getActiveReadMode() {
		return activeMode.getMode();
	}

	@Override
	public RFIDOperationMode setActiveReadMode(RFIDOperationMode mode) throws DeviceException {
		RFIDReadMode m=null;
		
		boolean restart= isStarted();
		try{
		if(restart) stop();
		Collection<RFIDReadMode> c = getReadModes();
		for(RFIDReadMode entry:c){
			if(entry.getMode().equals(mode)){
				m = entry;
				if(this!= m.getDevice())
					m.setDevice(this);
				break;
			}
		}
		if(m == null){
			m = readModes.get(mode);
		}
		if(m == null){
			DeviceMode dm = AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(this);
			String msg = "trying to set a device read mode ["+mode+"] not found in the active device mode ["+(dm!=null?dm.getID():"]");
			warn(msg);
			throw new DeviceException(12, msg) ;
		}
		
		if(m.equals(activeMode)){
			return activeMode.getMode();
		}
		
		try{
			m.isCompatible();
		}catch(DeviceException e){
			DeviceMode dm = AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(this);
			String msg = "trying to set a device read mode ["+mode+"] not compatible with device mode ["+(dm!=null?dm.getID():"]");
			warn(msg);
			throw e;
		}
		
		DeviceInfoEvent die = (DeviceInfoEvent) AdvanNetManager.getGlobal().getEventManagement().
						createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.DEVICE_READMODE_CHANGE);
		
		die.setDeviceId(id);
		die.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
		
		die.setOldReadMode(activeMode.getMode());
		die.setNewReadMode(m.getMode());
		AdvanNetManager.getGlobal().getEventManagement().queueEvent(die, EventUtil.RUNTIME_ASYNCH_MAX_5);
		
		activeMode = m;
		}catch(DeviceException e){
			throw e;
		} finally{
		
			if(restart) start();
		} 
		return activeMode.getMode();
	}

	@Override
	public void setActiveDeviceMode(String modeId) throws DeviceException {
		boolean restart= isStarted();
		try{
		if(restart) stop();
		SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(getSpec());
		
		if(sm == null){
			String msg = "Device["+getID()+"] system mode is not defined. Unable to change device mode.";
			log.warn(msg);
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, this, msg, null), true, 10000);
			
			throw new DeviceException(8);
		}else if(sm.getDeviceModesSize() == 0){
			String msg = "Device["+getID()+"] device mode ["+modeId+"] does not exist.";
			log.warn(msg );
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, this, msg, null), true, 10000);
			throw new DeviceException(11, msg);
		}
			
		
		boolean validMode = false;
		
		boolean found = false;
		DeviceMode mode = null;
		
		if(sm.getDeviceModesSize() > 0){
			found=true;
		}
		
		DeviceMode dm = sm.getDeviceModeForId(modeId);
		if(dm != null){
			validMode=true;
			mode = dm;
		}
		
		if(found && !validMode){
			String msg = "Device["+getID()+"] device mode ["+modeId+"] does not define any read mode.";
			log.warn(msg );
			
			
			DeviceException de = new DeviceException(10,msg);
			de.setPropagate(false);
			throw de;
		}
		
		if(!validMode){
			String msg = "Device["+getID()+"] device mode ["+modeId+"] may not be compatible with system mode ["+sm.getID()+"]";
			log.warn(msg );
			
			DeviceException de = new DeviceException(9,msg );
			de.setPropagate(false);
			
			throw de;
		}
		
		if(activeDeviceMode!=null){
			// Stores the values view of the map about to be replaced. Because readModes is then
			// given a new map instead of being cleared, the cached view keeps the old entries.
			// Switching A to B and then back to A reuses A's saved instances.
			deviceModeCache.put(activeDeviceMode.getID(), readModes.values());
		}
		
		DeviceMode oldDeviceMode = activeDeviceMode;
		activeDeviceMode = mode;
		
		if(activeDeviceMode.getReadTrigger()!=null){
			trigger = activeDeviceMode.getReadTrigger();
		}else{
			trigger = staticConf.trigger;
		}
		if(trigger != null){
			trigger.setDevice(this);
		}
		
		AdvanNetManager.getGlobal().getConfRuntime().setDeviceMode(this, activeDeviceMode);
		// Read Modes
		RFIDReadMode m=null;
		// Without a static read mode, the first mode of the rebuilt map becomes active. With one,
		// the read modes stay as they are, the pinned mode is used and an info status message is
		// posted.
		if(staticConf.readMode == null){
			readModes = new LinkedHashMap<RFIDOperationMode,RFIDReadMode> (); 
			
			Collection<RFIDReadMode> cached = deviceModeCache.get(activeDeviceMode.getID());
			if(cached!=null && cached.size()>0)
				updateReadModes(cached,false); 
			else
				updateReadModes(activeDeviceMode.getReadModes(),true);
			
			m = readModes.values().iterator().next();
		}else{
			AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, 
					this, "Device["+getID()+"] has the read modes statically configured. They cannot be changed.", 
					null), true, 10000);
			m = staticConf.readMode ;
		}
		
		try{
			m.isCompatible();
		}catch(DeviceException e){
			String msg ="the device mode ["+modeId+"] uses a read mode ["+activeDeviceMode.getID()+"] not compatible with device config. Check antenna configuration or other settings.";
			warn(msg);
			throw e;
		}
		
		// Two events are queued in order: the device mode change, then the read mode change from
		// the old active mode to the new one.
		DeviceInfoEvent die = (DeviceInfoEvent) AdvanNetManager.getGlobal().getEventManagement().
				createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.DEVICE_MODE_CHANGE);

		die.setDeviceId(id);
		die.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());

		die.setOldDeviceMode(oldDeviceMode);
		die.setNewDeviceMode(mode);
		
		AdvanNetManager.getGlobal().getEventManagement().queueEvent(die, EventUtil.RUNTIME_ASYNCH_MAX_5);
		
		DeviceInfoEvent die2 = (DeviceInfoEvent) AdvanNetManager.getGlobal().getEventManagement().
						createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.DEVICE_READMODE_CHANGE);
		
		die2.setDeviceId(id);
		die2.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
		die2.setOldReadMode(activeMode.getMode());
		die2.setNewReadMode(m.getMode());
		AdvanNetManager.getGlobal().getEventManagement().queueEvent(die2, EventUtil.RUNTIME_ASYNCH_MAX_5);
		
		activeMode = m;
		notifyDeviceListeners(this);
	
		useInternalReadModes = true;
		
		}catch(DeviceException e){
			throw e;
		} finally{
			if(restart) start();
		} 
		
	}

	/**
	 * Templates from a device mode are copied with makeCopy, so each device gets its own instance
	 * bound to it, with an unmodifiable parameter spec map. Cached instances already belong to
	 * this device and are stored as they are. Entries are keyed by the original's mode.
	 */
	private void updateReadModes(Collection<RFIDReadMode> modes,boolean makeCopy) {
		for(RFIDReadMode rm:modes){
			if(makeCopy){
				RFIDReadMode clone = rm.copy();
				clone.setDevice(this);
				if(clone instanceof Specifiable)
					((Specifiable)clone).setParamSpecMap(Collections.unmodifiableMap(DeviceUtil.getSpecMapForRFIDReadMode(clone.getMode())));
				readModes.put(rm.getMode(),clone);
			}else
				readModes.put(rm.getMode(),rm);
		}
	}
	
	/**
	 * Until a device mode switch has run here, the device mode resolved by DeviceUtil supplies the
	 * list, and the local map is used only when there is none.
	 */
	public Collection<RFIDReadMode> getReadModes() {
		if(useInternalReadModes){
			return readModes.values();
		}
		DeviceMode dm = DeviceUtil.getDeviceMode(this);
		if(dm != null){
			return dm.getReadModes();
		}
		
		return readModes.values();
	}
	
	public ActuatorConf getActuatorConf() {
		return AdvanNetManager.getGlobal().getConfRuntime().getActuatorConf(this, getDeviceMode());
	}
	
	@Override
	public Map toXMap() {
		Map result = new LinkedHashMap();
		XMLMarshallableUtil.setString(result, "id", getID());
		XMLMarshallableUtil.setString(result, "ip", getRFReaderIP());
		XMLMarshallableUtil.setString(result, "mac", NetworkUtil.toFormattedString(getMac(), true));
		XMLMarshallableUtil.setString(result, "serial", getSerial());
		XMLMarshallableUtil.setObject(result, "spec", getSpec());
		
		XMLMarshallableUtil.setObject(result, "trigger", trigger);
		
		XMLMarshallableUtil.setMapOfMarshallables(result, "readModes", "readMode", new TransformCollection<XMLMarshallable>(getReadModes()) {
			@Override
			public XMLMarshallable transform(Object object) {
				return new XMLMarshallable() {
					
					@Override
					public Map toXMap() {
						return ((RFIDReadMode)object).toXMap();
					}
					
					@Override
					public void fromXMap(Map m) throws InvalidFormatException {
						
					}

					public void addHiddenAttributes(Collection<String> atts) {
						
					}

					public void addHiddenAttribute(String att) {
						
					}
				};
			}
		});
		
		XMLMarshallableUtil.setObject(result, "activeRFIDReadMode", getReadMode());
		
		DeviceMode dm = DeviceUtil.getDeviceMode(this);
		if(!ObjectHelper.isVoid(dm)){
			XMLMarshallableUtil.setString(result, "activeDeviceMode", DeviceUtil.getDeviceMode(this).getID());
		}else{
			XMLMarshallableUtil.setString(result, "activeDeviceMode", "");			
		}
		
		
		result.put("reader", reader.toXMap());
		
		Map tmp = new HashMap();
		XMLMarshallableUtil.setMapOfMarshallables(tmp, "entries", "entry", antennas);
		
		result.put("antennas", tmp);
		
		Map params = new LinkedHashMap();
		// Every DeviceParam except the instance serial that has a non-null value is written with
		// its value and read-only flag, plus the condition for MAYBE parameters. A parameter that
		// fails is printed and skipped, and the params key is left out when none remain.
		for(DeviceParam p:DeviceParam.values()){
			if(DeviceParam.DEVICE_INSTANCE_SERIAL.equals(p)){
				continue;
			}
			try {
				Object obj = getParameter(p);
				if(obj != null){
					Map m = new LinkedHashMap();
					
					m.put("result", obj);
					m.put("read-only",p.getReadOnlyParameter());
					if(Constants.TRUE_FALSE_MAYBE.MAYBE.equals(p.getReadOnlyParameter())){
						if(p.getCondition()!=null)
							XMLMarshallableUtil.setString(m, "condition", p.getCondition().getValue());
					}
					
					XMLMarshallableUtil.setObject(params, 
							p.toString(), XMLMarshallableUtil.toXMLMarshallable(m));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(params.size()>0)
			result.put("params", params);
		
		XMLMarshallableUtil.setObject(result, "location", location);
		
		return result;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		
		String mac = XMLMarshallableUtil.getString(m, "mac");
		
		if(ObjectHelper.isVoid(mac)){
			log.warn("Device configuration has no mac address defined. Aborting configuration loading...");
			return;
		}else{
			String deviceMac = getReaderNetworkDevice()!=null?NetworkUtil.toFormattedString(getReaderNetworkDevice().getNetwork().getMacAddress(), true):"";
			
			if(!ignoreUserConfigMac && !mac.toLowerCase().equals(deviceMac.toLowerCase())){
				log.warn("Device configuration mac address "+mac+" does not match with device mac address: "+deviceMac);
				return;
			}
		}
		
		// setID runs before the spec check, so a configuration rejected for its spec still leaves
		// its id on this device.
		setID( XMLMarshallableUtil.getString(m, "id"));
		DeviceSpec spec = (DeviceSpec) XMLMarshallableUtil.getObject(m, "spec");
		
		// Specs whose comparison falls between -1 and 1 are accepted. A result of 2 or -2 rejects
		// the rest of the configuration.
		if(Math.abs(getSpec().compareTo(spec)) > 1){
			log.warn("Device configuration spec "+spec+" may not be compatible with device spec: "+getSpec());
			return;
		}
		
		trigger = (ReadTrigger) XMLMarshallableUtil.getObject(m, "trigger");
		
		Map aMap = (Map)m.get("reader");
		
		// The stored address is removed from the reader map, which changes the caller's map, so
		// the reader keeps its current address.
		aMap.remove("ip");
		reader.fromXMap(aMap);
		
		aMap =  (Map)m.get("antennas");
		
		List<Map> l = XMapUtil.getMultipleChild(aMap, "entries", "entry");
		antennas.clear();
		for(Map tmp:l){
			addAntenna((Antenna)XMLMarshallableUtil.getObjectFromMap(tmp));
		}
		
		DeviceUtil.getCache(this).remove("ANTENNA_TREE");
		
		AgentUtil.clearCache();
		
		Collection<RFIDReadMode> configReadModes = XMLMarshallableUtil.getMapOfMarshallables(m, "readModes", "readMode");
		
		try {
			// setActiveDeviceMode may stop and restart the device. Its read modes are then cleared
			// and replaced by copies of the stored ones, and the stored active mode is bound,
			// added to the map and made active. A DeviceException on this path becomes a
			// RuntimeException.
			setActiveDeviceMode(XMLMarshallableUtil.getString(m, "activeDeviceMode"));
			readModes.clear();
			updateReadModes(configReadModes, true);
			
			RFIDReadMode active = (RFIDReadMode) XMLMarshallableUtil.getObject(m, "activeRFIDReadMode");
			active.setDevice(this);
			if(active instanceof Specifiable){
				((Specifiable)active).setParamSpec(DeviceUtil.getSpecForRFIDReadMode(active.getMode()));
			}
			
			DeviceInfoEvent die = (DeviceInfoEvent) AdvanNetManager.getGlobal().getEventManagement().
						createEvent(DeviceInfoEvent.class, DeviceEvent.EventType.DEVICE_READMODE_CHANGE);
			
			die.setDeviceId(id);
			die.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
			die.setOldReadMode(activeMode.getMode());
			die.setNewReadMode(active.getMode());
			
			AdvanNetManager.getGlobal().getEventManagement().queueEvent(die, EventUtil.RUNTIME_ASYNCH_MAX_5);
			
			activeMode = active;
			readModes.put(active.getMode(), active);
		} catch (DeviceException e) {
			throw new RuntimeException(e);
		}
		
		readParams(m.get("params"));
		
		location = (Location) XMLMarshallableUtil.getObject(m, "location");
	}
	
	@SuppressWarnings("unchecked")
	private void readParams(Object obj){
		
		if(ObjectHelper.isVoid(obj)){
			return;
		}
		
		if(obj instanceof Map){
			Map<String,Map> params = (Map<String,Map>) obj;
			for(String paramName:params.keySet()){
				Object value = null;
				Param p = null;
				
				try{
					p = (Param) EnumUtil.getEnumForString(DeviceParam.class, paramName);
					if(p==null){
						p = (Param) EnumUtil.getEnumForString(ReaderParam.class, paramName);
					}
					if(p==null){
						p = (Param) EnumUtil.getEnumForString(MCUParam.class, paramName);
					}
					value = XMLMarshallableUtil.fromXMap(params.get(paramName));
					setParameter(p, value);
				}catch(Exception e){
					log.error("Error["+e.getMessage()+"] setting parameter: " + p + " with value: " + value );
				}
			}
		}
		
	}
	
	protected Set<String> hiddenAttributes = new HashSet<String>();
	
	public void addHiddenAttribute(String property) {
		hiddenAttributes.add(property);
		
	}

	public void addHiddenAttributes(Collection<String> properties) {
		if(properties!=null){
			hiddenAttributes.addAll(properties);
		}
	}

	/**
	 * Against a SoftwareVersion, the spec's firmware is compared through DependenceUtil. Against a
	 * Device, the ids are compared. Any other object compares as greater.
	 */
	public int compareTo(Object o) {
		if(o instanceof SoftwareVersion ){
			if( (o == null && (spec == null || spec.getFirmware() == null))){
				return 0;
			}
			return DependenceUtil.compareVersions(spec!=null?spec.getFirmware():null, (SoftwareVersion)o);
		}else if(o!=null && o instanceof Device)
			return ObjectHelper.comparesTo(id, ((Device)o).getID());
		else
			return 1;
	}
	
	
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public GenericVersion getVersion() {
		return getSpec()!= null?getSpec().getFirmware():null;
	}
	
	/**
	 * An MD5 of the class name and the firmware version's unique id, so devices of the same class
	 * and firmware get the same node id.
	 */
	public String getNodeId() {
		return MD5Util.getMD5FromString(""+this.getClassName()+DependenceUtil.getUniqueId(this.getVersion()));
	}
	
	public DeviceMode getDeviceMode(){
		return DeviceUtil.getDeviceMode(this);
	}
	
	public Collection<DeviceMode> getDeviceModes(){
		return DeviceUtil.getDeviceModes(this);
	}
	
	@Override
	public String getActiveDeviceMode() {
		DeviceMode dm = getDeviceMode();
		
		return dm!=null?dm.getID():null;
	}
	
	@Override
	public byte[] getConfiguregMacAddress(){
		return macAddress;
	}
	
	@Override
	public FirmwareInfo getStaticFirmware() {
		return this.staticfw;
	}
	
	/**
	 * A device already in communication error fails with code 4 without trying to connect.
	 * Otherwise it connects only when not connected, and an IOException becomes code 17.
	 */
	protected void makeSureIsConnected() throws DeviceException{
		
		if(DeviceUtil.isInCommError(this)){
			throw new DeviceException(4);
		}
		
		if(isConnected() == false) {
			try {
				connect();
			} catch (IOException e) {
				throw new DeviceException(17,e);
			}
		}
	}
	
	@Override
	public Collection<Sensor> getSupportedSensors() {
		return new HashSet<Sensor>();
	}
	
	public MCU getMCU(){
		return mcu;
	}
	
	public ExternMCU getExternMCU(String id){
		return externMCUs.get(id);
	}
	
	/**
	 * MCUParam and ReaderParam go to the MCU or reader and give null when that component is
	 * absent. DeviceParam reads the local map, where an unset parameter gives null. Any other
	 * parameter logs a warning and gives null.
	 */
	public Object getParameter(final Param param) throws ParamException {
		if(param instanceof MCUParam){
			return mcu!=null?mcu.getParameter((MCUParam)param):null;
		}else if(param instanceof ReaderParam){
			return reader!=null?reader.getParameter((ReaderParam)param):null;
		}else if(param instanceof DeviceParam){
			return parameters.get(param);
		}
		
		warn("Invalid parameter: "+param);
		
		return null;
	}
	
	/**
	 * DeviceParam values are unboxed from the local map, so the stored object must be an Integer.
	 * Parameters of other types throw ParamException instead of returning null.
	 */
	public int getIntParameter(Param param) throws ParamException {
		if(param instanceof MCUParam){
			return mcu!=null?mcu.getIntParameter((MCUParam)param):(Integer)null;
		}else if(param instanceof ReaderParam){
			return reader!=null?reader.getIntParameter((ReaderParam)param):(Integer)null;
		}else if(param instanceof DeviceParam){
			return (Integer)parameters.get(param);
		}
		throw new ParamException("Invalid parameter: "+param);
	}
	
	public long getLongParameter(Param param) throws ParamException {
		if(param instanceof MCUParam){
			return mcu!=null?mcu.getLongParameter((MCUParam)param):(Long)null;
		}else if(param instanceof ReaderParam){
			return reader!=null?reader.getLongParameter((ReaderParam)param):(Long)null;
		}else if(param instanceof DeviceParam){
			return ((Long)parameters.get(param)).longValue();
		}
		throw new ParamException("Invalid parameter: "+param);
	}

	@Override
	public void setParameter(Param param, Object value) throws ParamException {
		setParameter(param, value, false);
	}
	
	public void setParameter(Param param, int value) throws ParamException {
		setParameter(param, Integer.valueOf(value), false);
	}
	
	public void setParameter(Param param, long value) throws ParamException {
		setParameter(param, Long.valueOf(value), false);
	}
	
	/**
	 * The IfNotExists variants leave an existing value in place. For device parameters, a key
	 * stored with a null value still counts as existing.
	 */
	public void setParameterIfNotExists(Param param, Object value) throws ParamException {
		setParameter(param, value, false, true);
	}
	
	public void setParameterIfNotExists(Param param, int value) throws ParamException {
		setParameter(param, Integer.valueOf(value), false, true);
	}
	
	public void setParameterIfNotExists(Param param, long value) throws ParamException {
		setParameter(param, Long.valueOf(value), false, true);
	}
	
	/**
	 * Privileged writes skip the read-only checks for device parameters. Reader parameters get a
	 * privileged write only when the reader implements ParamHandlerSetter. This form also keeps an
	 * existing value.
	 */
	public void setParameterPrivileged(Param param, Object value) throws ParamException {
		setParameter(param, value, true, true);
	}
	
	public void setParameterPrivileged(Param param, Object value, boolean ifNotExists) throws ParamException {
		setParameter(param, value, true, ifNotExists);
	}
	
	protected void setParameter(Param param, Object value, boolean privileged) throws ParamException {
		setParameter(param, value, privileged, false);
	}
	
	/**
	 * MCU and reader parameters are handed on and return at once, so no range check or change
	 * notice runs here for them. Device parameters are checked for read-only status, converted
	 * when their class differs (the string "3" for an Integer parameter becomes 3), range-checked
	 * and stored. The change notice runs last, so a ParamException it throws reaches the caller
	 * with the new value already stored.
	 */
	protected void setParameter(Param param, Object value, boolean privileged, boolean ifNotExists) throws ParamException {
		if(value==null){
			if(log.isDebugEnabled()){
				warn("trying to set a null value for param: "+param.toString());
			}
		}
		
		if(param instanceof MCUParam){
			if(mcu != null){
				if(ifNotExists){
					mcu.setParameterIfNotExists((MCUParam)param, value);
				}else{
					mcu.setParameter((MCUParam)param, value);
				}
			}
			return;
		}else if(param instanceof ReaderParam){
			if(reader!=null){
				if(privileged && reader instanceof ParamHandlerSetter){
					((ParamHandlerSetter)reader).setParameterPrivileged(param, value, ifNotExists);
				}else{
					if(ifNotExists){
						reader.setParameterIfNotExists((ReaderParam)param, value);
					}else{
						reader.setParameter((ReaderParam)param, value);
					}
				}
			}
			
			return;
		}else if(!(param instanceof DeviceParam)){
			warn("Invalid parameter type: "+param);
		}
		
		if(!privileged && Constants.TRUE_FALSE_MAYBE.TRUE.equals(param.getReadOnlyParameter())){
			throw new RuntimeException("PARAM_IS_READ_ONLY: " + param);
		}
		// For MAYBE parameters, ParamUtil.isWriteable decides from the current parameter values
		// whether a write is allowed now.
		if(!privileged && Constants.TRUE_FALSE_MAYBE.MAYBE.equals(param.getReadOnlyParameter())){
			if(!ParamUtil.isWriteable(param, parameters)){
				throw new RuntimeException("PARAM_IS_READ_ONLY: " + param);
			}
		}
		
		DeviceParam dp = (DeviceParam) param;
		if(!privileged && Constants.TRUE_FALSE_MAYBE.TRUE.equals(dp.getReadOnlyParameter())){
			throw new RuntimeException("PARAM_IS_READ_ONLY: " + dp);
		}
		if(ifNotExists && parameters.containsKey(dp)){
			return;
		}
		Object obj = value;
		if(obj != null && !value.getClass().equals(dp.getClazz())){
			try{
				obj = ObjectHelper.figureOutObject(dp.getClazz(), value);
			} catch (Exception e) {
				warn("trying to set a value type: " + (value.getClass().getName()) +" for param: "+param.toString()+
						". param type should be: " + dp.getClazz().getName() );
				
				error("Error figuring out value["+(value.getClass().getName())+"] for: " + value, e);
				throw new ParamException(e);
			}
			
			// A conversion that gives no object is also refused, so a device parameter never
			// stores a value of the wrong class.
			if(obj == null){
				warn("trying to set a value type: " + (value.getClass().getName()) +" for param: "+dp.toString()+
						". param type should be: " + dp.getClazz().getName());
				throw new ParamException("CANNOT_FIGURE_OUT_PARAM_VALUE_FROM: " + value); 
			}
		}
		ParamUtil.validateParam(param, obj, paramRanges.get(param));
		
		parameters.put(dp,  obj);
		
		notifyParamChange(dp);
	}
	
	protected void notifyParamChange(DeviceParam param) throws ParamException { 
		if(log.isDebugEnabled()){
			debug("notified param change: " + param);
		}
		if(DeviceParam.DEVICE_RUNTIME_AUTOSTART.equals(param)){
			Object obj = null;
			try {
				obj = getParameter(param);
				DeviceRuntime runtime = DeviceManager.getGlobal().getDeviceRuntime().
												getRuntimeForDevice(this);
				if(runtime != null){
					ControllerMode cm = runtime.getControllerMode();
					if(cm != null && cm instanceof ControllerModeSetter){
						((ControllerModeSetter)cm).setStartOnBoot(ObjectHelper.figureOutBoolean(obj, false));
					}
				}
				
			} catch(ParamException e){
				log.error("Device["+getID()+"] Error fetching parameter: " + param, e);
			} catch(Exception e){
				log.error("Device["+getID()+"] Error fetching object value from: " + obj, e);
			}
		}else if(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_LINE.equals(param)){
			int obj = 0;
			try {
				if(ObjectHelper.figureOutBoolean(getParameter(DeviceParam.DEVICE_RUNTIME_TRIGGER_GPI_ENABLE), false)){
					obj = (Integer)getParameter(param);
					if(obj <=0 || obj > (Integer)getParameter(MCUParam.MCU_GPI_NUMBER)){
						throw new ParamException("INVALID_GPI_LINE");
					}
				}
			}catch(ParamException e){
				throw e;
			}catch(Exception e){
				log.error("Device["+getID()+"] Error fetching object value from: " + obj, e);
			}
		}
	}
	
	protected void addParamRange(ReaderParam param, ParamRange range){
		paramRanges.put(param, range);
	}
	
	@Override
	public Object executeOp(Op op) throws DeviceException {
		return executeOp(op, null);
	}
	
	@Override
	public Object executeOp(Op op, Map<? extends Param,Object> params) throws DeviceException {
		if(op instanceof RFIDOp){
			RFIDOp rop = (RFIDOp) op;
			try{
				TagFilter filter = null;
				if(params!=null){
					filter = (TagFilter) params.get(ReaderParam.GEN2_FILTER);
				}
				Object ret = reader.executeOp(rop, filter);
				if(rop instanceof CommissionTagOp){
					String oldEPC = params != null ? (String) params.get(ReaderParam.TAG_OP_OLD_EPC) : null;
					if(ObjectHelper.isNotVoid(oldEPC)){
						CommissionTagOp commissionOp = (CommissionTagOp)rop;
					}
				}
				return ret;
			}catch(RFIDReaderException e){
				throw new DeviceException(25,e);
			}
		}else if(op instanceof GPIOOp){
			GPIOOp rop = (GPIOOp) op;
			try{
				Device hostDev = null;
				if(!ObjectHelper.isVoid(hostDeviceId) && !getID().equals(hostDeviceId)){
					hostDev = DeviceUtil.getDeviceByID(hostDeviceId);
					if(hostDev == null){
						log.warn("Defined Host device cannot be found: "+hostDeviceId);
					}
				}
				
				if(hostDev!=null){
					return hostDev.executeOp(rop, params);
				}else{
					return getMCU().executeOp(rop, params);
				}
				
			}catch(MCUException e){
				throw new DeviceException(32,e);
			}
		}
		log.warn("Unsupported operation: " + op);
		return null;
	}
	
	@Override
	public GenericVersion getConfigVersion() {
		return ApplicationUtil.findApplication().getVersion();
	}

	@Override
	public Device copy() throws Exception{
		DeviceSupport copy = (DeviceSupport) Class.forName(getClassName()).newInstance();
		copy.id = id;
		
		byte [] array = id.getBytes();
		copy.deviceId = new DefaultDeviceID(array, 0, array.length);
		
		copy.ip= ip;
		copy.connected = connected;
		copy.started = started;
		copy.disabled = disabled;
		copy.ignoreCommModule = ignoreCommModule;
		copy.configMode = configMode;
		
		copy.debug = debug;
		copy.hasOneReader = hasOneReader;
		copy.macAddress = macAddress;
		copy.useInternalReadModes = useInternalReadModes;
		
		copy.networkDevice = networkDevice;
		copy.readerNetworkDevice = readerNetworkDevice;
		
		copy.readModes = new LinkedHashMap<RFIDOperationMode,RFIDReadMode>();
		for(Map.Entry<RFIDOperationMode,RFIDReadMode> entry:readModes.entrySet()){
			copy.readModes.put(entry.getKey(), entry.getValue().copy());
		}
		
		copy.reader = reader;
		
		copy.antennas = new ArrayList<Antenna>();
		for(Antenna a:antennas){
			copy.antennas.add((Antenna) a.clone());
		}
		
		readersLock = new Object();
		copy.validator = validator;
		copy.calibrators = new HashMap<String, DeviceCalibrator>();
		for(Map.Entry<String, DeviceCalibrator> entry:calibrators.entrySet()){
			copy.calibrators.put(entry.getKey(), entry.getValue());
		}
		
		copy.spec = spec;
		copy.staticfw = staticfw;
		copy.trigger = trigger;
		copy.mcu = mcu;
		
		copy.listeners = listeners;
		
		copy.rfidSemaphore = new Semaphore(1);
		
		copy.operations =  new HashMap<String,List<Method>>();
		for(Map.Entry<String,List<Method>> entry:getSupportedOperations().entrySet()){
			copy.operations.put(entry.getKey(), entry.getValue());
		}
		
		// The copy's active mode is a separate copy, not one of the instances in its readModes.
		copy.activeMode = activeMode.copy();
		
		if(location!=null){
			copy.location = new Location(location.getX(), location.getY(), location.getZ());
		}
		
		return copy;
	}

	@Override
	public void loadComplete() { 
		
		if(ObjectHelper.isVoid(id)){
			throw new RuntimeException("Device ID not found in device definition!!");  
		}
		try {
			setParameter(DeviceParam.DEVICE_INSTANCE_SERIAL, DeviceManager.getGlobal().getSerialMgm().getSerial(this),
					true);
		} catch (ParamException e) {
			log.error("Error setting serial: "+e.getMessage(),e);
		}catch (DeviceException e) {
			log.error("Error setting serial: "+e.getMessage(),e);
		}
		
	}
	
	public Semaphore getRFIDSemaphore(){
		return rfidSemaphore;
	}

	@Override
	public Location getLocation() {
		return location;
	}
	
	public Object[] getParameterOptions(Param param){
		return null;
	}

	@Override
	public String getID() {
		return id;
	}
	
	@Override
	public DeviceID getDeviceID() {
		return deviceId;
	}
	
	@Override
	public void notifyDeviceListeners(DeviceEvent event){
		synchronized(listeners){
			for(DeviceListener listener:listeners){
				listener.notify(event);
			}
		}
	}
	
	public void notifyDeviceListeners(Device device){
		synchronized(listeners){
			for(DeviceListener listener:listeners){
				listener.notifyDeviceChange(device);
			}
		}
	}

	@Override
	public boolean hasStaticConf(Class confClass) {
		if(confClass.isAssignableFrom(RFIDReadMode.class)){
			return staticConf.readMode != null;
		}else if(confClass.isAssignableFrom(ReadTrigger.class)){
			return staticConf.trigger != null;
		}else if(confClass.isAssignableFrom(DeviceSpec.class)){
			return staticConf.spec != null;
		}
		return false;
	}
	
	public Object getStaticConf(Class confClass) {
		if(confClass.isAssignableFrom(RFIDReadMode.class)){
			return staticConf.readMode;
		}else if(confClass.isAssignableFrom(ReadTrigger.class)){
			return staticConf.trigger;
		}else if(confClass.isAssignableFrom(DeviceSpec.class)){
			return staticConf.spec;
		}
		return null;
	}

	@Override
	public void setReader(RFIDReader reader) {
		this.reader = reader;
		
	}

	public String getPreferedEncoding() {
		return preferedEncoding;
	}

	@Override
	public TagEncoding getDeviceEncoding() {
		return deviceEncoding;
	}
	
	protected boolean areTagHandlers(){
		return tagHandlers.size()!=0;
	}
	
	/**
	 * Returns the handler of the first key whose patterns RegexpUtil reports as matching the EPC,
	 * or null when none match.
	 */
	protected TagHandler getTagHandler(String epc){
		for(List<Pattern> patterns:tagHandlers.keySet()){
			if(RegexpUtil.matches(epc, patterns)){
				return tagHandlers.get(patterns);
			}
		}
		
		return null;
	}
	
	@Override
	public String getSerial() {
		try {
			return (String) getParameter(DeviceParam.DEVICE_INSTANCE_SERIAL);
		} catch (ParamException e) {
			throw new RuntimeException("Error retrieving serial: "+e.getMessage(),e);
		}
	}
	
	protected Semaphore getRFSemaphore(){
		return rfidSemaphore;
	}
	
	@Override
	public void notifyReadTrigger(List<ReadTrigger.ReadTriggerEvent> events){
		for(ReadTrigger.ReadTriggerEvent event:events){
			if(event instanceof ReadTriggerEventGPI){
				ReadTriggerEventGPI e = (ReadTriggerEventGPI)event;
				ReadTrigger trigger = e.getTrigger();
				if(trigger.startReading(event)){
					executeSignalOp(startOp, true);
				}else{
					executeSignalOp(startOp, false);
				}
			}
		}
	}

	@Override
	public void notifyReadTriggerError(ReadTrigger.ReadTriggerEvent event) {
		
	}

	@Override
	public void markIsRunning() {
		this.connected = true;
		this.started = true;
	}
	
}
