/*
 * Builds a speaker operation from the parameters freq, volume, ton, toff and total, which default
 * to 3000, 10, 200, 200 and 1000. It runs the three timing values through adjustTimes and keeps
 * the adjusted values, whether they came from configuration in onInit or from an xmap in fromXMap.
 * On execution it sends one SpeakerOp with the stored values to the event's device. Its expected
 * duration is total, clamped at zero.
 */
package com.welmevio.device.impl.action;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.op.SpeakerOp;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * example: <em>[action type="device.speaker"]
 * [param name="freq" type="int" value="3000"/]
 * [/action]</em>
 * 
 */
public class DeviceBasedSpeakerAction extends DeviceActionSupport {

	protected int freq;

	protected int volume;

	protected int ton;

	protected int toff;

	protected int total;

	public DeviceBasedSpeakerAction() {
		super(false);
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		freq = ch.getInt("freq", 3000);
		volume = ch.getInt("volume", 10);

		this.ton = ch.getInt("ton", 200);
		this.toff = ch.getInt("toff", 200);
		this.total = ch.getInt("total", 1000);

		// adjustTimes works on one array so it can hand back changed values: index 0 is total, 1
		// is ton, 2 is toff, and the fields are copied back from the same positions.
		Integer[] times = new Integer[3];
		times[0] = total;
		times[1] = ton;
		times[2] = toff;
		adjustTimes(times);
		this.total = times[0];
		this.ton = times[1];
		this.toff = times[2];
	}

	public ActionFuture<Object> executeInDevice(ActuatorEvent event) {
		Device device = this.getDeviceOrFail(event);
		// Without a device no operation is sent and the caller gets null.
		if (device == null)
			return null;
		try {
			return (ActionFuture<Object>) device.executeOp(
					new SpeakerOp(freq, volume, ton, toff, total), null);
		} catch (DeviceException e) {
			// A device failure is reported through error for this event and turns into a null
			// result; the stack trace is logged only at debug level.
			error(event, e);
			if (log.isDebugEnabled())
				log.debug("", e);
			return null;
		}
	}

	@Override
	protected void verify(Map xmap, Device d) throws ActuatorException {
		// No parameter checks are made against the device here, so verification always passes.
		return;
	}

	@Override
	public long getExpectedDuration() {
		// A negative total counts as no duration, for example total -5 gives 0.
		return total > 0 ? total : 0;
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setInt(m, "total", total);
		XMLMarshallableUtil.setInt(m, "ton", ton);
		XMLMarshallableUtil.setInt(m, "toff", toff);
		XMLMarshallableUtil.setInt(m, "freq", freq);
		XMLMarshallableUtil.setInt(m, "volume", volume);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		// Values are read without defaults, unlike onInit, and are then run through the same time
		// adjustment so both paths store adjusted times.
		this.freq = XMLMarshallableUtil.getInt(m, "freq");
		this.volume = XMLMarshallableUtil.getInt(m, "volume");
		this.total = XMLMarshallableUtil.getInt(m, "total");
		this.ton = XMLMarshallableUtil.getInt(m, "ton");
		this.toff = XMLMarshallableUtil.getInt(m, "toff");

		Integer[] times = new Integer[3];
		times[0] = total;
		times[1] = ton;
		times[2] = toff;
		adjustTimes(times);
		this.total = times[0];
		this.ton = times[1];
		this.toff = times[2];
	}

}
