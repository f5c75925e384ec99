package com.welmevio.util;

import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;

import java.util.Comparator;

/**
 * Orders reads by time stamp, oldest first (newest first when descending). Reads with the same
 * time stamp compare equal.
 */
public class TagDataTimeComparator implements Comparator<TagData> {

	private final boolean descending;

	public TagDataTimeComparator(boolean descending) {
		this.descending = descending;
	}

	public int compare(TagData a, TagData b) {
		int r = Long.compare(a.getLongDataForId(TagDataValueId.TIME_STAMP), b.getLongDataForId(TagDataValueId.TIME_STAMP));
		return descending ? -r : r;
	}
}
