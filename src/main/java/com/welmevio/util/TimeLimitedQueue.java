package com.welmevio.util;

import java.util.ArrayDeque;

/**
 * A FIFO queue whose elements wait at most maxWaitTime ms: older ones are dropped when the queue
 * is read. Beyond maxSize elements, adding drops the oldest.
 */
public class TimeLimitedQueue<T> {

	private final ArrayDeque<Object[]> queue = new ArrayDeque<Object[]>();
	private long maxWaitTime;
	private int maxSize;

	public TimeLimitedQueue(long maxWaitTime, int maxSize) {
		this.maxWaitTime = maxWaitTime;
		this.maxSize = maxSize;
	}

	public synchronized void setMaxWaitTime(long maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}

	public synchronized void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized void add(T item) {
		queue.addLast(new Object[] { item, System.currentTimeMillis() });
		while (maxSize > 0 && queue.size() > maxSize)
			queue.pollFirst();
	}

	private void expire() {
		long limit = System.currentTimeMillis() - maxWaitTime;
		while (maxWaitTime > 0 && !queue.isEmpty() && (Long) queue.peekFirst()[1] < limit)
			queue.pollFirst();
	}

	/** The oldest element still in time, or null. */
	@SuppressWarnings("unchecked")
	public synchronized T poll() {
		expire();
		Object[] o = queue.pollFirst();
		return o == null ? null : (T) o[0];
	}

	public synchronized boolean isEmpty() {
		expire();
		return queue.isEmpty();
	}

	public synchronized int size() {
		expire();
		return queue.size();
	}
}
