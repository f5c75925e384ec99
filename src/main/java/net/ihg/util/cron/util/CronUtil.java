package net.ihg.util.cron.util;

/** Builds cron specifications. */
public class CronUtil {

	/** A specification that fires every given number of minutes. */
	public static String minutesToSpec(long minutes) {
		if (minutes <= 0) throw new IllegalArgumentException("Minutes must be positive: " + minutes);
		return "@" + minutes * 60000L;
	}
}
