package com.welmevio.spec.track;

import com.welmevio.spec.model.ReadEvent;

/**
 * Updates the last read of a tracked tag.
 */
public interface TrackedTagSetter {

	public void setItem(ReadEvent event);
}
