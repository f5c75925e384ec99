package com.welmevio.util.spec.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * The transaction context of the current thread: the tasks queued since TransactionExecutor
 * opened it.
 */
public class TransactionContextUtil {

	private static final ThreadLocal<List<TransactionTask>> context = new ThreadLocal<List<TransactionTask>>();

	private TransactionContextUtil() {
	}

	/** Queues a task in the current context; outside a TransactionExecutor this fails. */
	public static void addTask(TransactionTask task) {
		getTasks().add(task);
	}

	/** The tasks of the current context, in the order they were added. */
	public static List<TransactionTask> getTasks() {
		List<TransactionTask> l = context.get();
		if (l == null)
			throw new IllegalStateException("NO_TRANSACTION_CONTEXT");
		return l;
	}

	/** Opens a new context on this thread; returns the one it replaces (or null). */
	static List<TransactionTask> open() {
		List<TransactionTask> previous = context.get();
		context.set(new ArrayList<TransactionTask>());
		return previous;
	}

	static void close(List<TransactionTask> previous) {
		if (previous == null)
			context.remove();
		else
			context.set(previous);
	}
}
