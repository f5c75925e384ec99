/*
 * An immutable buzzer operation: three millisecond timings are set once in the constructor, and
 * toXMap exports them as strings.
 */
package com.welmevio.spec.op;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sounds the buzzer ton ms, silent toff ms, for total ms.
 */
public class BuzzerOp implements GPIOOp {

	private final int ton;
	private final int toff;
	private final int total;

	public BuzzerOp(int ton, int toff, int total) {
		this.ton = ton;
		this.toff = toff;
		this.total = total;
	}

	public int getTon() {
		return ton;
	}

	public int getToff() {
		return toff;
	}

	public int getTotal() {
		return total;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		// Insertion order keeps the class first, then ton, toff and total, each converted to a
		// string.
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("ton", String.valueOf(ton));
		m.put("toff", String.valueOf(toff));
		m.put("total", String.valueOf(total));
		return m;
	}

	@Override
	public String toString() {
		// For ton 100, toff 50 and total 1000 this gives
		// BuzzerOp{class=com.welmevio.spec.op.BuzzerOp, ton=100, toff=50, total=1000}.
		return getClass().getSimpleName() + toXMap();
	}
}
