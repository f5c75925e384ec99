package net.ihg.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Map helpers. */
public class MapUtil {

	/** The value under key; when absent, value is put and returned (under the map's lock). */
	public static <K, V> V getOrCreateSynch(Map<K, V> m, K key, V value) {
		synchronized (m) {
			V old = m.get(key);
			if (old != null) return old;
			m.put(key, value);
			return value;
		}
	}

	public static <K, V> Map<K, V> cloneMap(Map<K, V> m) {
		if (m == null) return null;
		synchronized (m) {
			return new LinkedHashMap<K, V>(m);
		}
	}
}
