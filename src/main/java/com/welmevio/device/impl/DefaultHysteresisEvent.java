/*
 * A device event for a sensor's hysteresis change, holding the sensor, the hysteresis description
 * and the current state. Serialisation adds all three to the parent's map. fromXMap reads them
 * back and logs at a limited rate when the sensor or hysteresis entry is missing.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.os.io.Sensor;
import com.welmevio.spec.event.HysteresisEvent;
import com.welmevio.util.LogUtil;

import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultHysteresisEvent extends DefaultDeviceEvent implements HysteresisEvent {

	/**
	 * These package-visible fields are all assigned by fromXMap from whatever the map holds.
	 */
	Sensor sensor;
	Hysteresis.State state;
	Hysteresis hysteresis;
	@Override
	public String toString() {
		return "Event["+type+"] sensor: "+sensor+" state["+state+"]";
	}

	public Sensor getSensor() {
		return sensor;
	}

	@Override
	public void setSensor(Sensor s) {
		sensor = s;
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		// The sensor is cast to a marshallable before storing, so a sensor that isn't one fails
		// here with ClassCastException.
		XMLMarshallableUtil.setObject(m, "sensor", (XMLMarshallable)sensor);
		XMLMarshallableUtil.setObject(m, "hysteresis", hysteresis);
		XMLMarshallableUtil.setEnum(m, "state", state);
		return m;
	}

	
	@Override
	public void fromXMap(Map m) {
		super.fromXMap(m);
		sensor =  (Sensor)XMLMarshallableUtil.getObject(m, "sensor");
		if(sensor == null){
			LogUtil.logWithFrequency(this.getClass().getName()+"SENSOR_MISSING",200,"Sensor description missing.", 3);
		}
		hysteresis = (Hysteresis)XMLMarshallableUtil.getObject(m, "hysteresis");
		if(hysteresis == null){
			LogUtil.logWithFrequency(this.getClass().getName()+"HYS_MISSING",200,"Hysteresis description missing.", 3);
		}
		// A missing state is not logged, unlike a missing sensor or hysteresis.
		state = XMLMarshallableUtil.getEnum(m, "state", Hysteresis.State.class);
	}

	@Override
	public Message getMessage() throws MessageException {
		return super.getMessage();
	}

	@Override
	public Hysteresis.State getState() {
		return state;
	}

	@Override
	public void setState(Hysteresis.State state) {
		this.state = state;
		
	}

	@Override
	public Hysteresis getHysteresis() {
		return hysteresis;
	}

	@Override
	public void setHysteresis(Hysteresis hys) {
		hysteresis = hys;		
	}

}
