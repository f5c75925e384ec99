package com.welmevio.util.spec.transaction;

import java.util.List;

/**
 * Runs run(param) inside a fresh transaction context on the calling thread, so that the tasks it
 * adds with TransactionContextUtil.addTask are committed or rolled back together; the context is
 * closed when run returns.
 */
public abstract class TransactionExecutor {

	protected abstract Object run(Object param);

	public Object start() {
		return start(null);
	}

	public Object start(Object param) {
		List<TransactionTask> previous = TransactionContextUtil.open();
		try {
			return run(param);
		} finally {
			TransactionContextUtil.close(previous);
		}
	}
}
