package com.welmevio.util.math;

/**
 * Running statistics of measures: samples, min, max, average and standard deviation.
 */
public class MeasureStats {

	private final boolean synch;
	private long samples;
	private double avg;
	private double m2;
	private double min;
	private double max;

	protected MeasureStats(boolean synch) {
		this.synch = synch;
	}

	/** Statistics that may be fed from several threads. */
	public static MeasureStats getStats() {
		return new MeasureStats(true);
	}

	/** synch false: for one thread only, without locking. */
	public static MeasureStats getStats(boolean synch) {
		return new MeasureStats(synch);
	}

	public void addMeasure(double value) {
		if (synch) {
			synchronized (this) {
				add(value);
			}
		} else
			add(value);
	}

	public void addMeasure(long value) {
		addMeasure((double) value);
	}

	private void add(double value) {
		samples++;
		double delta = value - avg;
		avg += delta / samples;
		m2 += delta * (value - avg);
		min = samples == 1 ? value : Math.min(min, value);
		max = samples == 1 ? value : Math.max(max, value);
	}

	public synchronized long getSamples() {
		return samples;
	}

	public synchronized double getAvg() {
		return avg;
	}

	public synchronized double getMin() {
		return min;
	}

	public synchronized double getMax() {
		return max;
	}

	/** Population standard deviation; 0 with fewer than two samples. */
	public synchronized double getDeviation() {
		return samples < 2 ? 0 : Math.sqrt(m2 / samples);
	}

	public synchronized void clear() {
		samples = 0;
		avg = m2 = min = max = 0;
	}

	public String toString() {
		return "samples=" + getSamples() + " min=" + getMin() + " max=" + getMax() + " avg=" + getAvg() + " dev=" + getDeviation();
	}
}
