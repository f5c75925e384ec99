/*
 * An immutable speaker operation: tone frequency, volume and three millisecond timings, all fixed
 * in the constructor and exported by toXMap as strings in a fixed order.
 */
package com.welmevio.spec.op;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays a tone of freq Hz at a volume on the speaker: ton ms on, toff ms off, for total ms.
 */
public class SpeakerOp implements GPIOOp {

	private final int freq;
	private final int volume;
	private final int ton;
	private final int toff;
	private final int total;

	/**
	 * No value is range-checked here; zero or negative numbers are stored as given.
	 */
	public SpeakerOp(int freq, int volume, int ton, int toff, int total) {
		this.freq = freq;
		this.volume = volume;
		this.ton = ton;
		this.toff = toff;
		this.total = total;
	}

	public int getFreq() {
		return freq;
	}

	public int getVolume() {
		return volume;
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
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("freq", String.valueOf(freq));
		m.put("volume", String.valueOf(volume));
		m.put("ton", String.valueOf(ton));
		m.put("toff", String.valueOf(toff));
		m.put("total", String.valueOf(total));
		return m;
	}

	@Override
	public String toString() {
		// For freq 2000, volume 5, ton 100, toff 100 and total 400:
		// SpeakerOp{class=com.welmevio.spec.op.SpeakerOp, freq=2000, volume=5, ton=100, toff=100,
		// total=400}.
		return getClass().getSimpleName() + toXMap();
	}
}
