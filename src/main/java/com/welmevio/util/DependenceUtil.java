package com.welmevio.util;

import net.ihg.util.GenericVersion;

/**
 * Version identities and comparisons of dotted versions ("2.1.3") with a revision.
 */
public class DependenceUtil {

	private DependenceUtil() {
	}

	/** A text that identifies the version (empty for none). */
	public static String getUniqueId(GenericVersion v) {
		return v == null ? "" : v.getCompleteVersion();
	}

	/** Orders versions by their dotted numbers, then by revision; null comes first. */
	public static int compareVersions(GenericVersion a, GenericVersion b) {
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		int r = compareDotted(a.getVersion(), b.getVersion(), Integer.MAX_VALUE);
		if (r != 0)
			return r;
		return compareDotted(a.getVersionRevision(), b.getVersionRevision(), Integer.MAX_VALUE);
	}

	/** Compares only the first two numbers (major.minor) of the versions. */
	public static int compareVersionMajorMinorOnly(GenericVersion a, GenericVersion b) {
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		return compareDotted(a.getVersion(), b.getVersion(), 2);
	}

	public static int compareVersionMajorMinorOnly(String a, String b) {
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		return compareDotted(a, b, 2);
	}

	/** Compares up to parts dot separated parts, numerically where both are numbers. */
	private static int compareDotted(String a, String b, int parts) {
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		String[] x = a.trim().split("[.\\-]"), y = b.trim().split("[.\\-]");
		for (int i = 0; i < Math.min(parts, Math.max(x.length, y.length)); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int r;
			try {
				r = Long.compare(Long.parseLong(p), Long.parseLong(q));
			} catch (NumberFormatException e) {
				r = p.compareTo(q);
			}
			if (r != 0)
				return r < 0 ? -1 : 1;
		}
		return 0;
	}
}
