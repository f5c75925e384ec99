package com.welmevio.framework.spec.metric;

import java.util.Set;

public interface MetricsManagement {

	/** A new metric under the id, replacing any previous one. */
	Metric registerMetric(String id, Metric.MetricType type);

	/** The metric registered under the id, or a new one. */
	Metric registerOrOpenMetric(String id, Metric.MetricType type);

	/** As registerOrOpenMetric; reset clears the values of an existing metric. */
	Metric registerOrOpenMetric(String id, Metric.MetricType type, Object options, boolean reset);

	void deleteMetric(String id);

	Set<String> getIds();

	Metric getById(String id);
}
