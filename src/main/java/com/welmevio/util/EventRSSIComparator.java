/*
 * Orders read events by RSSI, ascending by default. For each event it uses the value
 * TagDataUtil.getMaxValue returns for TagDataValueId.RSSI.
 */
package com.welmevio.util;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataValueId;

import java.util.Comparator;

public class EventRSSIComparator<T extends ReadEvent> implements Comparator<ReadEvent> {

	private boolean asc;
	
	public EventRSSIComparator() {
		this(true);
	}
	
	public EventRSSIComparator(boolean asc) {
		this.asc = asc;
	}
	
	/**
	 * Nulls are checked before any lookup: a null first argument gives -1 and a null second gives
	 * 1, in either direction.
	 */
	public int compare(final ReadEvent o1, final ReadEvent o2) {
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		if (!(o1 instanceof ReadEvent)) {
			return -1;
		}
		if (!(o2 instanceof ReadEvent)) {
			return 1;
		}
		
		final double r1 = TagDataUtil.getMaxValue(o1, TagDataValueId.RSSI);
		
		final double r2 = TagDataUtil.getMaxValue(o2, TagDataValueId.RSSI);
		
		// returns 0 for events with equal RSSI
		if (asc) {
			// Ascending: lower RSSI sorts first.
			return Double.compare(r1, r2);
		} else {
			// Descending: higher RSSI sorts first.
			return Double.compare(r2, r1);
		}
	}

}
