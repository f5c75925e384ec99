package com.welmevio.util;

/**
 * GPS time conversion, and the position and time stamped on simulated reads.
 */
public class GPSUtil {

	/** 1980-01-06T00:00:00Z, the GPS epoch, in Unix ms. */
	private static final long GPS_EPOCH_MS = 315964800000L;
	private static final long WEEK_MS = 7L * 24 * 3600 * 1000;
	/** GPS time runs ahead of UTC by the leap seconds added since 1980 (18 since 2017). */
	private static final long LEAP_MS = Long.getLong("com.welmevio.gps.LeapSeconds", 18L) * 1000;

	private GPSUtil() {
	}

	/** Unix time (ms, UTC) of a GPS week and time of week (ms). */
	public static long getUnixTimeFromGPS(int week, long towMs) {
		return GPS_EPOCH_MS + week * WEEK_MS + towMs - LEAP_MS;
	}

	/** The installation's position: setting com.welmevio.gps.Location ("lat,lon"), or null. */
	public static String getLocation() {
		return System.getProperty("com.welmevio.gps.Location");
	}

	/** The current time (ms) as the system clock, which the GPS receiver keeps, gives it. */
	public static Long getTime() {
		return System.currentTimeMillis();
	}
}
