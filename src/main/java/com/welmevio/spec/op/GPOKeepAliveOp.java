package com.welmevio.spec.op;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps a GPO line high while the operation is renewed before timer ms pass (a watchdog line).
 */
public class GPOKeepAliveOp implements GPIOOp {

	private final int line;
	private final int timer;

	public GPOKeepAliveOp(int line, int timer) {
		this.line = line;
		this.timer = timer;
	}

	public int getLine() {
		return line;
	}

	public int getTimer() {
		return timer;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("line", String.valueOf(line));
		m.put("timer", String.valueOf(timer));
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toXMap();
	}
}
