package com.welmevio.util;

import java.util.concurrent.TimeUnit;

/**
 * Hits per second over a sliding time window, kept in ten slots so that hit() is cheap.
 */
public class ThroughputX {

	private static final int SLOTS = 10;

	private final long windowNs;
	private final long slotNs;
	private final long[] counts = new long[SLOTS];
	private final long[] slotIds = new long[SLOTS];

	protected ThroughputX(int windowMs) {
		this.windowNs = TimeUnit.MILLISECONDS.toNanos(Math.max(SLOTS, windowMs));
		this.slotNs = windowNs / SLOTS;
	}

	/** A meter over the last windowMs milliseconds. */
	public static ThroughputX getThroughput(int windowMs) {
		return new ThroughputX(windowMs);
	}

	public long getTimeWindowNs() {
		return windowNs;
	}

	public void hit() {
		hit(1);
	}

	public synchronized void hit(int n) {
		long id = System.nanoTime() / slotNs;
		int i = (int) (id % SLOTS);
		if (slotIds[i] != id) {
			slotIds[i] = id;
			counts[i] = 0;
		}
		counts[i] += n;
	}

	/** Hits per second in the window that ends now. */
	public synchronized double getThroughput() {
		long id = System.nanoTime() / slotNs;
		long total = 0;
		for (int i = 0; i < SLOTS; i++)
			if (id - slotIds[i] < SLOTS)
				total += counts[i];
		return total * 1e9 / windowNs;
	}

	public synchronized void clear() {
		for (int i = 0; i < SLOTS; i++) {
			counts[i] = 0;
			slotIds[i] = 0;
		}
	}
}
