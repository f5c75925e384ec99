package net.ihg.util.xmap;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.EnumUtil;
import net.ihg.util.ObjectHelper;

/**
 * Typed reads and writes of XMap entries. Objects are written as their XMap (which names their
 * class) and read back by creating that class and calling fromXMap. An absent key reads as
 * null, 0 or false unless a default is given.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class XMLMarshallableUtil {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	// --- strings and numbers

	public static <T> String getString(Map m, String key) {
		return getString(m, key, null);
	}

	public static <T> String getString(Map m, String key, String def) {
		Object o = m == null ? null : m.get(key);
		if (o == null || o instanceof Map || o instanceof Collection) return def;
		return o.toString();
	}

	public static void setString(Map m, String key, String value) {
		if (value != null) m.put(key, value);
	}

	public static int getInt(Map m, String key) {
		return getInt(m, key, 0);
	}

	public static int getInt(Map m, String key, int def) {
		return ObjectHelper.figureOutInteger(getString(m, key), def);
	}

	/** The local key, else the system property global, else def. */
	public static int getIntX(Map m, String key, String global, int def) {
		String s = getString(m, key);
		if (s == null) s = System.getProperty(global);
		return ObjectHelper.figureOutInteger(s, def);
	}

	public static void setInt(Map m, String key, int value) {
		m.put(key, value);
	}

	public static long getLong(Map m, String key) {
		return getLong(m, key, 0L);
	}

	public static long getLong(Map m, String key, long def) {
		return ObjectHelper.figureOutLong(getString(m, key), def);
	}

	public static void setLong(Map m, String key, long value) {
		m.put(key, value);
	}

	public static double getDouble(Map m, String key) {
		return getDouble(m, key, 0d);
	}

	/** nanIfAbsent: an absent or non-numeric value reads as NaN (else 0). */
	public static double getDouble(Map m, String key, boolean nanIfAbsent) {
		return getDouble(m, key, nanIfAbsent ? Double.NaN : 0d);
	}

	public static double getDouble(Map m, String key, double def) {
		return ObjectHelper.figureOutDouble(getString(m, key), def);
	}

	public static void setDouble(Map m, String key, double value) {
		m.put(key, value);
	}

	public static BigDecimal getBigDecimal(Map m, String key) {
		return getBigDecimal(m, key, null);
	}

	public static BigDecimal getBigDecimal(Map m, String key, BigDecimal def) {
		return ObjectHelper.figureOutBigDecimal(getString(m, key), def, false);
	}

	public static void setBigDecimal(Map m, String key, BigDecimal value) {
		if (value != null) m.put(key, value);
	}

	public static boolean getBoolean(Map m, String key) {
		return getBoolean(m, key, false);
	}

	public static boolean getBoolean(Map m, String key, boolean def) {
		return ObjectHelper.figureOutBoolean(getString(m, key), def);
	}

	public static void setBoolean(Map m, String key, boolean value) {
		m.put(key, value);
	}

	/** Writes the value only when it differs from def (what getBoolean gives back when absent). */
	public static void setBoolean(Map m, String key, boolean value, boolean def) {
		if (value != def) m.put(key, value);
	}

	public static <E extends Enum<E>> E getEnum(Map m, String key, Class<E> clazz) {
		String s = getString(m, key);
		return s == null ? null : EnumUtil.getEnumForString(clazz, s);
	}

	public static void setEnum(Map m, String key, Enum<?> value) {
		if (value != null) m.put(key, value.name());
	}

	public static Date getDate(Map m, String key) {
		String s = getString(m, key);
		if (s == null) return null;
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(s);
		} catch (ParseException e) {
			try {
				return new Date(Long.parseLong(s.trim()));
			} catch (NumberFormatException e2) {
				return null;
			}
		}
	}

	public static void setDate(Map m, String key, Date value) {
		if (value != null) m.put(key, new SimpleDateFormat(DATE_FORMAT).format(value));
	}

	/** Comma-separated integers. */
	public static int[] getIntArray(Map m, String key) {
		String s = getString(m, key);
		if (s == null) return null;
		List<Integer> l = net.ihg.util.StringUtil.toIntegerList(s, ",");
		int[] a = new int[l.size()];
		for (int i = 0; i < a.length; i++) a[i] = l.get(i);
		return a;
	}

	public static void setIntArray(Map m, String key, int[] value) {
		if (value != null) m.put(key, net.ihg.util.StringUtil.fromArray(value, ","));
	}

	// --- objects

	/** Puts the object's XMap (or the value itself when it is not marshallable); null is left out. */
	public static void setObject(Map m, String key, Object value) {
		if (value == null) return;
		m.put(key, value instanceof XMLMarshallable ? ((XMLMarshallable) value).toXMap() : value);
	}

	/** The object written under key: a map with a class is built again, other values come back as they are. */
	public static Object getObject(Map m, String key) {
		Object o = m == null ? null : m.get(key);
		return o instanceof Map ? getObjectFromMap((Map) o) : o;
	}

	/** As getObject, using the class (alias) def when the map names none. */
	public static Object getObjectWithClass(Map m, String key, String def) {
		Object o = m == null ? null : m.get(key);
		if (!(o instanceof Map)) return o;
		Map om = (Map) o;
		if (om.get("class") == null) {
			om = new LinkedHashMap(om);
			om.put("class", def);
		}
		return getObjectFromMap(om);
	}

	/** Creates the object named by the map's class and has it read the map; a map with no class is returned as is. */
	public static Object getObjectFromMap(Map m) {
		if (m == null) return null;
		Object c = m.get("class");
		if (c == null) return m;
		Object obj = ClassFactoryManager.getGlobal().newObject(c.toString());
		if (obj instanceof XMLMarshallable) {
			try {
				((XMLMarshallable) obj).fromXMap(m);
			} catch (InvalidFormatException e) {
				throw new IllegalArgumentException("Invalid " + c + ": " + e.getMessage(), e);
			}
		}
		return obj;
	}

	/**
	 * The value of an exported entry: an object for a map with a class, the "result" of a map
	 * written as {result, read-only}, else the value itself.
	 */
	public static Object fromXMap(Object o) {
		if (!(o instanceof Map)) return o;
		Map m = (Map) o;
		if (m.get("class") != null) return getObjectFromMap(m);
		if (m.containsKey("result")) return fromXMap(m.get("result"));
		return m;
	}

	/** Wraps a map (values marshalled when written) as an XMLMarshallable. */
	public static XMLMarshallable toXMLMarshallable(final Map m) {
		return new XMLMarshallable() {
			public Map toXMap() {
				Map result = new LinkedHashMap();
				for (Object o : m.entrySet()) {
					Map.Entry e = (Map.Entry) o;
					setObject(result, String.valueOf(e.getKey()), e.getValue());
				}
				return result;
			}

			public void fromXMap(Map map) {
				m.clear();
				for (Object k : map.keySet()) m.put(k, getObject(map, String.valueOf(k)));
			}
		};
	}

	/** Wraps a collection as an XMLMarshallable written as entries/entry. */
	public static XMLMarshallable toXMLMarshallable(final Collection c) {
		return new XMLMarshallable() {
			public Map toXMap() {
				Map result = new LinkedHashMap();
				setMapOfMarshallables(result, "entries", "entry", c);
				return result;
			}

			public void fromXMap(Map map) {
				c.clear();
				c.addAll(getMapOfMarshallables(map, "entries", "entry"));
			}
		};
	}

	// --- collections

	/**
	 * Writes the items as &lt;container&gt;&lt;element/&gt;...&lt;/container&gt;. An empty
	 * collection writes an empty container only when writeEmpty is set.
	 */
	public static void setList(Map m, String container, Collection items, String element, boolean writeEmpty) {
		if (items == null || (items.isEmpty() && !writeEmpty)) return;
		Map c = new LinkedHashMap();
		List l = new ArrayList();
		for (Object o : items) {
			if (o != null) l.add(o instanceof XMLMarshallable ? ((XMLMarshallable) o).toXMap() : o);
		}
		c.put(element, l);
		m.put(container, c);
	}

	public static void setMapOfMarshallables(Map m, String container, String element, Collection items) {
		setList(m, container, items, element, true);
	}

	public static void setMapOfMarshallables(Map m, String container, String element, Map items) {
		setList(m, container, items == null ? null : items.values(), element, true);
	}

	/** Writes the map as &lt;key&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...&lt;/key&gt;. */
	public static void setMapOfMarshallables(Map m, String key, Map items) {
		if (items == null) return;
		List l = new ArrayList();
		for (Object o : items.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			Map entry = new LinkedHashMap();
			entry.put("key", String.valueOf(e.getKey()));
			setObject(entry, "value", e.getValue());
			l.add(entry);
		}
		Map c = new LinkedHashMap();
		c.put("entry", l);
		m.put(key, c);
	}

	/** The objects written by setMapOfMarshallables(m, container, element, ...); empty when absent. */
	public static <T> Collection<T> getMapOfMarshallables(Map m, String container, String element) {
		List<Object> raw = XMapUtil.getMultipleChild(m, container, element);
		return build(raw);
	}

	/** The map written by setMapOfMarshallables(m, key, map), keyed by the keys' text; empty when absent. */
	public static Map getMapOfMarshallables(Map m, String key) {
		Map result = new LinkedHashMap();
		List<Object> entries = XMapUtil.getMultipleChild(m, key, "entry");
		if (entries == null) return result;
		for (Object o : entries) {
			if (o instanceof Map) result.put(((Map) o).get("key"), getObject((Map) o, "value"));
		}
		return result;
	}

	private static <T> Collection<T> build(List<Object> raw) {
		List<T> result = new ArrayList<T>();
		if (raw == null) return result;
		for (Object o : raw) {
			result.add((T) (o instanceof Map ? getObjectFromMap((Map) o) : o));
		}
		return result;
	}
}
