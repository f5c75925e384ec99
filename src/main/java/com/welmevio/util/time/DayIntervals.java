package com.welmevio.util.time;

import com.welmevio.util.JSONUtil;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Intervals of the day, read from JSON: a list of {"from": "HH:mm[:ss]", "to": "HH:mm[:ss]"}
 * (a single object is one interval). An interval whose end is before its start crosses
 * midnight, e.g. 22:00 to 06:00.
 */
public class DayIntervals {

	private final List<LocalTime[]> intervals = new ArrayList<LocalTime[]>();

	private DayIntervals() {
	}

	public static DayIntervals fromJSON(char[] json) {
		Object o = JSONUtil.fromJSON(new String(json));
		if (o == null)
			throw new IllegalArgumentException("INVALID_DAY_INTERVALS " + new String(json));
		List<?> l = o instanceof List ? (List<?>) o : java.util.Collections.singletonList(o);
		DayIntervals d = new DayIntervals();
		for (Object e : l) {
			if (!(e instanceof Map))
				throw new IllegalArgumentException("INVALID_DAY_INTERVAL " + e);
			Map<?, ?> m = (Map<?, ?>) e;
			Object from = m.get("from"), to = m.get("to");
			if (from == null || to == null)
				throw new IllegalArgumentException("DAY_INTERVAL_NEEDS_FROM_AND_TO " + e);
			d.intervals.add(new LocalTime[] { LocalTime.parse(from.toString().trim()), LocalTime.parse(to.toString().trim()) });
		}
		return d;
	}

	/** True when the time lies in one of the intervals (start included, end excluded). */
	public boolean matches(LocalTime t) {
		for (LocalTime[] i : intervals) {
			boolean in = i[0].isAfter(i[1]) ? !t.isBefore(i[0]) || t.isBefore(i[1]) : !t.isBefore(i[0]) && t.isBefore(i[1]);
			if (in)
				return true;
		}
		return false;
	}
}
