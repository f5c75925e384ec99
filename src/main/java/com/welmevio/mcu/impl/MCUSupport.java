/*
 * Base for MCU implementations. onInit reads the configuration, builds the buzzer, speaker, sensor
 * and GPIO features, and loads typed MCU parameters. Eagerly built features wait in
 * nonInitializedFeatures until setDevice initializes them through the subclass hook initFeature.
 * With lazyLoading, numbered definitions wait in proxiedFeatures until the first getFeature or
 * getFeatures call. GPIO features are also created on demand from configured class names and
 * cached per line. Every setParameter overload ends in one five-argument method that checks type,
 * read-only state and range before storing the value and calling notifyParamChange, and IO
 * callbacks from the GPIO manager become queued platform events.
 */
package com.welmevio.mcu.impl;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.ParamRange;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.ADCHandler;
import com.welmevio.os.io.GPIOHandler;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.os.io.IOADCEvent;
import com.welmevio.os.io.IOEvent;
import com.welmevio.os.io.IOGPIEvent;
import com.welmevio.os.io.IOListener;
import com.welmevio.os.io.IOMultiADCEvent;
import com.welmevio.os.io.LinuxBasedGPIOManagement;
import com.welmevio.os.io.Sensor;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.MultiSensorEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.FeatureNotSupported;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPIOFeature;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.GPOKeepAliveFeature;
import com.welmevio.spec.mcu.GPOLineSetter;
import com.welmevio.spec.mcu.GPOMultiFeature;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.mcu.SensorFeature;
import com.welmevio.spec.mcu.SpeakerFeature;
import com.welmevio.spec.mcu.Watchdog;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.power.ACPI;
import com.welmevio.spec.power.ACPISetter;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.Constants;
import com.welmevio.util.EventUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.RFIDObjectHelper;
import com.welmevio.util.SensorUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Superclass of the MCU Implementation classes. It provides handling of
 * features, parameters, notification of events and proxied class loading.
 * 
 */
public abstract class MCUSupport extends InitializableBase implements MCU, IOListener {

	protected static ClassLog log = ClassLogFactory.getLog("[MCU]");
	
	/**
	 * Current parameter values, keyed by param. Within this class they are written only by the
	 * five-argument setParameter, which stores values already converted to the param's declared
	 * class.
	 */
	protected Map<Param, Object> parameters = new HashMap<Param, Object>();
	/**
	 * Optional range for each param. A param with no entry passes null to ParamUtil.validateParam.
	 */
	protected Map<Param, ParamRange> paramRanges = new HashMap<Param, ParamRange>();
	protected Map<MCUParam, Object> mcuParams = new HashMap<MCUParam, Object>();
	protected Device device;
	protected GPIOManagement gpio;
	protected ACPI acpi;
	/**
	 * Inclusive GPO and GPI line bounds, 1 to 8 by default. getFeature returns null for GPO or GPI
	 * numbers outside them.
	 */
	protected int minGPONo;
	protected int maxGPONo;
	protected int minGPINo;
	protected int maxGPINo;
	
	/**
	 * Features built during onInit but not yet initialized, keyed by feature class and then by
	 * number. setDevice passes each one to addFeature and then empties this map.
	 */
	protected Map<Class, Map<Integer, MCUFeature>> nonInitializedFeatures = new LinkedHashMap<Class, Map<Integer, MCUFeature>>();
	/**
	 * Initialized features, keyed by feature class and then by number. getFeature looks up
	 * non-GPIO features here.
	 */
	protected Map<Class, Map<Integer, MCUFeature>> features = new LinkedHashMap<Class, Map<Integer, MCUFeature>>();
	/**
	 * Flat view used by getFeatures and toXMap. addFeature keys it as "SimpleName-number", so
	 * sensor feature 2 of class SensorFeature is stored as "SensorFeature-2".
	 */
	protected Map<String, MCUFeature> featuresMap = new LinkedHashMap<String, MCUFeature>();
	/**
	 * Per-line caches for GPIO features built on demand by getFeatureProxied. Each map is also the
	 * lock for its own lookup-and-create step.
	 */
	protected Map<Integer, GPOFeature> gpos = new LinkedHashMap<Integer, GPOFeature>();
	protected Map<Integer, GPIFeature> gpis = new LinkedHashMap<Integer, GPIFeature>();
	protected Map<Integer, GPOKeepAliveFeature> gposKeepAlive = new LinkedHashMap<Integer, GPOKeepAliveFeature>();
	protected GPOMultiFeature gpoMultiFeature = null;
	private AtomicBoolean featuresReady = new AtomicBoolean(false);
	private boolean featuresLoadError = false;
	
	private String id;
	protected boolean debug;
	protected String gpoFeatureClass;
	protected String gpiFeatureClass;
	protected String gpoKeepAliveFeatureClass;
	protected String gpoKeepAliveFeatureImplClass;
	protected String gpoFeatureImplClass;
	protected String gpiFeatureImplClass;
	protected String gpoMultiFeatureImplClass;
	protected String gpoMultiFeatureClass;
	protected String desc;
	
	private boolean emulateMessages;
	/**
	 * Starts one day (86400000 ms) in the past, so the first ADC batch passes the period check in
	 * notifyADC.
	 */
	private long lastSensorSent = System.currentTimeMillis() - 86400000;
	protected boolean rebootAllowed;

