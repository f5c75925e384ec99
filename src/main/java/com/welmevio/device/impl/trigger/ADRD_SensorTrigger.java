/*
 * Turns measures from a sensor handler into a read-trigger flag with on and off delays. onInit
 * reads the range and timing settings, then looks up the handler by the configured sensorId among
 * the OS sensor handlers. start registers this object as the handler's listener and starts the
 * handler, so the handler then drives onMeasure and onError. onMeasure updates the run flag that
 * startReading returns and forwards measures to the read-trigger listeners. onHysteresis turns
 * hysteresis state changes into queued device events.
 */
package com.welmevio.device.impl.trigger;

import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.IOHandler;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorHandler;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.SensorReadTrigger;
import com.welmevio.spec.device.TriggerException;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.HysteresisEvent;
import com.welmevio.util.EventUtil;
import com.welmevio.util.MinMaxNumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * <p>
 * Read Trigger driven by the measures of a sensor handler.
 *
 */

public class ADRD_SensorTrigger extends ReadTriggerSupport implements SensorHandler.SensorHandlerListener, SensorReadTrigger {

	private SensorHandler handler;
	private String type;
	/**
	 * Bounds of the valid range, checked through mmn; they default to the widest double values.
	 */
	private double minValidMeasure;
	private double maxValidMeasure;
	/**
	 * Milliseconds that measures must stay outside the valid range, counted from the last valid
	 * measure, before run is cleared.
	 */
	private int hysteresisOffTime;
	private MinMaxNumber mmn;

    private enum SENSOR_STATE {
        OUT_OF_RANGE, IN_RANGE, FIRST_MEASURE_IN_RANGE
    };
    /**
     * Returned by startReading; only onMeasure sets or clears it.
     */
    private boolean run = false;
    private boolean invertRange;
    
	/**
	 * Milliseconds that must pass after the first valid measure of a valid stretch before run is
	 * set; zero or less skips the FIRST_MEASURE_IN_RANGE step.
	 */
	private int hysteresisOnTime;
	private SENSOR_STATE state = SENSOR_STATE.OUT_OF_RANGE;
	private boolean wasInValidRange = false;
	/**
	 * Both start at Long.MAX_VALUE, so ts minus them is negative and no delay check can pass
	 * before the first valid measure.
	 */
	private long validMeasureStartTime = Long.MAX_VALUE;
	private long validMeasureEndTime = Long.MAX_VALUE;
	private int minNotifyTime;
	/**
	 * Starts at 0, so with the default settings the first measure is always forwarded.
	 */
	private long lastNotifyTime;
	private boolean isInError;
	
	
	@Override
	public void setDevice(Device d) {
		device = d;
	}
	
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		String sensorId = ch.getString("sensorId");
		minValidMeasure = ch.getDouble("minValidMeasure", -Double.MAX_VALUE);
		maxValidMeasure = ch.getDouble("maxValidMeasure", Double.MAX_VALUE);
		invertRange = ch.getBoolean("invertRange", false);
		mmn = new MinMaxNumber(minValidMeasure, maxValidMeasure);
		hysteresisOffTime = ch.getInt("hysteresisOffTime", 3000);
		hysteresisOnTime = ch.getInt("hysteresisOnTime", 0);
		minNotifyTime = ch.getInt("minNotifyTime", 1500);
		
