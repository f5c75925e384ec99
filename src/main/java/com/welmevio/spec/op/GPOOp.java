package com.welmevio.spec.op;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Drives a GPO line: set to high (or low) for ton ms, then to the other level for toff ms, again
 * and again for total ms (-1: until another operation on the line). The cycles come in groups of
 * activeCycles (one), each group padded to activeCycleTime ms (none).
 */
public class GPOOp implements GPIOOp {

	private final int line;
	private final boolean high;
	private final int ton;
	private final int toff;
	private final int total;
	private final int activeCycles = 1;
	private final long activeCycleTime = 0;

	public GPOOp(int line, boolean high, int ton, int toff, int total) {
		this.line = line;
		this.high = high;
		this.ton = ton;
		this.toff = toff;
		this.total = total;
	}

	public int getLine() {
		return line;
	}

	public boolean getHigh() {
		return high;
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

	public int getActiveCycles() {
		return activeCycles;
	}

	public long getActiveCycleTime() {
		return activeCycleTime;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("line", String.valueOf(line));
		m.put("high", String.valueOf(high));
		m.put("ton", String.valueOf(ton));
		m.put("toff", String.valueOf(toff));
		m.put("total", String.valueOf(total));
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toXMap();
	}
}
