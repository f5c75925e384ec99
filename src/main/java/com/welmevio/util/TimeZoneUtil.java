package com.welmevio.util;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

/**
 * Time zone names: short or legacy ids (CET, EST...) as region ids (Europe/Paris...).
 */
public class TimeZoneUtil {

	private TimeZoneUtil() {
	}

	/** The region id of a time zone id, or the id itself when it has none. */
	public static String getAlias(String id) {
		if (id == null)
			return null;
		try {
			ZoneId zone = ZoneId.of(id.trim(), ZoneId.SHORT_IDS);
			return zone instanceof ZoneOffset ? id.trim() : zone.getId();
		} catch (RuntimeException e) {
			return id.trim();
		}
	}

	public static TimeZone getAlias(TimeZone tz) {
		return tz == null ? null : TimeZone.getTimeZone(getAlias(tz.getID()));
	}
}
