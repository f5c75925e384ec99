/*
 * Collects RSSI readings and reports their arithmetic mean, which is 0 when nothing has been
 * added.
 */
package com.welmevio.reader.impl;

import java.util.ArrayList;
import java.util.List;

public class RssiAcumulator {
	
	private int numReads = 0;
	private List<Integer> rssi = new ArrayList<Integer>();
	
	public void addRssiValue (int rssi)
	{
		this.numReads++;
		this.rssi.add(rssi);
	}
	
	/**
	 * For example, readings of -60 and -70 give -65.0.
	 */
	public double getMeanRssi ()
	{
		double meanRssi = 0;
		if (numReads != 0)
		{
			for (Integer i : this.rssi)
				meanRssi += i;
			meanRssi = meanRssi / numReads;
		}
		return meanRssi;
	}
}
