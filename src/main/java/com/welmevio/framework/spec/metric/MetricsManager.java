/*
 * Keeps one process-wide registry of metrics keyed by id, reached through
 * getGlobal().getManagement(), in a concurrent map. Registering either replaces the metric under
 * an id, reuses it, or reuses it only when its type matches. Each metric writes long samples into
 * a ring of the latest 10000 values, with a running count and sum. On read it reports, by type,
 * the sum, the rate since the previous read, or the sample count and five percentiles.
 */
package com.welmevio.framework.spec.metric;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the process's metrics by id.
 */
public class MetricsManager {

	private static final MetricsManager global = new MetricsManager();

	private final MetricsManagement management = new Management();

	public static MetricsManager getGlobal() {
		return global;
	}

	public MetricsManagement getManagement() {
		return management;
	}

	private static class Management implements MetricsManagement {

		private final Map<String, Metric> metrics = new ConcurrentHashMap<String, Metric>();

		public Metric registerMetric(String id, Metric.MetricType type) {
			Metric m = new DefaultMetric(id, type);
			// put replaces any metric already under this id, and its samples are lost from the
			// registry.
			metrics.put(id, m);
			return m;
		}

		public Metric registerOrOpenMetric(String id, Metric.MetricType type) {
			// computeIfAbsent creates at most one metric per id even under concurrent callers, and
			// it returns an existing metric even when its type differs from type.
			return metrics.computeIfAbsent(id, k -> new DefaultMetric(k, type));
		}

		public Metric registerOrOpenMetric(String id, Metric.MetricType type, Object options, boolean reset) {
			if (reset) {
				// A reset always swaps in a fresh metric; options is not read on either path.
				return registerMetric(id, type);
			}
			// An existing metric is reused only when its type equals the requested one; otherwise
			// it is replaced by an empty one.
			return metrics.compute(id, (k, m) -> m == null || m.getType() != type ? new DefaultMetric(k, type) : m);
		}

		public void deleteMetric(String id) {
			metrics.remove(id);
		}

		public Set<String> getIds() {
			return new TreeSet<String>(metrics.keySet());
		}

		public Metric getById(String id) {
			// ConcurrentHashMap.get throws NullPointerException on a null key, so null is answered
			// here.
			return id == null ? null : metrics.get(id);
		}
	}

	private static class DefaultMetric implements Metric {

		/** Percentiles are taken over this many latest samples. */
		private static final int WINDOW = 10000;

		private final String id;
		private final MetricType type;
		private final long[] samples = new long[WINDOW];
		private long count;
		private long total;
		private long lastTotal;
		private long lastRead = System.nanoTime();

		DefaultMetric(String id, MetricType type) {
			this.id = id;
			this.type = type;
		}

		public String getId() {
			return id;
		}

		public MetricType getType() {
			return type;
		}

		public synchronized void record(long value) {
			// Ring index: with count 10000 the sample goes to slot 0 and overwrites the oldest.
			samples[(int) (count % WINDOW)] = value;
			count++;
			total += value;
		}

		public synchronized Map<MetricValue, Object> getMetrics() {
			Map<MetricValue, Object> m = new EnumMap<MetricValue, Object>(MetricValue.class);
			switch (type) {
			case Counter:
				m.put(MetricValue.TotalSamples, total);
				break;
			case Throughput:
				long now = System.nanoTime();
				// The rate covers the time since the previous getMetrics call, and each read moves
				// the baseline. For example, total rising by 500 over 2 s gives 250 per second.
				double secs = (now - lastRead) / 1e9;
				m.put(MetricValue.TotalSamples, total);
				m.put(MetricValue.Throughput, secs > 0 ? (total - lastTotal) / secs : 0d);
				lastRead = now;
				lastTotal = total;
				break;
			default:
				m.put(MetricValue.TotalSamples, count);
				// Only the filled slots are copied, which is count until the ring wraps and 10000
				// after it.
				long[] s = Arrays.copyOf(samples, (int) Math.min(count, WINDOW));
				Arrays.sort(s);
				m.put(MetricValue.Percentile_50, percentile(s, 0.5));
				m.put(MetricValue.Percentile_99, percentile(s, 0.99));
				m.put(MetricValue.Percentile_99_9, percentile(s, 0.999));
				m.put(MetricValue.Percentile_99_99, percentile(s, 0.9999));
				m.put(MetricValue.Percentile_99_999, percentile(s, 0.99999));
			}
			return m;
		}

		private static long percentile(long[] sorted, double p) {
			if (sorted.length == 0) {
				return 0L;
			}
			// Nearest rank, clamped to the array: 5 samples at p=0.5 give ceil(2.5)-1=2, the
			// middle value.
			int i = (int) Math.ceil(p * sorted.length) - 1;
			return sorted[Math.max(0, Math.min(i, sorted.length - 1))];
		}
	}
}
