/*
 * A device event for a general-purpose input transition, holding the line number, the edge
 * direction and a pulse duration. toXMap adds these three values to the parent's map. fromXMap
 * reads them back with defaults, and it recovers from one kind of parent failure by forcing the
 * event type to GPI.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.util.LogUtil;

import java.util.Map;

import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultGPIDeviceEvent extends DefaultDeviceEvent implements GPIEvent {

	int line;
	/**
	 * true means a low-to-high edge; isHighToLow is simply its negation, so there is no third
	 * state.
	 */
	boolean lowToHigh;
	int duration;

	@Override
	public String toString() {
		return "TYPE[" + type + "] line " + line + " "+(lowToHigh?"low->high":"high->low");
	}

	@Override
	public boolean isLowToHigh() {
		return lowToHigh;
	}

	@Override
	public boolean isHighToLow() {
		return !lowToHigh;
	}
	
	@Override
	public int getLine(){
		return line;
	}

	@Override
	public int getPulseDuration() {
		return duration;
	}

	@Override
	public void setLowToHigh(boolean high) {
		this.lowToHigh = high;
	}

	@Override
	public void setLine(int line) {
		this.line = line;
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setInt(m, "line", line);
		XMLMarshallableUtil.setBoolean(m, "lowToHigh", lowToHigh);
		XMLMarshallableUtil.setInt(m, "duration", duration);
		return m;
	}

	@Override
	public void fromXMap(Map m) {
		try{
			super.fromXMap(m);
		}catch(RuntimeException e){
			// Only the parent's "CANNOT_PARSE_TYPE" failure is absorbed. Any other runtime
			// exception propagates, and then the fields below are not read.
			if("CANNOT_PARSE_TYPE".equals(e.getMessage())){
				//the type could not be parsed, force it to GPI
				type = DeviceEvent.EventType.GPI;
			}else{
				throw e;
			}
		}
		// -1 marks a missing line and triggers a throttled log. A missing lowToHigh defaults to
		// true and a missing duration to -1.
		line = XMLMarshallableUtil.getInt(m, "line", -1);
		if(line == -1){
			LogUtil.logWithFrequency(this.getClass().getName()+"LINE_MISSING",200,"GPI line missing.", 3);
		}
		lowToHigh = XMLMarshallableUtil.getBoolean(m, "lowToHigh", true);
		duration = XMLMarshallableUtil.getInt(m, "duration", -1);
	}

	@Override
	public void setPulseDuration(int duration) {
		this.duration = duration;
	}
}