	/**
	 * Raw configuration maps for features deferred by lazyLoading, keyed by feature interface and
	 * then by number. An entry is removed once loadProxied or loadAllProxied has tried to build
	 * it.
	 */
	private Map<Class<? extends MCUFeature>, Map<Integer, Map>> proxiedFeatures = new HashMap<Class<? extends MCUFeature>, Map<Integer, Map>>();
	private boolean lazyLoading;
	protected MCU slave;
	private Watchdog watchdog;
	
	
	@Override
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		slave = (MCU) ch.getObject("slave");
		acpi = (ACPI)ch.getObject("ACPI");
		// Gives the ACPI object a back-reference to this MCU when it accepts one.
		if (acpi instanceof ACPISetter){
			((ACPISetter) acpi).setMCU(this);
		}
		String gpioType = ch.getString("gpioType");
		// init and shutdown skip all GPIO work when this is null.
		gpio = OSManager.getGlobal().getGPIOManagement(gpioType);
		minGPONo = ch.getInt("minGPONo", 1);
		maxGPONo = ch.getInt("maxGPONo", 8);
		minGPINo = ch.getInt("minGPINo", 1);
		maxGPINo = ch.getInt("maxGPINo", 8);
		id = ch.getString("id");
		gpoFeatureImplClass = ch.getString("gpoFeatureImplClass");
		gpiFeatureImplClass = ch.getString("gpiFeatureImplClass");
		gpoFeatureClass = ch.getString("gpoFeatureClass");
		gpiFeatureClass = ch.getString("gpiFeatureClass");
		gpoKeepAliveFeatureImplClass = ch.getString("gpoKeepAliveFeatureImplClass");
		gpoKeepAliveFeatureClass = ch.getString("gpoKeepAliveFeatureClass");
		gpoMultiFeatureImplClass = ch.getString("gpoMultiFeatureImplClass");
		gpoMultiFeatureClass = ch.getString("gpoMultiFeatureClass");
		debug = ch.getBoolean("debug", false);
		lazyLoading = ch.getBoolean("lazyLoading", false);
		List<Map> l = ch.getList("buzzers", "buzzer");
		if (l != null){
			for (Map m : l){
				// With lazyLoading, a definition that carries a "number" is stored unbuilt, and
				// loadProxied instantiates it on the first lookup. Otherwise the feature is built
				// now and queued until setDevice. The number is parsed from a String, so a
				// non-numeric value throws NumberFormatException here.
				if (lazyLoading && m.containsKey("number")){
					addProxied(BuzzerFeature.class, Integer.parseInt((String) m.get("number")), m);
				}else{
					MCUFeatureSupport buzzer = (MCUFeatureSupport) ClassFactoryManager.getGlobal().getInstance(m);
					buzzer.setMCU(this);
					addNonInitializedFeature((MCUFeature) buzzer, buzzer.getFeatureNumber());
				}
			}
		}
		
		l = ch.getList("speakers", "speaker");
		if (l != null){
			for (Map m : l){
				if (lazyLoading && m.containsKey("number")){
					addProxied(SpeakerFeature.class, Integer.parseInt((String) m.get("number")), m);
				}else{
					MCUFeatureSupport speaker = (MCUFeatureSupport) ClassFactoryManager.getGlobal().getInstance(m);
					speaker.setMCU(this);
					addNonInitializedFeature((MCUFeature) speaker, speaker.getFeatureNumber());
				}
			}
		}
		
		l = ch.getList("sensors", "sensor");
		if (l != null){
			for (Map m : l){
				if (lazyLoading && m.containsKey("number")){
					addProxied(SensorFeature.class, Integer.parseInt((String) m.get("number")), m);
				}else{
					MCUFeatureSupport feature = (MCUFeatureSupport) ClassFactoryManager.getGlobal().getInstance(m);
					feature.setMCU(this);
					addNonInitializedFeature((MCUFeature) feature, feature.getFeatureNumber());
				}
			}
		}
		// GPO features are built here only when lazyLoading is set, one per line from minGPONo to
		// maxGPONo, which is eight for the defaults 1 to 8. They are queued, so setDevice moves
		// them into features and featuresMap. Lines missing there are still created on demand by
		// getFeature.
		for (int i = minGPONo ; i <= maxGPONo ; i++){
			if (lazyLoading){
				MCUFeature f = getGPIOFeature(i, gpoFeatureImplClass);
				if (f != null){
					addNonInitializedFeature(f, i);
				}
			}
		}
		// Same as the GPO loop, for GPI lines, using gpiFeatureImplClass.
		for (int i = minGPINo ; i <= maxGPINo ; i++){
			if (lazyLoading){
				MCUFeature f = getGPIOFeature(i, gpiFeatureImplClass);
				if (f != null){
					addNonInitializedFeature(f, i);
				}
			}
		}
		try{
			// Any exception that readMCUParams lets through, such as a failed conversion or a
			// failed retry with the allowed value, aborts onInit as a RuntimeException.
			readMCUParams(ch.getMap("params"));
		}catch (Exception e){
			throw new RuntimeException(e);
		}
		emulateMessages = ch.getBoolean("emulateMessages", false);
		// When set, fake GPI and sensor messages are generated every 8000 ms, starting 10000 ms
		// after scheduling.
		if (emulateMessages){
			SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
			service.scheduleTaskAtFixedRate(new SchedulerServiceCallback() {
				
				public String getName() {
					return "Thread["+getClass().getName()+"]";
				}
				
				public boolean callback() {
					emulateMessages();
					return true;
				}
			}, 10000, 8000, TimeUnit.MILLISECONDS);
		}
		
