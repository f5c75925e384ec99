/*
 * Gathers the readings of several ADC handlers from one sampling cycle in insertion order, while
 * the inherited single source stays null and its measure 0.
 */
package com.welmevio.os.io;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The measures of several ADC pins taken in one sampling cycle.
 */
public class IOMultiADCEvent extends IOADCEvent {

	private final Map<ADCHandler, Float> measures = new LinkedHashMap<ADCHandler, Float>();

	public IOMultiADCEvent() {
		super(null, 0);
	}

	/**
	 * Adding a handler again replaces its measure but keeps its first position.
	 */
	public void add(ADCHandler handler, Float measure) {
		measures.put(handler, measure);
	}

	public void clear() {
		measures.clear();
	}

	public Map<ADCHandler, Float> getMeasures() {
		return measures;
	}

	@Override
	public String toString() {
		return "ADC" + measures;
	}
}
