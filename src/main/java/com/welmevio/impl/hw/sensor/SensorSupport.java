/*
 * Base for sensor handlers that turns sensor events into listener callbacks. Subclasses report
 * measures through notifyListeners, healthy states through notifyStateChange and failures through
 * notifyError. Measures go to each listener, filtered by its optional range, and then to an
 * attached Hysteresis, whose events return through onStateChange. Error messages are rate-limited
 * by a state machine driven by shared timing fields, and onInit must run first to load the
 * periods.
 */
package com.welmevio.impl.hw.sensor;

import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorHandler;
import com.welmevio.os.io.SensorHandlerSetter;
import com.welmevio.util.MinMaxNumber;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public abstract class SensorSupport extends InitializableBase
	implements SensorHandler, SensorHandlerSetter,XMLMarshallable,Hysteresis.HysteresisListener{

	protected static final ClassLog log = ClassLog.getClassLog("[SENSOR]");

	protected boolean debug;
	protected boolean verbose;

	/**
	 * IN_ERROR and IN_PERSISTENT_ERROR are entered only through notifyError; notifyStateChange
	 * accepts only the other three.
	 */
	protected static enum SensorState{
		SHUTDOWN,
		INITED,
		WORKING,
		IN_ERROR,
		IN_PERSISTENT_ERROR
	}

	/**
	 * Each listener maps to its optional valid range, and a null range means it receives every
	 * measure. Registering the same listener again replaces its range.
	 */
	protected Map<SensorHandlerListener,MinMaxNumber> listeners = new HashMap<SensorHandlerListener,MinMaxNumber>();

	private SensorState state = SensorState.SHUTDOWN;
	private Sensor sensor;

	protected String id;
	private int persistentTimePeriod;
	private int okTimePeriod;
	/**
	 * Starts positive so the first healthy state change can send the all-clear code. notifyError
	 * sets it to -1, and recovering from an error sets it to the recovery time.
	 */
	private long firstOkTime = 1;
	private long firstErrorTime;
	private long lastSendOkTime;
	private long lastSendPErrorTime;
	private Hysteresis hys;
	private boolean startOnBoot;

	@Override
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		debug = ch.getBoolean("debug",false);
		verbose = ch.getBoolean("verbose",false);
		id = ch.getString("id");
		startOnBoot = ch.getBoolean("startOnBoot", false);
		// Defaults are 120000 ms before an error becomes persistent and between persistent
		// repeats, and 300000 ms between all-clear messages.
		persistentTimePeriod = ch.getInt("persistentTimePeriod",120000);
		okTimePeriod = ch.getInt("okTimePeriod",300000);
	}

	@Override
	public String getId(){
		return getClass().getName()+"@"+id;
	}

	@Override
	public void registerListener(SensorHandlerListener listener, MinMaxNumber validRange) {
		if(listener!=null) listeners.put(listener,validRange);
	}

	public void removeListener(SensorHandlerListener listener){
		if(listener!=null) listeners.remove(listener);
	}

	@Override
	public boolean startOnBoot() {
		return startOnBoot;
	}

	/**
	 * Leaving either error state sends code 1 at once. Otherwise code 0 is sent at most once per
	 * okTimePeriod, so with the default 300000 ms a call 200 s after the last all-clear sends
	 * nothing.
	 */
	protected void notifyStateChange(SensorState newState){
		firstErrorTime = -1;
		long now = System.currentTimeMillis();

		// Error states are reported only through notifyError, so passing one here throws.
		if(!SensorState.WORKING.equals(newState) &&
		   !SensorState.INITED.equals(newState) &&
		   !SensorState.SHUTDOWN.equals(newState)){
			throw new RuntimeException("INVALID_STATE");
		}

		if(SensorState.IN_ERROR.equals(state) || SensorState.IN_PERSISTENT_ERROR.equals(state)){
			notifyListenersWithError(1);
			firstOkTime = now;
		}else{
			if(firstOkTime>0 && now-lastSendOkTime>okTimePeriod){
				lastSendOkTime = now;
				notifyListenersWithError(0); // mensaje de todo correcto
			}
		}
		state = newState;
	}

	/**
	 * The first error from a healthy state sends errorCode and starts the clock, and later errors
	 * within persistentTimePeriod send nothing. The first error after that period switches to
	 * IN_PERSISTENT_ERROR and sends errorCode. After that it is resent with bit 0x02 set at most
	 * once per period, so code 4 is sent as 6.
	 */
	protected void notifyError(int errorCode){

		firstOkTime = -1;
		long now = System.currentTimeMillis();

		if(SensorState.IN_PERSISTENT_ERROR.equals(state)){
			if(now-lastSendPErrorTime>persistentTimePeriod){
				lastSendPErrorTime = now;
				log.info("sendPersistentError()");
				errorCode = 0x02|errorCode;
				notifyListenersWithError(errorCode);
			}
		}else if(SensorState.IN_ERROR.equals(state)){
			if(now-firstErrorTime>persistentTimePeriod){
				state = SensorState.IN_PERSISTENT_ERROR;
				lastSendPErrorTime = now;
				log.info("sendPersistentError()");
				notifyListenersWithError(errorCode);
			}
		}else if(SensorState.WORKING.equals(state) ||
				SensorState.INITED.equals(state) ||
				SensorState.SHUTDOWN.equals(state)){
			state = SensorState.IN_ERROR;
			firstErrorTime = now;
			log.info("sendError()");
			notifyListenersWithError(errorCode);
		}
	}

	protected SensorState getInternalState(){
		return state;
	}

	protected boolean isInError(){
		return !SensorState.WORKING.equals(state) &&
		   !SensorState.INITED.equals(state) &&
		   !SensorState.SHUTDOWN.equals(state);
	}

	protected void notifyListenersWithError(int errorCode){
		for(SensorHandlerListener lis:listeners.keySet()){
			lis.onError(getId(),errorCode);
		}
	}

	protected void notifyListenersHysteresisChange(Hysteresis.HysteresisStateEvent event){
		for(SensorHandlerListener lis:listeners.keySet()){
			lis.onHysteresis(event);
		}
	}

	/**
	 * A listener with a range hears only measures outside it; the Hysteresis gets every measure
	 * after the listeners.
	 */
	protected void notifyListeners(float measure){
		for(SensorHandlerListener lis:listeners.keySet()){
			MinMaxNumber mmn = listeners.get(lis);

			if(mmn==null){
				lis.onMeasure(getId(),measure);
				continue;
			}

			if(!mmn.isInRange(measure)){
				lis.onMeasure(getId(),measure);
			}

		}
		if(hys!=null){
			hys.measure(measure);
		}
	}

	@Override
	public Map toXMap(){
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setBoolean(m,"debug",debug);
		return m;
	}

	/**
	 * debug keeps its current value when the key is absent.
	 */
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		if(m.containsKey("debug"))
			this.debug = XMLMarshallableUtil.getBoolean(m,"debug",false);
	}

	public void addHiddenAttribute(String att){
	}

	public void addHiddenAttributes(Collection<String> atts){
	}

	@Override
	public void setSensor(Sensor sensor) {
		this.sensor = sensor;
	}

	@Override
	public Sensor getSensor() {
		return sensor;
	}

	@Override
	public void setHysteresis(Hysteresis hys) {
		if(hys!=null){
			this.hys = hys;
			this.hys.registerListener(this);
		}
	}

	public void onStateChange(Hysteresis.HysteresisStateEvent event){
		notifyListenersHysteresisChange(event);
	}
}