		// If no handler map exists, handler stays null, and start and stop then do nothing.
		Map<String, IOHandler> ios = OSManager.getGlobal().getOSManagement().
										getHandlers(Sensor.class);
		if(ios!=null){
			handler = (SensorHandler) ios.get(sensorId);
			if(handler==null){
				log.error("Unable to load sensor handler for: "+sensorId);
				return;
			}
		}
	}
	
	/*****************************************************************
	 * ReadTrigger works as a flag set for being detected
	 */
	@Override
	public boolean startReading(ReadTrigger.ReadTriggerEvent event) {
		// The event argument is ignored; the answer is the current run flag.
		return run;
	}
	
	/**
	 * Notifies all listeners of a sensor measure
	 */
	public void notifyListeners(String id, float measure) {
		// Each listener gets its own call with a one-element list holding the same event.
		ReadTriggerEventSensor event = new ReadTriggerEventSensor(handler.getSensor(),
																  measure,
																  this);
		List<ReadTrigger.ReadTriggerEvent> list = new ArrayList<ReadTrigger.ReadTriggerEvent>();
		list.add(event);
		for(ReadTrigger.ReadTriggerListener l : listeners){
			l.notifyReadTrigger(list);
		}
	}
	
	public void notifyListenersOfError(String id, int errorCode) {
		ReadTriggerEventError event = new ReadTriggerEventError(handler.getSensor(),
				 												errorCode, this);
		for(ReadTrigger.ReadTriggerListener l : listeners){
			l.notifyReadTriggerError(event);
		}
	}
	
	@Override
	public synchronized void start() throws TriggerException {
		// Registration comes before init and start, so measures produced once the handler runs
		// reach onMeasure; on IOException the trigger stays flagged in error until onError reports
		// code 0.
		if(handler!=null && enabled){
			try {
				handler.registerListener(this, null);
				handler.init();
				handler.start();
			} catch (IOException e) {
				isInError = true;
				throw new TriggerException("Unable to init sensor handler["+
										  handler+"] "+e.getMessage(), e);
			}
		}
	}

	@Override
	public synchronized void stop() {
		if(handler!=null && enabled){
			try {
				// Only the handler is stopped; the listener registration made in start is left in
				// place.
				handler.stop();
			} catch (IOException e) {
				log.error("Unable to stop sensor handler: "+handler);
			}
		}
	}

	@Override
	public synchronized void shutdown() {
		stop();
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "type", type);
		XMLMarshallableUtil.setDouble(m, "minValidMeasure", minValidMeasure);
		XMLMarshallableUtil.setDouble(m, "maxValidMeasure", maxValidMeasure);
		XMLMarshallableUtil.setBoolean(m, "invertRange", invertRange);
		XMLMarshallableUtil.setInt(m, "hysteresisOffTime", hysteresisOffTime);
		XMLMarshallableUtil.setInt(m, "hysteresisOnTime", hysteresisOnTime);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		type = XMLMarshallableUtil.getString(m, "type");
		hysteresisOffTime = XMLMarshallableUtil.getInt(m, "hysteresisOffTime");
		hysteresisOnTime = XMLMarshallableUtil.getInt(m, "hysteresisOnTime");
		minValidMeasure = XMLMarshallableUtil.getDouble(m, "minValidMeasure");
		maxValidMeasure = XMLMarshallableUtil.getDouble(m, "maxValidMeasure");
		invertRange = XMLMarshallableUtil.getBoolean(m, "invertRange");
	}

	@Override
	public void onMeasure(String id, float measure) {
		long ts = System.currentTimeMillis();
		// With invertRange, a measure counts as valid when mmn rejects it; for example, bounds 10
		// and 20 make 25 valid and 15 invalid.
		boolean inRange = mmn.isInRange(measure);
		boolean isInValidRange = invertRange?!inRange:inRange;
		boolean oldRunStatus = run;
		
		// SET STATE
		if(isInValidRange && (SENSOR_STATE.OUT_OF_RANGE.equals(state))){
			state = (hysteresisOnTime <= 0) ? 
							SENSOR_STATE.IN_RANGE : 
							SENSOR_STATE.FIRST_MEASURE_IN_RANGE;
		}
        else if(!isInValidRange){
        	state = SENSOR_STATE.OUT_OF_RANGE;
        }
        else {
        	state = SENSOR_STATE.IN_RANGE;
        }
		
		// These checks read the start and end times before this measure updates them. For example,
		// with hysteresisOffTime 3000 and a last valid measure at 10000, an invalid measure at
		// 12000 keeps run set (2000 is not above 3000), and one at 13500 clears it.
		if(SENSOR_STATE.IN_RANGE.equals(state) && 
		  (ts-validMeasureStartTime>hysteresisOnTime)){
			run = true;
		}
		else if(SENSOR_STATE.OUT_OF_RANGE.equals(state) &&
				(ts-validMeasureEndTime>hysteresisOffTime)){
			run = false;
		}
  		
		// The end time follows every valid measure, while the start time resets only on a change
		// from invalid to valid.
		if(isInValidRange){
			validMeasureEndTime = ts;
  			if(!wasInValidRange){
  				validMeasureStartTime = ts;
  			}
  		}
		
		wasInValidRange = isInValidRange;
		// Forwards on every change of run, and otherwise only after more than minNotifyTime ms.
		// With 1500 and steady measures every 500 ms, every fourth measure is forwarded, because
		// 2000 is the first gap above 1500.
		if(!(oldRunStatus == run) || 
				(ts-lastNotifyTime) > minNotifyTime){
			oldRunStatus = run;
			lastNotifyTime = ts;
			notifyListeners(id, measure);
		}
	}

	@Override
	public void onError(String id, int errorCode) {
		// Listeners hear the error before the flag changes; code 0 clears the error state, and any
		// other code sets it.
		notifyListenersOfError(id, errorCode);
		if(errorCode != 0){
			isInError = true;
		}
		else {
			isInError = false;
		}
	}

	@Override
	public boolean isInError() {
		return isInError;
	}
	
	public Sensor getSensor(){
		return handler.getSensor();
	}

	@Override
	public void onHysteresis(Hysteresis.HysteresisStateEvent event) {
		// Builds a SENSOR hysteresis event carrying this trigger's sensor, the hysteresis, its new
		// state and the device id from setDevice, then queues it instead of delivering it inline.
		HysteresisEvent e =  (HysteresisEvent) AdvanNetManager.getGlobal().getEventManagement().
				createEvent(HysteresisEvent.class, 
							DeviceEvent.EventType.SENSOR);
		e.setSensor(getSensor());
		e.setHysteresis(event.getHysteresis());
		e.setState(event.getNewState());
		e.setDeviceId(device.getID());
		AdvanNetManager.getGlobal().getEventManagement().queueEvent(e, 
				EventUtil.RUNTIME_ASYNCH_MAX_1);
	}

}
