package net.ihg.util.date;

import java.util.Calendar;
import java.util.Date;

/**
 * A daily period between two times of day (the date part of from and to is ignored). A range
 * whose end is before its start crosses midnight.
 */
public class TimeRange {

	private final Date from;
	private final Date to;

	public TimeRange(Date from, Date to) {
		this.from = from;
		this.to = to;
	}

	/** True when the time of day of date lies between from and to, both included. */
	public boolean isInRangeIncluding(Date date) {
		long t = timeOfDay(date), f = timeOfDay(from), e = timeOfDay(to);
		return f <= e ? t >= f && t <= e : t >= f || t <= e;
	}

	private static long timeOfDay(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60L + c.get(Calendar.SECOND)) * 1000L
				+ c.get(Calendar.MILLISECOND);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TimeRange && from.equals(((TimeRange) o).from) && to.equals(((TimeRange) o).to);
	}

	@Override
	public int hashCode() {
		return from.hashCode() * 31 + to.hashCode();
	}

	@Override
	public String toString() {
		return "[" + from + " - " + to + "]";
	}
}