		rebootAllowed = ch.getBoolean("rebootAllowed", false);
		try{
			// The operational-line params are forced to 1 with privileged set, so read-only checks
			// are skipped. notifyParamChange still runs for each one, so the subclass must handle
			// being called during onInit.
			setParameter(MCUParam.MCU_GPO_OP_LINE, 1, true);
			setParameter(MCUParam.MCU_BUZZER_OP_LINE, 1, true);
			setParameter(MCUParam.MCU_SPEAKER_OP_LINE, 1, true);
			setParameter(MCUParam.MCU_SENSOR_OP_LINE, 1, true);
		}catch(ParamException e){
			throw new RuntimeException(e);
		}
		watchdog = (Watchdog) ch.getObject("watchdog");
	}
	
	/**
	 * Registers a deferred feature definition. A later definition with the same class and number
	 * replaces the earlier one.
	 */
	private void addProxied(Class<? extends MCUFeature> clazz, int number, Map m) {
		Map<Integer, Map> map = proxiedFeatures.get(clazz);
		if (map == null){
			map = new HashMap<Integer, Map>();
			proxiedFeatures.put(clazz, map);
		}
		map.put(number, m);
	}

	public String getID(){
		return id;
	}
	
	public Device getDevice(){
		return device;
	}
	/**
	 * Initializes a feature through the subclass and records it in features and featuresMap,
	 * replacing any entry with the same class and number. If initFeature throws
	 * FeatureNotSupported, the feature is only logged at debug level and dropped. Callers must
	 * therefore check features to learn whether it was added, as loadProxied does.
	 */
	protected void addFeature(MCUFeature feature, int number){
		try{
			initFeature(feature);
			Map<Integer, MCUFeature> m = features.get(feature.getFeatureClass());
			if (m == null){
				m = new HashMap<Integer, MCUFeature>();
				features.put(feature.getFeatureClass(), m);
			}
			m.put(number, feature);
			featuresMap.put(feature.getFeatureClass().getSimpleName()+"-"+feature.getFeatureNumber(), feature);
		}catch (FeatureNotSupported e){
			if (log.isDebugEnabled()){
				log.debug("Feature not supported: "+feature+". Ignoring it.");
			}
		}
	}
	/**
	 * Queues a feature without initializing it. A duplicate class and number overwrites the
	 * earlier entry.
	 */
	protected void addNonInitializedFeature(MCUFeature feature, int number){
		Map<Integer, MCUFeature> m = nonInitializedFeatures.get(feature.getFeatureClass());
		if (m == null){
			m = new HashMap<Integer, MCUFeature>();
			nonInitializedFeatures.put(feature.getFeatureClass(), m);
		}
		m.put(number, feature);
	}
	
	/**
	 * device is assigned first so that initFeature, called through addFeature, can use it. Queued
	 * features are initialized class by class in insertion order. The queue is then cleared, so a
	 * second call does not add them again.
	 */
	public synchronized void setDevice(Device d){
		device = d;
		for (Map<Integer, MCUFeature> m : nonInitializedFeatures.values()){
			for (Integer number : m.keySet()){
				MCUFeature feature = m.get(number);
				addFeature(feature, number);
			}
		}
		//configure devicesetters if needed.
		if (device != null && getNetworkDevice() != null){
			if (device instanceof DeviceSetter){
				((DeviceSetter) device).setNetworkDevice(getNetworkDevice());
			}
		}
		nonInitializedFeatures.clear();
	}

	public Object getParameter(String paramName) throws ParamException{
		// Resolves the name to an MCUParam constant through EnumUtil before the lookup.
		return getParameter((Param) EnumUtil.getEnumForString(MCUParam.class, paramName));
	}
	
	public Object getParameter(Param param) throws ParamException{
		// Returns null for a param that was never set.
		return parameters.get(param);
	}
	/**
	 * Only for params that are set and stored as Integer: a missing value unboxes null, and any
	 * other stored type fails the cast.
	 */
	public int getIntParameter(Param param) throws ParamException {
		return (Integer)parameters.get(param);
	}
	public long getLongParameter(Param param) throws ParamException {
		return (Long)parameters.get(param);
	}
	/**
	 * Params of enum type offer their constants. Other classes go to the overridable
	 * getParameterOptions(Class), which returns an empty array here. Params that are not MCUParam
	 * get null.
	 */
	public Object[] getParameterOptions(Param param){
		if (!(param instanceof MCUParam)){
			log.warn("getParameterOptions() trying to get an invalid param type: "+param);
			return null;
		}
		Class clazz = param.getClazz();
		if (clazz.isEnum()){
			return clazz.getEnumConstants();
		}else{
			return getParameterOptions(clazz);
		}
	}
	/**
	 * Public writes are never privileged, so read-only checks always apply to them.
	 */
	public void setParameter(Param param, Object value ) throws ParamException{
		setParameter(param, value, false);
	}
	
	protected void setParameter(Param param, Object value, boolean privileged ) throws ParamException{
		setParameter(param, value, privileged, true);
	}
	
	public void setParameter(Param param, int value) throws ParamException {
		setParameter(param, new Integer(value), false);
	}
	
	public void setParameter(Param param, long value) throws ParamException {
		setParameter(param, new Long(value), false);
	}
	

	/**
	 * This method sets a parameter if it is not already set.
	 * @param param
	 * @param value
	 * @throws ParamException
	 */
	public void setParameterIfNotExists(Param param, Object value ) throws ParamException{
		setParameter(param, value, false, true, true);
	}

	/**
	 * This method sets a parameter if it is not already set.
	 * @param param
	 * @param value
	 * @throws ParamException
	 */
	public void setParameterIfNotExists(Param param, int value ) throws ParamException{
		setParameter(param, new Integer(value), false, true, true);
	}
	
	/**
	 * This method sets a parameter if it is not already set.
	 * @param param
	 * @param value
	 * @throws ParamException
	 */
	public void setParameterIfNotExists(Param param, long value ) throws ParamException{
		setParameter(param, new Long(value), false, true, true);
	}
	
	/**
	 * Sets an MCU parameter.
	 * @param param
	 * @param value
	 * @param privileged - if read-only checks are skipped.
	 * @param process - if the param change is notified.
	 * @throws ParamException
	 */
	protected void setParameter(Param param, Object value, boolean privileged, boolean process ) throws ParamException{
		setParameter(param, value, privileged, process, false);
	}
	/**
	 * The order of the steps matters. The subclass validateParam and the read-only checks run
	 * before the ifNotExists test, so a read-only param throws even when it already holds a value.
	 * Conversion to the param's class then happens before ParamUtil range validation and storage.
	 */
	protected void setParameter(Param param, Object value, boolean privileged, boolean process, boolean ifNotExists ) throws ParamException{
		if (param == null)
			throw new IllegalArgumentException();
		
		if (! (param instanceof MCUParam ))
			throw new ParamException("INVALID_PARAM_TYPE");

		validateParam((MCUParam) param, value);
		
		// TRUE means always read-only. MAYBE defers to ParamUtil.isWriteable against the current
		// values, so whether a param is writable can depend on other params.
		if ( !privileged && Constants.TRUE_FALSE_MAYBE.TRUE.equals(param.getReadOnlyParameter())){
			throw new ParamException("PARAM_IS_READ_ONLY: "+ param);
		}
		
		if (!privileged &&  Constants.TRUE_FALSE_MAYBE.MAYBE.equals(param.getReadOnlyParameter()) && !ParamUtil.isWriteable(param, parameters)){
			throw new ParamException("PARAM_IS_READ_ONLY: "+ param);
		}
		
		// For the IfNotExists variants, an existing key, even one holding null, keeps the stored
		// value and skips notification.
		if (ifNotExists && parameters.containsKey(param)){
			return;
		}
		
		Object obj = value;
		// A value of a different class, such as a String for a Long param, goes to
		// ObjectHelper.figureOutObject. A conversion error or a null result becomes a
		// ParamException. A null value skips conversion and is validated and stored as null.
		if ( obj != null && !value.getClass().equals(param.getClazz()) ){
			try{
				obj = ObjectHelper.figureOutObject(param.getClazz(), value);
			}catch (Exception e){
				log.warn("setParameter() trying to set a value type: "+value.getClass().getName()+" for param: "+param.toString()+". param type should be: "+param.getClazz().getName());
				log.error("Error figuring out value["+value.getClass().getName()+"] for: "+value, e);
				throw new ParamException(e.getMessage(), e);
			}
			
			if (obj == null){
				log.warn("setParameter() trying to set a value type: "+value.getClass().getName()+" for param: "+param.toString()+". param type should be: "+param.getClazz().getName());
				throw new ParamException("CANNOT_FIGURE_OUT_PARAM_VALUE_FROM: " + value);
			}
		
		}

		ParamUtil.validateParam(param, obj, paramRanges.get(param));
		
		parameters.put(param, obj);
		
		// notifyParamChange runs only when process is set. It runs after the value is stored, so
		// getParameter already returns the new value.
		if (process){
			notifyParamChange((MCUParam) param, obj);
		}
	}
	
	/**
	 * Called after every processed write, including the privileged ones from onInit. A
	 * ParamException thrown here reaches the caller after the value has already been stored.
	 */
	protected abstract void notifyParamChange(MCUParam param, Object value) throws ParamException;

	
	protected void addParamRange(Param param, ParamRange range){
		paramRanges.put(param, range);
	}
	
	/**
	 * Must throw FeatureNotSupported for features this MCU cannot back, and addFeature or
	 * getFeature then discard the feature. It is called again on every getFeature lookup of a
	 * feature held in features.
	 */
	protected abstract void initFeature(MCUFeature feature) throws FeatureNotSupported;
	
	/**
	 * Runs on the raw, unconverted value, before the read-only and range checks.
	 */
	protected abstract void validateParam(MCUParam param, Object value) throws ParamException;

	protected Object[] getParameterOptions(Class clazz) {
		return new Object[0];
	}
	
	
	/**
	 * A failed gpio.init sends a SYSTEM_HW_GPIO_ERROR event but does not change the result, and
	 * this MCU is registered as listener either way. Only an ACPI init failure makes init return
	 * false.
	 */
	public synchronized boolean init(){
		boolean ok = true;
		if (log.isDebugEnabled()) {
			log.debug("MCU["+getID()+"] initializing...");
		}
		if (gpio != null){
			if (! gpio.init() ){
				ActuatorEvent eb = (ActuatorEvent) AdvanNetEventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_HW_GPIO_ERROR);
				AdvanNetEventUtil.sendEvent(eb, EventUtil.RUNTIME_ASYNCH);
			}
			gpio.registerListener(this);
		}
		
		if (acpi != null && !acpi.init()){
			ok = false;
		}
		return ok;
	}
	
	public synchronized void shutdown(){
		if (log.isDebugEnabled()) {
			log.debug("MCU["+getID()+"] shutting down...");
		}
		if (gpio != null){
			// gpio.shutdown is skipped for LinuxBasedGPIOManagement instances.
			if (!(gpio instanceof LinuxBasedGPIOManagement)){
				gpio.shutdown();
			}
		}
	}
	
	public GPIOManagement getGPIOManagement(){
		return gpio;
	}

	public MCUFeature getFeature(Class clazz, int number) {
		// Every lookup goes through the proxy-aware path, so deferred definitions are built on
		// first use.
		return getFeatureProxied(clazz, number);
	}

	private MCUFeature getFeatureProxied(Class clazz, int number) {
		// Classes are matched by fully qualified name. GPO, GPO multi, GPI and keep-alive features
		// each have their own path, and all other classes use features and the deferred
		// definitions.
		if (clazz.getName().equals("com.welmevio.spec.mcu.GPOFeature")){
			if (number < minGPONo || number > maxGPONo){
				// Out-of-range numbers are logged through LogUtil.logWithFrequency to limit
				// repeats, and null is returned. With the defaults 1 to 8, number 0 or 9 returns
				// null.
				LogUtil.logWithFrequency(getClass().getName(), 200, log, "Invalid GPO feature: "+number, 3);
				return null;
			}
			synchronized(gpos){
				GPOFeature f  = gpos.get(number);

				// The lookup tries the per-line cache first, then featuresMap (filled by
				// setDevice), then a fresh instance from gpoFeatureImplClass. A fresh instance is
				// cached only when initFeature accepts it, so a rejected line is rebuilt on each
				// lookup.
				if (f == null){
					f  = (GPOFeature)featuresMap.get(clazz.getSimpleName()+"-"+number);
				}
				
				if (f == null){
					f = (GPOFeature) getGPIOFeature(number, gpoFeatureImplClass);
					if (f != null){
						try{
							initFeature(f);
							gpos.put(number, f);
							featuresMap.put(f.getFeatureType().toString()+"-"+number, (MCUFeature) f);
						}catch (FeatureNotSupported e){
							if (log.isDebugEnabled()){
								log.debug("Feature not supported: "+f+". Ignoring it.");
							}
						}
					}
				}
				return f;
			}
		}else if (clazz.getName().equals("com.welmevio.spec.mcu.GPOMultiFeature")){
			// Built on the first request and then reused. If construction fails, the field stays
			// null and the next request tries again.
			if (gpoMultiFeature == null){
				gpoMultiFeature = getGPOMultiFeature(gpoMultiFeatureImplClass);
			}
			return gpoMultiFeature;
		}else if (clazz.getName().equals("com.welmevio.spec.mcu.GPIFeature")){
			// Same range rule as for GPOs, checked against minGPINo and maxGPINo.
			if (number < minGPINo || number > maxGPINo){
				LogUtil.logWithFrequency(getClass().getName(), 200, log, "Invalid GPI feature: "+number, 3);
				return null;
			}
			synchronized(gpis){
				GPIFeature f  = gpis.get(number);
				
				if (f == null){
					f  = (GPIFeature)featuresMap.get(clazz.getSimpleName()+"-"+number);
				}
				
				if (f == null){
					f = (GPIFeature) getGPIOFeature(number, gpiFeatureImplClass);
					if (f != null){
						try{
							initFeature(f);
							gpis.put(number, f);
							featuresMap.put(f.getFeatureType().toString()+"-"+number, (MCUFeature) f);
						}catch (FeatureNotSupported e){
							if (log.isDebugEnabled()){
								log.debug("Feature not supported: "+f+". Ignoring it.");
							}
						}
					}
				}
				return f;
			}
		}else if (clazz.getName().equals("com.welmevio.spec.mcu.GPOKeepAliveFeature")){
			// Keep-alive features have no range check, so any number leads to an instance built
			// from gpoKeepAliveFeatureImplClass.
			synchronized(gposKeepAlive){
				GPOKeepAliveFeature f = gposKeepAlive.get(number);
				
				if (f == null){
					f  = (GPOKeepAliveFeature)featuresMap.get(clazz.getSimpleName()+"-"+number);
				}
				
				
				if (f == null){
					f = getGPOKeepAliveFeature(number);
					if (f != null){
						try{
							initFeature(f);
							gposKeepAlive.put(number, f);
							featuresMap.put(f.getFeatureType().toString()+"-"+number, (MCUFeature) f);
						}catch (FeatureNotSupported e){
							if (log.isDebugEnabled()){
								log.debug("Feature not supported: "+f+". Ignoring it.");
							}
						}
					}
				}
				return f;
			}
		}else{
			// Features already added are checked again with initFeature on every lookup. If the
			// subclass now rejects one, it is removed from features but not from featuresMap, and
			// null is returned.
			Map<Integer, MCUFeature> m = features.get(clazz);
			if (m != null && m.containsKey(number)){
				MCUFeature f = m.get(number);
				try{
					initFeature(f);
				}catch (FeatureNotSupported e){
					if (log.isDebugEnabled()){
						log.debug("Feature not supported: "+f+". Ignoring it.");
					}
					m.remove(number);
					return null;
				}
				return f;
			}
			//always try to load pending features from XML.
			MCUFeature f = loadProxied(clazz, number);
			// loadProxied returns null when no definition exists for this class and number or when
			// the built feature was rejected.
			if (f != null){
				return f;
			}
			log.warn("No features of type: "+clazz.getName()+" for number: "+number);
			return null;
		}
	}
	/**
	 * Builds one deferred feature while holding the proxiedFeatures lock. addFeature swallows
	 * FeatureNotSupported, so success is confirmed by checking that features now holds this exact
	 * instance. The definition is removed either way, so later lookups for a rejected number log a
	 * warning and return null.
	 */
	private MCUFeature loadProxied(Class clazz, int number) {
		synchronized(proxiedFeatures){
			Map<Integer, Map> proxied = proxiedFeatures.get(clazz);
			MCUFeatureSupport f = null;
			if (proxied != null){
				Map definition = proxied.get(number);
				if (definition != null){
					f = (MCUFeatureSupport) ClassFactoryManager.getGlobal().getInstance(definition);
					f.setMCU(this);
					addFeature(f, number);
					Map<Integer, MCUFeature> added = features.get(f.getFeatureClass());
					if (added == null || added.get(number) != f){
						f = null;
					}
				}
				proxied.remove(number);
			}
			return f;
		}
	}
	/**
	 * Builds every remaining deferred definition for callers that need the full feature set.
	 * addFeature silently drops rejected ones, and all definitions are cleared afterwards.
	 */
	private void loadAllProxied(){
		synchronized(proxiedFeatures){
			for (Map<Integer, Map> proxied : proxiedFeatures.values()){
				for (Integer number : proxied.keySet()){
					Map definition = proxied.get(number);
					if (definition != null){
						MCUFeatureSupport f = (MCUFeatureSupport) ClassFactoryManager.getGlobal().getInstance(definition);
						f.setMCU(this);
						addFeature(f, number);
					}
				}
			}
			proxiedFeatures.clear();
		}
	}
	/**
	 * Needs both keep-alive class names. The instance must implement GPOLineSetter and is then
	 * cast to MCUFeatureSupport. Any failure, including a missing class or a failed cast, is
	 * logged and yields null. Unlike getGPIOFeature, the feature number is not set here.
	 */
	private GPOKeepAliveFeature getGPOKeepAliveFeature(int number){
		if (!ObjectHelper.isVoid(gpoKeepAliveFeatureImplClass)){
			try {
				GPOKeepAliveFeature gpo = (GPOKeepAliveFeature) Class.forName(gpoKeepAliveFeatureImplClass).newInstance();
				if (gpo instanceof GPOLineSetter){
					((GPOLineSetter)gpo).setLine(number);
					((MCUFeatureSupport)gpo).setMCU(this);
					((MCUFeatureSupport)gpo).setFeatureClass(Class.forName(gpoKeepAliveFeatureClass));
				}else{
					log.warn("GPO feature does not accept the line to be set.");
					return null;
				}
				return gpo;
			} catch (Exception e) {
				log.warn("Error instantiating gpo feature: "+e.getMessage(), e);
				return null;
			}
		}
		return null;
	}
	/**
	 * Builds a GPO or GPI feature for one line by reflection, and the instance must implement
	 * GPOLineSetter. An MCUFeatureSupport instance also gets the line as its feature number, this
	 * MCU, and the feature class named by gpoFeatureClass or gpiFeatureClass. A blank classname, a
	 * missing class or any reflection error yields null.
	 */
	protected GPIOFeature getGPIOFeature(int number, String classname){
		if (!ObjectHelper.isVoid(classname)){
			try {
				GPIOFeature gpo = (GPIOFeature) Class.forName(classname).newInstance();
				if (gpo instanceof GPOLineSetter){
					((GPOLineSetter)gpo).setLine(number);
					if (gpo instanceof MCUFeatureSupport){
						((MCUFeatureSupport)gpo).setFeatureNumber(number);
						((MCUFeatureSupport)gpo).setMCU(this);
						if (gpo instanceof GPOFeature){
							((MCUFeatureSupport)gpo).setFeatureClass(Class.forName(gpoFeatureClass));
						}else if (gpo instanceof GPIFeature){
							((MCUFeatureSupport)gpo).setFeatureClass(Class.forName(gpiFeatureClass));
						}
						
					}
				}else{
					log.warn("Feature does not accept the line to be set.");
					return null;
				}
				return gpo;
			} catch (Exception e) {
				log.warn("Error instantiating gpo feature: "+e.getMessage(), e);
				return null;
			}
		}
		return null;
	}

	/**
	 * A blank class name or any instantiation error yields null. Only MCUFeatureSupport instances
	 * get this MCU and their feature class.
	 */
	protected GPOMultiFeature getGPOMultiFeature(String classname){
		if (!ObjectHelper.isVoid(classname)){
			try {
				GPOMultiFeature gpo = (GPOMultiFeature) Class.forName(classname).newInstance();
				if (gpo instanceof MCUFeatureSupport){
					((MCUFeatureSupport)gpo).setMCU(this);
					((MCUFeatureSupport)gpo).setFeatureClass(Class.forName(gpoMultiFeatureClass));
				}
				return gpo;
			} catch (Exception e) {
				log.warn("Error instantiating gpoMulti feature: "+e.getMessage(), e);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Loads all deferred features first, so they are included. The returned map is a read-only
	 * view that also shows later additions.
	 */
	public Map<String, MCUFeature> getFeatures() {
		loadAllProxied();
		return Collections.unmodifiableMap(featuresMap);
	}
	
	/**
	 * Writes id, description and every feature. For each MCUParam with a non-null value it adds
	 * the value and its read-only flag, plus the condition for MAYBE params that have one. Calling
	 * it loads all deferred features through getFeatures. A failing param is printed and skipped.
	 */
	public Map toXMap() {
		Map result = new LinkedHashMap();
		XMLMarshallableUtil.setString(result, "id", getID());
		XMLMarshallableUtil.setString(result, "desc", getDescription());
		XMLMarshallableUtil.setMapOfMarshallables(result, "features", "feature", getFeatures().values());
		Map params = new LinkedHashMap();
		for (MCUParam p : MCUParam.values()){
			try {
				Object obj = getParameter(p);
				if (obj != null){
					Map m = new LinkedHashMap();
					m.put("result", obj);
					m.put("read-only", p.getReadOnlyParameter());
					if (Constants.TRUE_FALSE_MAYBE.MAYBE.equals(p.getReadOnlyParameter()) && p.getCondition() != null){
						XMLMarshallableUtil.setString(m, "condition", p.getCondition().getValue());
					}
					XMLMarshallableUtil.setObject(params, p.toString(), XMLMarshallableUtil.toXMLMarshallable(m));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The params key is left out when no parameter holds a value.
		if (params.size() > 0){
			result.put("params", params);
		}
		return result;
	}



	/**
	 * Only the params entry is read back, and any error becomes InvalidFormatException.
	 */
	public void fromXMap(Map m) throws InvalidFormatException {
		try {
			readMCUParams(m.get("params"));
		} catch (Exception e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}
	}

	public void addHiddenAttribute(String att){
	}
	public void addHiddenAttributes(Collection<String> atts){
	}
	/**
	 * Sends one random GPI message per line, numbered 1 to MCU_GPI_NUMBER, and one random sensor
	 * message for each sensor the device supports, all through the AdvanNetLibService message
	 * service. Needs MCU_GPI_NUMBER set and a device attached.
	 */
	protected void emulateMessages() {
		try{
			Random r = new Random();
			int gpis = ((Integer)getParameter(MCUParam.MCU_GPI_NUMBER));
			for (int i = 0 ; i < gpis ; i++){
				GPIEvent event = (GPIEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(GPIEvent.class, DeviceEvent.EventType.GPI);
				event.setLine(i+1);
				event.setLowToHigh(r.nextBoolean());
				
				try {
					DeviceMessage m = (DeviceMessage) event.getMessage();
					m.setDeviceId(getDevice().getID());
					m.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
					MessageService service = (MessageService) ServiceManager.getGlobal().getService("AdvanNetLibService");
					service.processMessage(m);
				} catch (MessageException e) {
					e.printStackTrace();
				}
			}
			for (Sensor s : getDevice().getSupportedSensors()){
				SensorEvent event = (SensorEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(SensorEvent.class, DeviceEvent.EventType.SENSOR);
				event.setSensor(s);
				// Random.nextDouble yields values in the range 0 inclusive to 1 exclusive.
				event.setValue(r.nextDouble());
				try {
					DeviceMessage m = (DeviceMessage) event.getMessage();
					m.setDeviceId(getDevice().getID());
					m.setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
					MessageService service = (MessageService) ServiceManager.getGlobal().getService("AdvanNetLibService");
					service.processMessage(m);
				} catch (MessageException e) {
					e.printStackTrace();
				}
			}
		}catch (ParamException e){
			e.printStackTrace();
		}
	}


	/**
	 * Input that is not a Map, including null, is ignored. Each value is converted to its param's
	 * class and written through the public, non-privileged setParameter, so read-only checks apply
	 * to configured values.
	 */
	private void readMCUParams(Object obj) throws Exception{
		if (obj != null && obj instanceof Map){
			Map map = (Map) obj;
			Map<Param, Object> l = ParamUtil.fromNiceXML(map, MCUParam.class);

			for (Param p1 : l.keySet()){
				Object value = l.get(p1);
				try {
					value = RFIDObjectHelper.figureOutObject(p1.getClazz(), value);
					setParameter(p1, value);
				} catch (ParamException e) {
					// error code 1: value out of bounds
					if (e.getErrorCode() == 1) {
						log.warn("Parameter["+p1+"] value["+value+"] is out of bounds. Setting value: "+e.getAllowedParamValue());
						// The retry has no guard of its own, so a failure here propagates to
						// onInit or fromXMap.
						setParameter(p1, e.getAllowedParamValue());
					}else{
						LogUtil.logWithFrequency(ParamUtil.class.getName()+"", 200, "Error setting parameter: "+p1, e, 3);
					}
				}
			}
		}
	}

	/**
	 * Turns one IO event into a platform event that is queued asynchronously. Sensor and GPI
	 * events are dropped unless their notification-enable parameter is Boolean TRUE, so an unset
	 * parameter also disables them. An ADC handler id is parsed as the sensor feature number.
	 */
	public void notify(IOEvent event) {
		try {
			if (event instanceof IOMultiADCEvent){
				Boolean sensorEnabled = (Boolean) getParameter(MCUParam.MCU_SENSOR_NOTIFICATION_ENABLE);
				if (!Boolean.TRUE.equals(sensorEnabled)){
					return;
				}
				IOMultiADCEvent e = (IOMultiADCEvent) event;
				// Measures with a null handler are skipped, and the event is queued even if no
				// measure matched a sensor feature.
				if (e.getMeasures().size() > 0){
					MultiSensorEvent ms = (MultiSensorEvent)AdvanNetManager.getGlobal().getEventManagement()
					.createEvent(MultiSensorEvent.class, DeviceEvent.EventType.MULTI_SENSOR);
					ms.setDeviceId(device.getDeviceID());

					for (ADCHandler handler : e.getMeasures().keySet()){
						if (handler == null){
							if (LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"HAN" , (60*1000*30))){
								log.warn("ADC handle not found in event: "+e);
							}
							continue;
						}
						final SensorFeature sf = (SensorFeature) getFeature(SensorFeature.class, Integer.parseInt(handler.getId()));
						if (sf != null){
							final float f = e.getMeasures().get(handler);
							// The conversion runs each time getValue is called, using the raw
							// measure captured here and the device spec at that moment.
							ms.addSensor(new MultiSensorEvent.SensorData() {
								
								public double getValue() {
									return MathUtil.roundTwoDecimals(SensorUtil.convert(sf.getSensor(), f, device.getSpec()));
								}
								
								public Sensor getSensor() {
									return sf.getSensor();
								}
								
								public int getFeatureID() {
									return sf.getFeatureNumber();
								}
							});
						}
					}
					AdvanNetManager.getGlobal().getEventManagement().queueEvent(ms, EventUtil.RUNTIME_ALWAYS_ASYNCH);
					lastSensorSent = System.currentTimeMillis();
				}
			}else if (event instanceof IOADCEvent){
				Boolean sensorEnabled = (Boolean) getParameter(MCUParam.MCU_SENSOR_NOTIFICATION_ENABLE);
				if (!Boolean.TRUE.equals(sensorEnabled)){
					return;
				}
				IOADCEvent e = (IOADCEvent) event;
				ADCHandler handler = ((ADCHandler)e.getSource());

				SensorEvent se = (SensorEvent)AdvanNetManager.getGlobal().getEventManagement()
				.createEvent(SensorEvent.class, DeviceEvent.EventType.SENSOR);
				// When no sensor feature exists for the handler id, the event is still queued,
				// without a sensor or a value.
				se.setDeviceId(device.getDeviceID());
				SensorFeature sf = (SensorFeature) getFeature(SensorFeature.class, Integer.parseInt(handler.getId()));
				if (sf != null){
					Sensor sensor = sf.getSensor();
					se.setSensor(sensor);
					se.setValue(MathUtil.roundTwoDecimals(SensorUtil.convert(sensor, e.getMeasure(), device.getSpec())));
				}
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(se, EventUtil.RUNTIME_ALWAYS_ASYNCH);
				lastSensorSent = System.currentTimeMillis();
			}else if (event instanceof IOGPIEvent){
				Boolean gpiEnabled = (Boolean) getParameter(MCUParam.MCU_GPI_NOTIFICATION_ENABLE);
				if (Boolean.TRUE.equals(gpiEnabled)){
					IOGPIEvent e = (IOGPIEvent) event;
					GPIOHandler handler = ((GPIOHandler)e.getSource());

					GPIEvent gpi = (GPIEvent)AdvanNetManager.getGlobal().getEventManagement()
					.createEvent(GPIEvent.class, DeviceEvent.EventType.GPI);
					gpi.setLine(handler.getNumber());
					gpi.setLowToHigh(e.isLowToHigh());
					gpi.setDeviceId(device.getDeviceID());
					// The pulse duration is divided by 1000 and truncated, so 2500 becomes 2.
					gpi.setPulseDuration((int) (e.getPulseDuration()/1000));
					AdvanNetManager.getGlobal().getEventManagement().queueEvent(gpi, EventUtil.RUNTIME_ALWAYS_ASYNCH);
				}
			}else{
				LogUtil.logWithFrequency(getClass().getName()+"IOEVENT", 200, log, "Unknown IOEvent type: "+event.getType(), 3);
			}
		}catch (ParamException e){
			e.printStackTrace();
		}
	}

	public ACPI getACPI() {
		return acpi;
	}

	
	/**
	 * Dispatches the events in order, without the period throttling that notifyADC applies.
	 */
	public void notify(Collection<IOEvent> events) {
		for (IOEvent e : events){
			notify(e);
		}
	}

	/**
	 * Lists are walked by index and other collections by iterator, and each event goes through
	 * notify.
	 */
	public void notifyGPI(Collection<IOGPIEvent> events) {
		if (events instanceof List){
			List<IOGPIEvent> list = (List)events;
			for (int i = 0, n = list.size(); i < n; i++) {
				IOGPIEvent e = list.get(i);
				notify(e);
			}
		}else{
			for (IOGPIEvent e : events){
				notify(e);
			}
		}
	}

	/**
	 * Cached MCU_SENSOR_NOTIFICATION_PERIOD in milliseconds, falling back to 60000 when the param
	 * is unset. It is re-read only while unset or after more than 120000 ms without a send, so a
	 * changed parameter can take up to that long to apply.
	 */
	Long period = null;
	public void notifyADC(Collection<IOADCEvent> events) {
		try {
			if (period == null || System.currentTimeMillis() - lastSensorSent > 120000 ){
				period = (Long) getParameter(MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD);
				if (period == null){
					period = 60000l;
				}
			}
			// Whole batches are dropped, not queued, until the period has elapsed. Example: with a
			// period of 60000 and the last send at t=0, a batch at t=30000 is discarded and one at
			// t=61000 is forwarded. The branch above always runs while period is unset, so period
			// is not null here.
			if (System.currentTimeMillis() - lastSensorSent < period){
				return;
			}
			// notify updates lastSensorSent for each event it forwards, so the next batch is timed
			// from the last event sent.
			for (IOADCEvent e : events){
				notify(e);
			}
		} catch (ParamException e) {
			log.error("", e);
		}
	}
	
	public MCU getSlave(){
		return slave;
	}
	public Watchdog getWatchdog() {
		return watchdog;
	}
}
