/*
 * Supplies the fixed task name that commit and rollback errors report; subclasses implement
 * execute and rollback.
 */
package com.welmevio.util.transaction;

import com.welmevio.util.spec.transaction.TransactionTask;

/**
 * Base of named transaction tasks.
 */
public abstract class TransactionTaskSupport implements TransactionTask {

	private final String name;

	protected TransactionTaskSupport(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
