package com.welmevio.framework.spec.metric;

import java.util.Map;

/**
 * A measured quantity: a counter, a distribution of samples (percentiles) or a rate.
 */
public interface Metric {

	enum MetricType {
		/** TotalSamples is the sum of the recorded values. */
		Counter,
		/** TotalSamples is the number of samples; Percentile_* are taken over the latest samples. */
		Percentile,
		/** Throughput is the recorded total per second since the previous reading. */
		Throughput
	}

	enum MetricValue {
		TotalSamples, Throughput, Percentile_50, Percentile_99, Percentile_99_9, Percentile_99_99, Percentile_99_999
	}

	String getId();

	MetricType getType();

	void record(long value);

	/** The current values; all are Numbers. */
	Map<MetricValue, Object> getMetrics();
}
