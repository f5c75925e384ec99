/*
 * Request with no fields; its map holds only the class name, so toString gives the simple class
 * name followed by that one-entry map.
 */
package com.welmevio.spec.reader.op;

import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.spec.op.RFIDOp;

/**
 * Asks NXP tags for their EAS alarm bit.
 */
public class NXP_EASAlarm implements RFIDOp {

	public NXP_EASAlarm() {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toXMap();
	}
}
