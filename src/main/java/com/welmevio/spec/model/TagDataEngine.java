package com.welmevio.spec.model;

import java.util.List;

/**
 * The tag pipeline: readers publish reads, real-time consumers get each one, batch consumers get
 * them in batches, and recent reads can be queried.
 */
public interface TagDataEngine {

	/** Gets each read of the ring. */
	interface TagDataConsumer {
		void consume(TagDataX data, boolean endOfBatch);
	}

	void start();

	void publish(TagDataX data);

	List<TagDataX> getEntriesByPeriod(int periodMs);

	List<TagDataX> getEntriesSinceTime(long startTime);

	void addRealTimeConsumer(TagDataXProcessor consumer);

	void removeRealTimeConsumer(TagDataXProcessor consumer);

	void addBatchConsumer(TagDataXBatchProcessor consumer);

	void mark();

	List<TagDataX> getEntriesFromMarker();

	void overload(boolean overloaded);
}
