package com.welmevio.util.pool;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;

/**
 * Diagnostics of pooled objects (reads and events that are recycled).
 */
public class PoolableUtil {

	private PoolableUtil() {
	}

	/** Milliseconds since the read was created. */
	public static long aliveTime(TagData td) {
		return System.currentTimeMillis() - td.getCreation();
	}

	/** The object's class, whether it is active and, for reads, its age. */
	public static String printStats(Object o) {
		if (o == null)
			return "null";
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('@').append(Integer.toHexString(System.identityHashCode(o)));
		if (o instanceof TagData) {
			TagData td = (TagData) o;
			sb.append(" active: ").append(td.isActive()).append(" created: ").append(td.getCreation()).append(" alive: ").append(aliveTime(td))
					.append(" ms");
		} else if (o instanceof ReadEvent) {
			sb.append(" active: ").append(((ReadEvent) o).isActive()).append(" epc: ").append(((ReadEvent) o).getEPC());
		} else {
			sb.append(' ').append(o);
		}
		return sb.toString();
	}
}
