package com.welmevio.framework.spec.hw;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * Turns a stream of measures into a two-level state that changes only when a measure crosses the
 * threshold of the other level.
 */
public interface Hysteresis extends XMLMarshallable {

	enum State {
		OUT_OF_RANGE, IN_RANGE
	}

	interface HysteresisListener {
		void onStateChange(HysteresisStateEvent event);
	}

	interface HysteresisStateEvent {
		Hysteresis getHysteresis();

		State getNewState();
	}

	/** The threshold a measure must reach to go IN_RANGE. */
	float getHighLevel();

	void measure(float value);

	void registerListener(HysteresisListener listener);
}
