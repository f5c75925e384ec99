package com.welmevio.framework.spec.stats;

/**
 * A link that reports its connection state and its statistics.
 */
public interface StatsInfo {

	boolean isConnected();

	String getStatsInfo();
}
