/*
 * Holds the attribute names and the time window of a once-per-window rule. onInit reads them from
 * the settings, fromXMap reads them from a map, and toXMap writes them back. keys is always kept
 * as a list of trimmed, non-empty names.
 */
package net.ihg.framework.condition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.InitializableBase;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Holds once per time window for each combination of the values of the attributes in keys
 * (settings: "keys", comma separated; "timeWindow", ms).
 */
public class TimeCondition extends InitializableBase implements Condition, XMLMarshallable {

	private List<String> keys = new ArrayList<String>();
	private long timeWindow;

	public void onInit() {
		keys = split(getConfigurationHelper().getString("keys"));
		timeWindow = getConfigurationHelper().getLong("timeWindow", 0L);
	}

	/**
	 * Example: " a, ,b " gives [a, b]; null or an empty text gives an empty list.
	 */
	private static List<String> split(String s) {
		List<String> l = new ArrayList<String>();
		if (s != null) {
			for (String k : s.split(",")) {
				if (!k.trim().isEmpty()) {
					l.add(k.trim());
				}
			}
		}
		return l;
	}

	public List<String> getKeys() {
		return keys;
	}

	public long getTimeWindow() {
		return timeWindow;
	}

	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		XMLMarshallableUtil.setString(m, "keys", String.join(",", keys));
		// The window is written as decimal text that fromXMap parses back; a missing entry reads
		// as 0 on both paths.
		m.put("timeWindow", Long.toString(timeWindow));
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		keys = split(XMLMarshallableUtil.getString(m, "keys"));
		Object tw = m.get("timeWindow");
		// Text that is not a number throws NumberFormatException here, not InvalidFormatException.
		timeWindow = tw == null ? 0L : Long.parseLong(tw.toString().trim());
	}
}
