package com.welmevio.spec.reader;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventDistance;
import com.welmevio.spec.model.ReadHistory;

/**
 * Tells whether a tag moved, from its last read and its read history.
 */
public interface MovementResolver {

	/** Whether the tag moved, and the distance measures that tell it. */
	public interface MovementResolution {

		public boolean hasMoved();

		public ReadEventDistance getDistance();
	}

	public MovementResolution resolve(ReadEvent last, ReadHistory.KeyResolver keyResolver);
}
