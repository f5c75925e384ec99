/*
 * Builds, for one tag, a MeasureStats per antenna key, with updateRead as the only writer. Keys
 * come from getAntenna, which drops the port when usePort is false, so reads from different ports
 * then merge into one entry. The summaries group keys by mux1: central keys have mux1 other than 1
 * and 4, lateral keys mux1 other than 2 and 3. So a mux1 outside 1 to 4 counts on both sides. The
 * classifiers read through getStats and the max/avg summaries.
 */
package com.welmevio.utils.inditex;

import com.welmevio.util.math.MeasureStats;

import java.util.Iterator;

import org.agrona.collections.Int2ObjectHashMap;

public class TagReads {

	/**
	 * Maps each packed antenna key to its MeasureStats. The map grows when half full.
	 */
	Int2ObjectHashMap<MeasureStats> reads;
	private boolean usePort;

	public TagReads(boolean usePort) {
		reads = new Int2ObjectHashMap<MeasureStats>(64,0.5f);
		
		this.usePort = usePort;
	}


	public long getReads(int port, int mux1, int mux2) {
		int antenna = getAntenna(port,mux1,mux2);
		
		// Unlike getStats, which returns null, this throws NullPointerException for an antenna
		// that has no reads.
		return (reads.get(antenna)).getSamples();
	}

	public MeasureStats getStats(int port, int mux1, int mux2) {
		int antenna = getAntenna(port,mux1,mux2);
		
		return reads.get(antenna);
	}
	
	
	/**
	 * Returns {largest sample count, number of times the running maximum rose}, so the second
	 * value depends on the map's iteration order. Example: counts seen as 3, 7, 5 give {7, 2}. The
	 * maximum starts at 0, so entries with no samples never raise it.
	 */
	public long[] getMaxCentralBeams() {
		int a, mux1, maxValue = 0;
		int repetitions = 0;
		for (Iterator<Integer> it = reads.keySet().iterator(); it.hasNext();) {
			a = it.next();
			// Shift binds tighter than &, so this is (a >> 4) & 0xf, the mux1 field.
			mux1 = a >> 4 & 0xf;
			if (mux1 != 1 && mux1 != 4) {
				if (reads.get(a).getSamples() > maxValue) {
					maxValue = (int) reads.get(a).getSamples();
					repetitions++;
				}
			}
		}
		return new long[] {maxValue, repetitions};
	}

	public float getAvgCentralBeams() {
		int a, mux1;
		
		int sum = 0;
		int count = 0;
		
		for (Iterator<Integer> it = reads.keySet().iterator(); it.hasNext();) {
			a = it.next();
			mux1 = a >> 4 & 0xf;
			if (mux1 != 1 && mux1 != 4) {
				count++;
				sum += reads.get(a).getSamples();
			}
		}
		
		// The guard returns 0 when the sum is 0, which avoids a 0/0 NaN when no key is central.
		// Example: 10 samples over 4 keys gives 2.5.
		return sum == 0 ?  0 : (float ) sum / count;
	}

	public long[] getMaxLateralBeams() {
		int a, mux1, maxValue = 0;
		int repetitions = 0;
		for (Iterator<Integer> it = reads.keySet().iterator(); it.hasNext();) {
			a = it.next();
			mux1 = a >> 4 & 0xf;
			// Lateral is the complement of central only for mux1 values 1 to 4.
			if (mux1 != 2 && mux1 != 3) {
				if (reads.get(a).getSamples() > maxValue) {
					maxValue = (int) reads.get(a).getSamples();
					repetitions++;
				}
			}
		}
		return new long[] {maxValue, repetitions};
	}

	public float getAvgLateralBeams() {
		int a, mux1;
		
		int sum = 0;
		int count = 0;
		for (Iterator<Integer> it = reads.keySet().iterator(); it.hasNext();) {
			a = it.next();
			mux1 = a >> 4 & 0xf;
			if (mux1 != 2 && mux1 != 3) {
				count++;
				sum += reads.get(a).getSamples();
			}
		}
		
		return sum == 0 ?  0 : (float ) sum / count;
	}

	public void updateRead(int port, int mux1, int mux2, int rssi) {
		int antenna = getAntenna(port,mux1,mux2);
		
		MeasureStats stats = reads.get(antenna);
		// The first read on an antenna creates its stats and stores them; later reads add to the
		// same object.
		if (stats == null) {
			stats = MeasureStats.getStats();
			reads.put(antenna, stats);
		}
		stats.addMeasure(rssi);
		
	}

	// Packs port (bits 0-3), mux1 (bits 4-7) and mux2 (bits 8-11) into a single key
	public final int getAntenna(int port, int mux1, int mux2) {
		// Fields are not masked, so values above 15 spill into the next field. Example: (2,3,1)
		// gives 306 with usePort and 304 without.
		return (usePort?port:0) | ( mux1 << 4 ) | ( mux2 << 8 );
	}

}
