package com.welmevio.framework.util;

import com.welmevio.framework.spec.metric.Metric;

public class MetricsUtil {

	/** The metric's current throughput, rounded to two decimals; 0 for a null metric. */
	public static double getThroughputRounded(Metric m) {
		if (m == null) {
			return 0d;
		}
		Object v = m.getMetrics().get(Metric.MetricValue.Throughput);
		return v instanceof Number ? Math.round(((Number) v).doubleValue() * 100d) / 100d : 0d;
	}
}
