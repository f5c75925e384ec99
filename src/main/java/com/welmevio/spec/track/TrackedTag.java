package com.welmevio.spec.track;

import com.welmevio.spec.model.ReadEvent;

/**
 * A tag followed by a tag tracker, with its tracking state.
 */
public interface TrackedTag {

	public enum State {
		FIRST_READ, HI_TAG, IN_SCOPE, BYE_TAG, OUT_OF_SCOPE, NO_READS, EVENT, START_REGION, TO_BE_CLEANED
	}

	/** Change seen while the tag stays in scope. */
	public enum InScopeState {
		NONE, ANTENNA_CHANGED
	}

	/** The last read of the tag. */
	public ReadEvent getItem();

	/** The read before the last one. */
	public ReadEvent getOldItem();

	/** Marks the tag as read in the cycle. */
	public void touch(long cycleNum);

	/** Works out the state of the tag in the cycle. */
	public State track(long cycleNum, TrackedTagConfig config);

	public InScopeState getInScopeState();
}
