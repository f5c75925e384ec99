package com.welmevio.framework.spec.stats;

/**
 * A link that reports its connection state and its statistics.
 */
public interface StatsInfo {

	boolean isConnected();

	String getStatsInfo();

	/** When data was last exported (ms), 0 if never or not kept. */
	default long getLastReadExport() {
		return 0L;
	}
}
