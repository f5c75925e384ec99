package com.welmevio.util.transaction;

import com.welmevio.util.spec.transaction.TransactionContextUtil;
import com.welmevio.util.spec.transaction.TransactionException;
import com.welmevio.util.spec.transaction.TransactionTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Commits the tasks of the current transaction context in order; rollback undoes the tasks
 * that commit started, the last one first.
 */
public class SimpleTransactionSupport {

	private final List<TransactionTask> started = new ArrayList<TransactionTask>();

	/** Executes each queued task; the first failure stops the commit. */
	public void commit() throws TransactionException {
		for (TransactionTask t : new ArrayList<TransactionTask>(TransactionContextUtil.getTasks())) {
			started.add(t);
			try {
				t.execute();
			} catch (Exception e) {
				throw new TransactionException("Task " + t.getName() + " failed: " + e.getMessage(), e);
			}
		}
	}

	/** Rolls back every started task, in reverse order, even when one of them fails. */
	public void rollback() throws TransactionException {
		TransactionException error = null;
		for (int i = started.size() - 1; i >= 0; i--) {
			TransactionTask t = started.get(i);
			try {
				t.rollback();
			} catch (Exception e) {
				if (error == null)
					error = new TransactionException("Rollback of task " + t.getName() + " failed: " + e.getMessage(), e);
			}
		}
		started.clear();
		if (error != null)
			throw error;
	}
}
