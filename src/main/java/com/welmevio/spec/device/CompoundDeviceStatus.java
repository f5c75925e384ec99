package com.welmevio.spec.device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;

/**
 * The joined result of several validations: ERROR if any part failed, OK if any part ran, else
 * NOT_EXECUTED; the messages of all parts in order.
 */
public class CompoundDeviceStatus implements DeviceStatus {

	private final List<DeviceStatus> statuses = new ArrayList<DeviceStatus>();

	public void addDeviceStatus(DeviceStatus status) {
		if (status != null) statuses.add(status);
	}

	public Status getStatus() {
		Status result = Status.NOT_EXECUTED;
		for (DeviceStatus s : statuses) {
			if (Status.ERROR.equals(s.getStatus())) return Status.ERROR;
			if (Status.OK.equals(s.getStatus())) result = Status.OK;
		}
		return result;
	}

	public List<String> getErrorMessages() {
		List<String> l = new ArrayList<String>();
		for (DeviceStatus s : statuses) l.addAll(s.getErrorMessages());
		return l;
	}

	public List<String> getInfoMessages() {
		List<String> l = new ArrayList<String>();
		for (DeviceStatus s : statuses) l.addAll(s.getInfoMessages());
		return l;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("status", getStatus().toString());
		List<String> errors = getErrorMessages();
		if (!errors.isEmpty()) m.put("errors", SimpleDeviceStatus.wrap("error", errors));
		List<String> info = getInfoMessages();
		if (!info.isEmpty()) m.put("messages", SimpleDeviceStatus.wrap("message", info));
		return m;
	}

	/** Read back as one part holding the status and messages written by toXMap. */
	@SuppressWarnings("rawtypes")
	public void fromXMap(Map m) throws InvalidFormatException {
		statuses.clear();
		SimpleDeviceStatus s = new SimpleDeviceStatus();
		s.fromXMap(m);
		statuses.add(s);
	}

	@Override
	public String toString() {
		return getStatus() + " errors" + getErrorMessages() + " info" + getInfoMessages();
	}
}
