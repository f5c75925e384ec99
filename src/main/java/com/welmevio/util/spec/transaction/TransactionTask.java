package com.welmevio.util.spec.transaction;

/**
 * One step of a transaction: execute() on commit, rollback() to undo it.
 */
public interface TransactionTask {

	String getName();

	void execute() throws Exception;

	void rollback() throws Exception;
}
