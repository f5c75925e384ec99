/*
 * Orders read events by EPC string with String.compareTo, ascending by default or descending when
 * built with false.
 */
package com.welmevio.reader.util;

import com.welmevio.spec.model.ReadEvent;

import java.util.Comparator;

public class EPCComparator<T extends ReadEvent> implements Comparator<ReadEvent> {

	private boolean asc;
	
	public EPCComparator() {
		this(true);
	}
	
	public EPCComparator(boolean asc) {
		this.asc = asc;
	}
	
	/**
	 * A null first argument gives -1 and a null second gives 1, whatever the direction.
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
		
		final String s1 = o1.getEPC();
		final String s2 = o2.getEPC();
		
		return asc ? s1.compareTo(s2) : s2.compareTo(s1);
	}

}
