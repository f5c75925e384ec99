/*
 * An immutable operation naming one GPI line, exported as a two-entry XMap.
 */
package com.welmevio.spec.op;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a GPI line.
 */
public class GPIOp implements GPIOOp {

	private final int line;

	public GPIOp(int line) {
		this.line = line;
	}

	public int getLine() {
		return line;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("line", String.valueOf(line));
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toXMap();
	}
}
