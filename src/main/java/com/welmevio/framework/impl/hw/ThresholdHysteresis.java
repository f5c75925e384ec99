/*
 * Tracks a two-state hysteresis over measured values and tells the registered listeners each time
 * the state flips. The thresholds come from the configuration in onInit, or from fromXMap. measure
 * changes the state only when a value crosses the threshold for the current state, so values
 * between low and high never flip it.
 */
package com.welmevio.framework.impl.hw;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.welmevio.framework.spec.hw.Hysteresis;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.InitializableBase;

/**
 * OUT_OF_RANGE until a measure reaches "high", then IN_RANGE until a measure falls to "low" or below.
 */
public class ThresholdHysteresis extends InitializableBase implements Hysteresis {

	private float low;
	private float high;
	private State state = State.OUT_OF_RANGE;
	private final List<HysteresisListener> listeners = new CopyOnWriteArrayList<HysteresisListener>();

	public void onInit() {
		low = (float) getConfigurationHelper().getDouble("low", 0d);
		high = (float) getConfigurationHelper().getDouble("high", 0d);
	}

	public float getHighLevel() {
		return high;
	}

	public void measure(float value) {
		// With low 10 and high 20: from OUT_OF_RANGE, 15 stays and 20 switches to IN_RANGE; from
		// IN_RANGE, 15 stays and 10 switches back.
		State next = state == State.OUT_OF_RANGE && value >= high ? State.IN_RANGE : state == State.IN_RANGE && value <= low ? State.OUT_OF_RANGE : state;
		if (next == state) {
			return;
		}
		state = next;
		// A final copy that the anonymous event can capture.
		final State s = next;
		HysteresisStateEvent e = new HysteresisStateEvent() {
			public Hysteresis getHysteresis() {
				return ThresholdHysteresis.this;
			}

			public State getNewState() {
				return s;
			}
		};
		// The CopyOnWriteArrayList iterator walks the list as it was when the loop began, so a
		// listener registered during the loop is not called this time.
		for (HysteresisListener l : listeners) {
			l.onStateChange(e);
		}
	}

	public void registerListener(HysteresisListener listener) {
		listeners.add(listener);
	}

	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		m.put("low", Float.toString(low));
		m.put("high", Float.toString(high));
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		try {
			// A missing key gives the string "null", which fails to parse and is reported as
			// INVALID_THRESHOLDS.
			low = Float.parseFloat(String.valueOf(m.get("low")));
			high = Float.parseFloat(String.valueOf(m.get("high")));
		} catch (NumberFormatException e) {
			throw new InvalidFormatException("INVALID_THRESHOLDS " + m, e);
		}
	}
}
