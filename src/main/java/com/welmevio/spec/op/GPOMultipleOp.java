package com.welmevio.spec.op;

import java.util.Arrays;
import java.util.Map;

/**
 * Drives several GPO lines together, each to its own level, with one timing. Line and level of
 * the first entry are those of the plain GPO operation.
 */
public class GPOMultipleOp extends GPOOp {

	private final int[] lines;
	private final boolean[] highs;

	public GPOMultipleOp(int[] lines, boolean[] highs, int ton, int toff, int total) {
		super(lines.length > 0 ? lines[0] : 0, highs.length > 0 && highs[0], ton, toff, total);
		this.lines = lines;
		this.highs = highs;
	}

	public int[] getLines() {
		return lines;
	}

	public boolean[] getHighs() {
		return highs;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		m.put("lines", Arrays.toString(lines));
		m.put("highs", Arrays.toString(highs));
		return m;
	}
}
