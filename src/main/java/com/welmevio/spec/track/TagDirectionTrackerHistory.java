package com.welmevio.spec.track;

import com.welmevio.spec.model.TagEPC;

/**
 * The last direction event of each tag, by algorithm type.
 */
public interface TagDirectionTrackerHistory<T extends Enum<T>> {

	/** The last event of a tag. */
	public interface Register {

		public TagEPC getEPC();

		public TagDirectionTracker.TagDirectionTrackerEvent.Type getType();

		public long getLastOcurrence();

		public float getMaxThreshold();
	}

	public Register getForEPC(byte[] epc, T type);

	public void addData(byte[] epc, T type, long time, float threshold);

	public void clear();
}
