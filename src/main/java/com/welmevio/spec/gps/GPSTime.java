package com.welmevio.spec.gps;

/**
 * GPS time: week number and time of week in ms.
 */
public class GPSTime {
	private final int week;
	private final long tow;

	public GPSTime(int week, long tow) {
		this.week = week;
		this.tow = tow;
	}

	@Override
	public String toString() {
		return "GPSTime(" + week + "," + tow + ")";
	}
}
