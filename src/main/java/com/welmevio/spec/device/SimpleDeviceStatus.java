package com.welmevio.spec.device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;

/**
 * A device status with its own messages.
 */
public class SimpleDeviceStatus implements DeviceStatus {

	/**
	 * Starts as the given status; fromXMap replaces it with the enum constant named in the map.
	 */
	private Status status;
	/**
	 * The lists start empty and both unwrap paths return a new list, so they are never null and
	 * the getters and toXMap need no null checks.
	 */
	private List<String> errors = new ArrayList<String>();
	private List<String> info = new ArrayList<String>();

	/**
	 * A new status with no arguments means not run yet, with no messages.
	 */
	public SimpleDeviceStatus() {
		this(Status.NOT_EXECUTED, null, null);
	}

	/**
	 * The single message is stored as info, not as an error, whatever the status.
	 */
	public SimpleDeviceStatus(Status status, String message) {
		this(status, null, null);
		if (message != null) info.add(message);
	}

	/**
	 * The messages are copied into this object's own lists, and a null list counts as no messages.
	 */
	public SimpleDeviceStatus(Status status, List<String> errors, List<String> info) {
		this.status = status;
		if (errors != null) this.errors.addAll(errors);
		if (info != null) this.info.addAll(info);
	}

	public Status getStatus() {
		return status;
	}

	public List<String> getErrorMessages() {
		return errors;
	}

	public List<String> getInfoMessages() {
		return info;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("status", status.toString());
		// Empty lists are left out of the map; fromXMap reads a missing key back as an empty list.
		if (!errors.isEmpty()) m.put("errors", wrap("error", errors));
		if (!info.isEmpty()) m.put("messages", wrap("message", info));
		return m;
	}

	@SuppressWarnings("rawtypes")
	public void fromXMap(Map m) throws InvalidFormatException {
		try {
			// A missing status becomes the string "null", which valueOf rejects, so it also ends
			// as InvalidFormatException.
			status = Status.valueOf(String.valueOf(m.get("status")));
		} catch (IllegalArgumentException e) {
			throw new InvalidFormatException("Invalid device status: " + m.get("status"));
		}
		errors = unwrap(m.get("errors"), "error");
		info = unwrap(m.get("messages"), "message");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static Map wrap(String element, List<String> l) {
		Map m = new LinkedHashMap();
		m.put(element, new ArrayList<String>(l));
		return m;
	}

	@SuppressWarnings("rawtypes")
	static List<String> unwrap(Object container, String element) {
		List<String> l = new ArrayList<String>();
		if (container instanceof Map) {
			Object o = ((Map) container).get(element);
			if (o instanceof List) {
				for (Object s : (List) o) l.add(String.valueOf(s));
			} else if (o != null) {
				l.add(String.valueOf(o));
			}
		}
		return l;
	}

	@Override
	public String toString() {
		return status + " errors" + errors + " info" + info;
	}
}
