package com.welmevio.framework.spec;

import java.util.Iterator;
import java.util.Map;

/**
 * Keeps data that could not be delivered, to hand it back later.
 */
public interface DataLogger<T> {

	/** One stored entry: the data and the context it was logged with. */
	interface DataLoggerFile<T> {
		T getData();

		Map<String, Object> getCtx();
	}

	void log(T data, Map<String, Object> ctx);

	/** Hands out the stored entries, oldest first, removing each one as it is taken. */
	Iterator<DataLoggerFile<T>> retrieve();
}
