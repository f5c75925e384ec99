/*
 * Classifies a tag by the single antenna with the highest score. mux1 of 1 or 4 means IN_FITTING,
 * any other value IN_CORRIDOR. Scores come from the per-antenna MeasureStats in the TagReads
 * collected by CounterClassifier, which hold the RSSI values added by updateRead. readWeight
 * scales the influence of the sample count and powerWeight that of getAvg.
 */
package com.welmevio.utils.inditex;

import com.welmevio.util.MathUtil;
import com.welmevio.util.math.MeasureStats;

public class LocationClassifier extends CounterClassifier {

	private double readWeight;
	private double powerWeight;
	
	public LocationClassifier(boolean usePort, double readWeight, double powerWeight) {
		super(usePort);
		this.readWeight = readWeight;
		this.powerWeight = powerWeight;
	}

	@Override
	public State isInFittingRoom(String epc) {
		TagReads tr = reads.get(epc);
		if (tr == null) {
			return State.NOT_KNOWN_EPC;
		}
		
		int candidate = 0;
		double tmp;
		// Starting at a tiny positive value means any antenna with a larger score wins. If no
		// stats are found, candidate stays 0, mux1 decodes as 0, and the result is IN_CORRIDOR.
		double value = Float.MIN_NORMAL;
		
		MeasureStats ms;
		
		// With usePort, ports 1 to 4 are scanned. Otherwise only port 0 is scanned, matching
		// TagReads.getAntenna, which drops the port. Stats stored under values outside 1 to 4 are
		// never looked at.
		if (usePort) {
			for (int port = 1; port <= 4 ; port++) {
				for (int mux1 = 1; mux1 <= 4; mux1++) {
					for (int mux2 = 1; mux2 <= 4; mux2++) {

						ms = tr.getStats(port, mux1, mux2);
						
						if (ms != null) {
							// Score = samples^readWeight * 10^(avg * powerWeight / 10). Example:
							// 16 samples, readWeight 0.5, avg -60, powerWeight 1 gives 4 * 10^-6.
							tmp = Math.pow(ms.getSamples(), readWeight) * Math.pow(10, ms.getAvg() * powerWeight / 10 );
							
							// Strict comparison keeps the first antenna in loop order when scores
							// tie.
							if (tmp > value) {
								value = tmp;
								// Uses the same bit layout as TagReads.getAntenna. Example: port
								// 2, mux1 3, mux2 1 gives 2 | 48 | 256 = 306.
								candidate = (port) | (mux1 << 4) | (mux2 << 8);
							}
						}
					}
				}
			}
		} else {
			
			for (int mux1 = 1; mux1 <= 4; mux1++) {
				for (int mux2 = 1; mux2 <= 4; mux2++) {
					
					ms = tr.getStats(0, mux1, mux2);
					
					if (ms != null) {
						tmp = Math.pow(ms.getSamples(), readWeight) * Math.pow(10, ms.getAvg() * powerWeight / 10 );

						if (tmp > value) {
							value = tmp;
							candidate = (mux1 << 4) | (mux2 << 8);
						}
					}
				}
			}
		}
		
		// Unpacks the winner's fields for the decision and the log line. Port is 0 when usePort is
		// false.
		int port = candidate & 0xf;
		int mux1 = (candidate >> 4) & 0xf;
		int mux2 = (candidate >> 8) & 0xf;
		
		State state;
		if (mux1 == 1 || mux1 == 4) {
			state = State.IN_FITTING;
		} else {
			state = State.IN_CORRIDOR;
		}
		
		System.out.println("[" + epc +"][" + state +"] Antenna: " + port + "," + mux1 + "," + mux2 + " Value: " + (value)); 

		return state;
		
	}

	
	@Override
	public String getName() {
		return getClass().getSimpleName() + "[" + (usePort?"USE_PORT":"DO_NOT_USE_PORT") + "]";
	}
	
	/**
	 * Passes both weights through MathUtil.limit with bounds 0.01 and 1.0. The constructor stores
	 * its weights as given.
	 */
	public void setWeights(double readWeight, double powerWeight) {
		this.readWeight = MathUtil.limit(readWeight, 0.01, 1.0);
		this.powerWeight = MathUtil.limit(powerWeight, 0.01, 1.0);
	}
	
}
