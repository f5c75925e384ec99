package com.welmevio.util;

/**
 * Running statistics of a set of samples: count, mean, standard deviation, min and max.
 */
public class DataSet {

	private long n;
	private double mean;
	private double m2;
	private double min = Double.NaN;
	private double max = Double.NaN;

	/** Adds a sample (Welford's running mean and variance). */
	public synchronized void addSample(double value) {
		n++;
		double delta = value - mean;
		mean += delta / n;
		m2 += delta * (value - mean);
		min = n == 1 ? value : Math.min(min, value);
		max = n == 1 ? value : Math.max(max, value);
	}

	public synchronized long getSampleSize() {
		return n;
	}

	public synchronized double getMean() {
		return mean;
	}

	/** Population standard deviation; 0 with fewer than two samples. */
	public synchronized double getDeviation() {
		return n < 2 ? 0 : Math.sqrt(m2 / n);
	}

	public synchronized double getMin() {
		return min;
	}

	public synchronized double getMax() {
		return max;
	}

	public String toString() {
		return "n=" + n + " mean=" + mean + " dev=" + getDeviation() + " min=" + min + " max=" + max;
	}
}
