package net.ihg.util;

import java.util.ArrayList;
import java.util.Collection;

/** Cache helpers. */
public class CacheUtil {

	/** The values of the entries that have not expired. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Collection<Object> getValidValues(ObjectCache cache) {
		Collection<Object> l = new ArrayList<Object>();
		if (cache == null) return l;
		for (Object k : new ArrayList(cache.keySet())) {
			Object v = cache.get(k);
			if (v != null) l.add(v);
		}
		return l;
	}
}
