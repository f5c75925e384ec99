package com.welmevio.util;

/**
 * Hits per second over a sliding time window (the same meter as ThroughputX).
 */
public class Throughput extends ThroughputX {

	protected Throughput(int windowMs) {
		super(windowMs);
	}

	public static Throughput getThroughput(int windowMs) {
		return new Throughput(windowMs);
	}
}
