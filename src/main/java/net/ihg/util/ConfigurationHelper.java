package net.ihg.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Typed reads from a configuration map (an object's XMap). The global helper reads the system
 * properties. The ...X(local, global, def) forms take the local key from this map, then the
 * global key from the system properties, then the default.
 */
public class ConfigurationHelper {

	private static final ConfigurationHelper global = new ConfigurationHelper(null);

	/** null means the system properties */
	private final Map<String, Object> map;

	@SuppressWarnings("unchecked")
	public ConfigurationHelper(Map<?, ?> map) {
		this.map = (Map<String, Object>) map;
	}

	public static ConfigurationHelper getGlobal() {
		return global;
	}

	/** The raw value, also following a dotted key through nested maps. */
	public Object get(String key) {
		if (map == null) {
			Properties p = System.getProperties();
			return p.getProperty(key);
		}
		Object o = map.get(key);
		if (o == null && key.indexOf('.') > 0 && !map.containsKey(key)) {
			Object cur = map;
			for (String part : key.split("\\.")) {
				if (!(cur instanceof Map)) return null;
				cur = ((Map<?, ?>) cur).get(part);
			}
			o = cur;
		}
		return o;
	}

	public boolean existsKey(String key) {
		return get(key) != null;
	}

	public boolean containsKey(String key) {
		return existsKey(key);
	}

	public Set<String> getKeys() {
		if (map == null) return System.getProperties().stringPropertyNames();
		return map.keySet();
	}

	public String getString(String key) {
		return getString(key, null);
	}

	/** Text values are trimmed; an empty value counts as absent. */
	public String getString(String key, String def) {
		Object o = get(key);
		if (o == null || o instanceof Map || o instanceof List) return def;
		String s = o.toString().trim();
		return s.isEmpty() ? def : s;
	}

	public char[] getStringAsCharArray(String key, char[] def) {
		String s = getString(key);
		return s == null ? def : s.toCharArray();
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int def) {
		return ObjectHelper.figureOutInteger(getString(key), def);
	}

	public long getLong(String key, long def) {
		return ObjectHelper.figureOutLong(getString(key), def);
	}

	public double getDouble(String key, double def) {
		return ObjectHelper.figureOutDouble(getString(key), def);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		return ObjectHelper.figureOutBoolean(getString(key), def);
	}

	public BigDecimal getBigDecimal(String key, BigDecimal def) {
		return ObjectHelper.figureOutBigDecimal(getString(key), def, false);
	}

	public BigDecimal getBigDecimal(String key, double def) {
		return getBigDecimal(key, BigDecimal.valueOf(def));
	}

	private String getX(String local, String global) {
		String s = getString(local);
		if (s == null && global != null) {
			s = System.getProperty(global);
			if (s != null && s.trim().isEmpty()) s = null;
		}
		return s == null ? null : s.trim();
	}

	public String getStringX(String global, String def) {
		return getStringX(global, global, def);
	}

	public String getStringX(String local, String global, String def) {
		String s = getX(local, global);
		return s == null ? def : s;
	}

	public int getIntX(String local, String global, int def) {
		return ObjectHelper.figureOutInteger(getX(local, global), def);
	}

	public long getLongX(String local, String global, long def) {
		return ObjectHelper.figureOutLong(getX(local, global), def);
	}

	public double getDoubleX(String local, String global, double def) {
		return ObjectHelper.figureOutDouble(getX(local, global), def);
	}

	/** The value parsed as JSON text (object, array or plain value), or null when absent. */
	public Object getJSON(String key) {
		String s = getString(key);
		return s == null ? null : com.welmevio.util.JSONUtil.fromJSON(s);
	}

	public boolean getBooleanX(String local, String global, boolean def) {
		return ObjectHelper.figureOutBoolean(getX(local, global), def);
	}

	/** A nested map, or null. */
	@SuppressWarnings("rawtypes")
	public Map getMap(String key) {
		Object o = get(key);
		return o instanceof Map ? (Map) o : null;
	}

	/**
	 * An object built by the class factory: a nested map with its class, or an alias/class name;
	 * null when the key is absent.
	 */
	@SuppressWarnings("rawtypes")
	public Object getObject(String key) {
		Object o = get(key);
		if (o instanceof Map) return ClassFactoryManager.getGlobal().getInstance((Map) o);
		if (o instanceof String && !((String) o).trim().isEmpty()) {
			return ClassFactoryManager.getGlobal().getInstance(((String) o).trim());
		}
		return null;
	}

	/**
	 * The entries named element inside the container: &lt;container&gt;&lt;element/&gt;...
	 * A single entry gives a one-item list; an absent container gives null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getList(String container, String element) {
		Object c = get(container);
		if (c == null) return null;
		if (!(c instanceof Map)) return new ArrayList();
		Object items = ((Map) c).get(element);
		if (items == null) return new ArrayList();
		if (items instanceof List) return new ArrayList((List) items);
		return new ArrayList(Collections.singletonList(items));
	}

	/**
	 * The entries of every container that is present, in the order given: containers[i] holds
	 * elements[i]. Null when none of them is present.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getList(String[] containers, String[] elements) {
		List result = null;
		for (int i = 0; i < containers.length; i++) {
			List l = getList(containers[i], elements[i]);
			if (l != null) {
				if (result == null) result = new ArrayList();
				result.addAll(l);
			}
		}
		return result;
	}

	/** As getList, keeping only the entries that are maps. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Map> getMapList(String container, String element) {
		List l = getList(container, element);
		if (l == null) return null;
		List<Map> result = new ArrayList<Map>();
		for (Object o : l) {
			if (o instanceof Map) result.add((Map) o);
			else if (o != null) result.add(new HashMap());
		}
		return result;
	}
}
